package com.lanlatra.sdk.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.WidgetSpacing
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal fun WidgetSpacing.xs(): Dp = xs.dp

internal fun WidgetSpacing.sm(): Dp = sm.dp

internal fun WidgetSpacing.md(): Dp = md.dp

/** The text of a string, number or boolean value; null for JSON null, arrays and objects. */
internal val JsonElement.scalarText: String?
    get() = (this as? JsonPrimitive)?.takeUnless { it.content == "null" && !it.isString }?.content

/** A full-width card with rounded corners and a thin border. */
@Composable
internal fun WidgetSurface(
    radius: Dp,
    borderColor: Color,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(radius),
        border = BorderStroke(1.dp, borderColor),
        content = content,
    )
}
