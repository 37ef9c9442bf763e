package com.lanlatra.sdk.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.LanlaTraProcedureAction
import com.lanlatra.sdk.LanlaTraProcedureActionRequest
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetSpacing

// Procedure card: a full-width bordered surface whose answer state is reset when the run or parameter changes.
@Composable
fun WidgetProcedureCard(
  action: LanlaTraProcedureAction,
  locale: String,
  copy: WidgetCopy,
  accent: Color,
  raised: Color,
  radius: Dp,
  spacing: WidgetSpacing,
  onAction: (LanlaTraProcedureActionRequest) -> Unit,
) {
  // A CompositionLocal can only be read during composition, so the handler is captured here rather
  // than inside later click callbacks.
  val uriHandler = LocalUriHandler.current
  // Starts empty and survives recomposition; only a new runId or parameterId pair discards typed
  // text.
  val answer = remember(action.runId, action.parameterId) { mutableStateOf("") }
  Surface(
    modifier = Modifier.fillMaxWidth(),
    color = raised,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.7f)),
  ) {
    // The MutableState itself is passed, not its value, so the content's edits land in the state
    // remembered above.
    WidgetProcedureCardContent(spacing, action, locale, copy, accent, radius, onAction, answer, raised, uriHandler)
  }
}
