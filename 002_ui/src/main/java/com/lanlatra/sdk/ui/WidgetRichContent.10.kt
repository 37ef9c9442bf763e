package com.lanlatra.sdk.ui

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.LanlaTraProcedureAction
import com.lanlatra.sdk.LanlaTraWidgetAction
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetSpacing

// Body of the procedure card: title, prompt, confirmation details, choice buttons,
// answer field or calendar, confirm and decline buttons, checkout link and back step.
@Composable
private fun ProcedureCardContent(
    spacing: WidgetSpacing,
    action: LanlaTraProcedureAction,
    locale: String,
    copy: WidgetCopy,
    accent: Color,
    radius: Dp,
    onAction: (LanlaTraWidgetAction) -> Unit,
    answer: MutableState<String>,
    raised: Color,
    uriHandler: UriHandler,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing.sm()),
        modifier = Modifier.fillMaxWidth().padding(spacing.md()),
    ) {
        Text(action.title, style = MaterialTheme.typography.titleMedium)
        val prompt = action.prompt
        // A null or blank prompt adds no row, so spacing stays even.
        if (!prompt.isNullOrBlank()) Text(prompt)
        // Each detail renders as "label: value", for example "Date: 12".
        action.confirmationDetails.forEach { entry ->
            Text(entry.label + ": " + entry.value)
        }
        // Each button sends the choice's value. The label is only displayed.
        action.choices.forEach { choice ->
            OutlinedButton(
                onClick = { onAction(request(action, "select", choice.value, locale)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                shape = RoundedCornerShape(radius),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = accent.copy(alpha = 0.05f),
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
                border = BorderStroke(1.dp, accent.copy(alpha = 0.35f)),
            ) {
                Text(choice.label)
            }
        }
        // A date answer in the collecting or selecting phase gets the inline calendar picker;
        // otherwise a step without choices is answered through a text field.
        val showCalendar = action.calendarMode && action.parameterType == "date" &&
            (action.phase == "collecting" || action.phase == "selecting")
        // The calendar wins over the text field even when there are no choices. Choice buttons, if
        // any, are still shown above it.
        if (showCalendar) {
            WidgetProcedureCalendar(
                action = action,
                locale = locale,
                copy = copy,
                accent = accent,
                radius = radius,
                spacing = spacing,
                onAction = onAction,
            )
        } else if (action.choices.isEmpty() && (action.phase == "collecting" || action.phase == "selecting")) {
            // The answer state belongs to the caller, so typed text survives recomposition.
            // Nothing here clears it after submitting.
            OutlinedTextField(
                value = answer.value,
                onValueChange = { answer.value = it },
                label = { Text(copy.procedureAnswerLabel(action)) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(radius),
            )
            // Enabled only for a non-blank answer. The click handler checks again, and the value
            // is sent untrimmed. The request kind is the parameter type, or "text" when none is
            // set.
            Button(
                onClick = {
                    if (answer.value.isNotBlank()) onAction(
                        request(
                            action,
                            action.parameterType ?: "text",
                            answer.value,
                            locale,
                        ),
                    )
                },
                enabled = answer.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                shape = RoundedCornerShape(radius),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) { Text(copy.procedureSubmitLabel(action)) }
        }
        // This check is independent of the input branch above, so confirm and decline show
        // whenever the phase matches, whatever the choices.
        if (action.phase == "awaiting_confirmation") {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.sm()),
            ) {
                // Confirm and decline pass their kind again as the value.
                Button(
                    onClick = { onAction(request(action, "confirm", "confirm", locale)) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RoundedCornerShape(radius),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) {
                    Text(copy.confirmProcedure(action))
                }
                OutlinedButton(
                    onClick = { onAction(request(action, "decline", "decline", locale)) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RoundedCornerShape(radius),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = raised,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    Text(copy.declineProcedure(action))
                }
            }
        }
        // Only https links with a host and without user info are offered.
        action.hostedCheckoutUrl?.takeIf { url ->
            runCatching {
                val uri = Uri.parse(url)
                uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
            }.getOrDefault(false)
        }?.let { checkoutUrl ->
            TextButton(
                onClick = { uriHandler.openUri(checkoutUrl) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) {
                Text(copy.openHostedCheckout(action, locale))
            }
        }
        // A back step sends its id as the value. When there is no id, no back button is drawn.
        action.backStepId?.let { backStepId ->
            TextButton(
                onClick = { onAction(request(action, "back", backStepId, locale)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) {
                Text(copy.procedureBack(locale))
            }
        }
    }
}
