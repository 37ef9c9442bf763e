/*
 * Renders the whole support widget in Compose from a LanlaTraWidgetController, reading its
 * experience, copy, content and state as it recomposes, and handing clicks and edits back to the
 * controller. The experience chooses light or dark colours, spacing and corner radius, which feed
 * a MaterialTheme around everything else. Until both copy and content have arrived, only a status
 * line shows, plus a retry button after an error. After that, a tab row switches between home, a
 * transcript with draft, attachments and send, and a help list of articles and workflows.
 * WidgetMessage, WidgetHelpFaq and WidgetHelpWorkflow draw the single entries.
 */
package com.lanlatra.sdk.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.ConversationMessage
import com.lanlatra.sdk.LanlaTraProcedureActionRequest
import com.lanlatra.sdk.WidgetContentSnapshot
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetFaqItem
import com.lanlatra.sdk.WidgetSpacing
import com.lanlatra.sdk.WidgetWorkflow
import kotlinx.serialization.json.JsonElement

/** The whole widget for [controller]: home, messages and help; [onClose] adds a close button. */
@Composable
fun LanlaTraWidget(controller: LanlaTraWidgetController, onClose: (() -> Unit)?) {
    val experience = controller.experience
    val copy = controller.copy
    val content = controller.content
    // Mode "dark" or "light" forces the theme; any other value, or no experience yet, follows the
    // system setting.
    val dark = when (experience?.appearance?.mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Null until an experience arrives, so every colour below takes its fallback.
    val colors = experience?.appearance?.let { if (dark) it.dark else it.light }
    // A missing value, or one that parseColor rejects by throwing, gives the fallback rather than
    // breaking the composition.
    fun color(value: String?, fallback: Color) =
        value?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: fallback
    val surface = color(colors?.surface, Color.White)
    val raised = color(colors?.raised, Color(0xFFF2F2F5))
    val muted = color(colors?.muted, Color.Gray)
    val accent = color(colors?.accent, Color(0xFF3355CC))
    // Until an experience arrives, spacing uses its defaults of 4, 8 and 16 and the radius is 12
    // dp.
    val spacing = experience?.spacing ?: WidgetSpacing()
    val radius = (experience?.radius ?: 12).dp
    // Text falls back to white in dark mode and black in light mode.
    val text = color(colors?.text, if (dark) Color.White else Color.Black)
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    // The experience's colours style every control of the widget.
    MaterialTheme(colorScheme = scheme.copy(primary = accent, surface = surface, onSurface = text, onSurfaceVariant = muted)) {
        // Surface sets the content colour, so any Text here without its own colour uses the
        // experience's text colour.
        Surface(modifier = Modifier.fillMaxSize(), color = surface, contentColor = text) {
            Column(
                modifier = Modifier.fillMaxSize().padding(spacing.md()),
                verticalArrangement = Arrangement.spacedBy(spacing.sm()),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(experience?.title.orEmpty(), style = MaterialTheme.typography.titleLarge)
                    // The close button exists only when the host passed onClose.
                    onClose?.let { close -> TextButton(onClick = close) { Text(copy?.text("action.close") ?: "Close") } }
                }
                // An error shows on every screen, including while copy or content are still
                // loading.
                controller.error?.let { Text(it.message.orEmpty(), color = MaterialTheme.colorScheme.error) }
                // Without both copy and content, nothing past the status line and retry button is
                // drawn; return@Column ends the column's content early.
                if (copy == null || content == null) {
                    Text(copy?.text("status.working") ?: "…", color = muted)
                    if (controller.error != null) {
                        // remember(controller) keeps one RetryAction per controller, so
                        // recompositions hand the button the same click handler.
                        Button(onClick = remember(controller) { RetryAction(controller) }) {
                            Text(copy?.text("action.retry") ?: "Retry")
                        }
                    }
                    return@Column
                }
                // One tab per LanlaTraWidgetScreen entry, labelled by the copy key
                // screen.<lowercased name>, so MESSAGES reads screen.messages.
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.xs())) {
                    LanlaTraWidgetScreen.entries.forEach { screen ->
                        TextButton(onClick = { controller.setView(screen) }) { Text(copy.text("screen.${screen.name.lowercase()}")) }
                    }
                }
                // Only a host that offers voice gets the control; it shows where the conversation stands.
                if (controller.voiceAvailable) {
                    // A null voiceState reads as voice.off; otherwise the lowercased state name
                    // forms the key voice.<state>.
                    val state = controller.voiceState?.let { copy.text("voice.${it.name.lowercase()}") } ?: copy.text("voice.off")
                    TextButton(onClick = remember(controller) { ToggleVoiceAction(controller) }) {
                        Text("${copy.text("action.voice")}: $state")
                    }
                }
                // The body follows controller.screen, so the tabs change what shows only through
                // the controller.
                when (controller.screen) {
                    LanlaTraWidgetScreen.HOME -> Text(copy.text("home.greeting"))
                    LanlaTraWidgetScreen.MESSAGES -> {
                        val messages = controller.messages
                        // The item builder is rebuilt only when one of these keys changes; raised,
                        // surface, muted, the locale, spacing and radius are captured when it is
                        // built and are not keys.
                        val transcript = remember(messages, controller, content, copy, dark) {
                            LanlaTraWidgetTranscriptItemContent(
                                messages,
                                controller,
                                content,
                                raised,
                                surface,
                                dark,
                                muted,
                                copy,
                                experience?.locale,
                                spacing,
                                radius,
                            )
                        }
                        // The newest message stays in view.
                        val listState = rememberLazyListState()
                        // Keyed on the count, so it scrolls when messages are added or removed but
                        // not when one changes in place; scrollToItem jumps without animation.
                        LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(spacing.sm()),
                        ) {
                            // Items are keyed by message id so they keep their state when the list
                            // shifts; LazyColumn throws if two messages share an id.
                            items(
                                messages.size,
                                key = { messages[it].id },
                                contentType = ItemContentTypeLookup(
                                    { message ->
                                        (message as ConversationMessage).let {
                                            // A message with a form counts as "form" even if it
                                            // also carries a procedure; items are reused only for
                                            // others of the same kind.
                                            it.form?.let { "form" } ?: it.procedure?.let { "procedure" } ?: "text"
                                        }
                                    },
                                    messages,
                                ),
                            ) { transcript(this, it) }
                        }
                        // A send still in flight shows its text muted, with a retry button only
                        // while an error is also set.
                        controller.pendingSend?.let { pending ->
                            Text(pending.text, color = muted)
                            if (controller.error != null) {
                                Button(onClick = remember(controller) { RetryAction(controller) }) {
                                    Text(copy.text("action.retry"))
                                }
                            }
                        }
                        controller.pendingAttachments.forEach { attachment ->
                            Row(horizontalArrangement = Arrangement.spacedBy(spacing.xs())) {
                                Text(attachment.fileName, modifier = Modifier.weight(1f))
                                // A fresh RemovePendingAttachmentAction is made on each click and
                                // called with the attachment's client id.
                                TextButton(onClick = { RemovePendingAttachmentAction(controller)(attachment.clientId) }) {
                                    Text(copy.text("action.remove"))
                                }
                            }
                        }
                        // The system picker may return several documents; an empty list, as on
                        // cancel, is ignored, and the URIs reach the controller as strings.
                        val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
                            if (uris.isNotEmpty()) controller.addAttachments(uris.map(Uri::toString))
                        }
                        // The field shows controller.draft and writes through UpdateDraftAction,
                        // so what it shows is whatever the controller keeps.
                        OutlinedTextField(
                            value = controller.draft,
                            onValueChange = remember(controller) { UpdateDraftAction(controller) },
                            label = { Text(copy.text("field.message")) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(spacing.sm())) {
                            // The picker accepts documents of any MIME type.
                            TextButton(onClick = { picker.launch(arrayOf("*/*")) }) { Text(copy.text("action.attach")) }
                            // Send is enabled by non-blank text or by at least one pending
                            // attachment, so attachments alone can be sent.
                            Button(
                                onClick = remember(controller) { SendDraftAction(controller) },
                                enabled = controller.draft.isNotBlank() || controller.pendingAttachments.isNotEmpty(),
                            ) { Text(copy.send) }
                        }
                    }
                    LanlaTraWidgetScreen.HELP -> {
                        // These builders are not remembered, so both are made again on every
                        // recomposition of the help screen.
                        val faqs = FaqItemContent(
                            content.faqs,
                            controller.activeFaqId,
                            content,
                            copy,
                            true,
                            muted,
                            raised,
                            accent,
                            spacing,
                            radius,
                            controller,
                        )
                        val workflows = LanlaTraWidgetHelpItemContent(
                            content.workflows,
                            controller.activeWorkflowId,
                            controller,
                            content,
                            controller.activeWorkflowStepId,
                            copy,
                            true,
                            emptySet(),
                            controller.hostActionState,
                            muted,
                            raised,
                            accent,
                            spacing,
                            radius,
                        )
                        // One scrolling list holds the articles first and then the workflows, each
                        // in the content's order.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(spacing.sm()),
                        ) {
                            items(content.faqs.size) { faqs(this, it) }
                            items(content.workflows.size) { workflows(this, it) }
                        }
                    }
                }
            }
        }
    }
}

/** One transcript message: its text, then the form, procedure card or commerce result it carries. */
@Composable
internal fun WidgetMessage(
    controller: LanlaTraWidgetController,
    message: ConversationMessage,
    content: WidgetContentSnapshot,
    raised: Color,
    surface: Color,
    dark: Boolean,
    muted: Color,
    copy: WidgetCopy,
    locale: String?,
    spacing: WidgetSpacing,
    radius: Dp,
    onFormSubmit: (String, Map<String, JsonElement>) -> Unit,
) {
    // The theme's primary colour, which LanlaTraWidget sets to the experience's accent.
    val accent = MaterialTheme.colorScheme.primary
    // Cards fall back to the "en" locale when the experience gives none.
    val cardLocale = locale ?: "en"
    Column(verticalArrangement = Arrangement.spacedBy(spacing.xs())) {
        Text(message.author, color = muted, style = MaterialTheme.typography.labelSmall)
        // Blank text is skipped, so a message that only carries a card shows just its author and
        // the card.
        if (message.text.isNotBlank()) Text(message.text)
        // The options of the running workflow's step, until one is picked.
        if (
            message.workflowId != null &&
            message.workflowId == controller.activeWorkflowId &&
            controller.activeWorkflowStepId == null
        ) {
            message.workflowOptions.forEach { option ->
                OutlinedButton(onClick = { SelectWorkflowOptionAction(controller)(option) }) { Text(option.label) }
            }
        }
        // Only a form whose status is "open" takes answers; any other status shows a read-only
        // body in an outlined surface.
        message.form?.let { form ->
            if (form.status == "open") {
                WidgetConversationFormCard(form, copy, accent, raised, cardLocale, radius, spacing) { values ->
                    onFormSubmit(form.id, values)
                }
            } else {
                WidgetSurface(radius = radius, borderColor = MaterialTheme.colorScheme.outline) {
                    WidgetConversationFormCardBody(spacing, form, copy)
                }
            }
        }
        // The bound reference is remembered per controller, so the card receives the same callback
        // across recompositions.
        message.procedure?.let { action ->
            WidgetProcedureCard(
                action,
                cardLocale,
                copy,
                accent,
                raised,
                radius,
                spacing,
                onAction = remember(controller) { controller::performProcedureAction },
            )
        }
        // Called for every message; whether anything is drawn depends only on
        // WidgetCommerceResultCard.
        WidgetCommerceResultCard(message, cardLocale, copy, raised, spacing)
        // Tapping an attachment downloads it and opens it in a viewer.
        message.attachments.forEach { attachment ->
            val state = controller.downloads[attachment.clientId] ?: AttachmentDownloadState.IDLE
            // A message missing from downloads counts as IDLE and shows only its file name; any
            // other state appends the copy text for attachment.<lowercased state>.
            TextButton(onClick = { controller.openAttachment(attachment) }) {
                Text(
                    if (state == AttachmentDownloadState.IDLE) {
                        attachment.fileName
                    } else {
                        "${attachment.fileName} · ${copy.text("attachment.${state.name.lowercase()}")}"
                    },
                )
            }
        }
    }
}

/** A help article: its question, and when open its answer and its action. */
@Composable
internal fun WidgetHelpFaq(
    snapshot: WidgetContentSnapshot,
    faq: WidgetFaqItem,
    expanded: Boolean,
    copy: WidgetCopy,
    messagesAvailable: Boolean,
    muted: Color,
    raised: Color,
    accent: Color,
    spacing: WidgetSpacing,
    radius: Dp,
    onToggle: () -> Unit,
    onAction: () -> Unit,
) {
    // The whole column handles the toggle, so tapping the open answer collapses it again.
    WidgetSurface(radius = radius, borderColor = accent.copy(alpha = 0.2f)) {
        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(spacing.md())) {
            Text(faq.question, style = MaterialTheme.typography.titleSmall)
            if (expanded) {
                Text(faq.answer, color = muted)
                // The start-workflow label needs both the "start-workflow" action and a workflow
                // id; any other article offers "message us".
                val label = if (faq.action == "start-workflow" && faq.workflowId != null) "action.start_workflow" else "action.message_us"
                // An open article shows the start-workflow button whenever it has that label,
                // while "message us" shows only when messages are available.
                if (label == "action.start_workflow" || messagesAvailable) TextButton(onClick = onAction) { Text(copy.text(label)) }
            }
        }
    }
}

/** A help workflow: its title, and once started its options. */
@Composable
internal fun WidgetHelpWorkflow(
    snapshot: WidgetContentSnapshot,
    workflow: WidgetWorkflow,
    started: Boolean,
    activeStepId: String?,
    copy: WidgetCopy,
    messagesAvailable: Boolean,
    hostActionIds: Set<String>,
    hostActionState: LanlaTraWidgetHostActionUiState,
    muted: Color,
    raised: Color,
    accent: Color,
    spacing: WidgetSpacing,
    radius: Dp,
    onAction: () -> Unit,
    onProcedureAction: (LanlaTraProcedureActionRequest) -> Unit,
) {
    WidgetSurface(radius = radius, borderColor = accent.copy(alpha = 0.2f)) {
        Column(modifier = Modifier.fillMaxWidth().padding(spacing.md())) {
            Text(workflow.title, style = MaterialTheme.typography.titleSmall)
            // The button is disabled while the host action that is running has this workflow's id;
            // started chooses between the continue and start labels.
            TextButton(onClick = onAction, enabled = hostActionState.runningActionId != workflow.id) {
                Text(copy.text(if (started) "action.continue_workflow" else "action.start_workflow"))
            }
        }
    }
}
