/*
 * Draws one transcript message of a lazy list by index, passing WidgetMessage the message at that
 * position. The controller, content snapshot, colours, dark flag, copy, locale, spacing and radius
 * are captured once at construction and shared by every item. invoke runs once per item position,
 * and an index outside items makes the lookup throw.
 */
package com.lanlatra.sdk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.lanlatra.sdk.ConversationMessage
import com.lanlatra.sdk.WidgetContentSnapshot
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetSpacing

internal class LanlaTraWidgetTranscriptItemContent(
    private val items: List<ConversationMessage>,
    private val controller: LanlaTraWidgetController,
    private val content: WidgetContentSnapshot,
    private val raised: Color,
    private val surface: Color,
    private val dark: Boolean,
    private val muted: Color,
    private val copy: WidgetCopy,
    private val locale: String?,
    private val spacing: WidgetSpacing,
    private val radius: Dp,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The form-submit reference is remembered per controller, so it keeps the same instance
        // across recompositions until the controller changes; scope is unused.
        WidgetMessage(
            controller = controller,
            message = items[index],
            content = content,
            raised = raised,
            surface = surface,
            dark = dark,
            muted = muted,
            copy = copy,
            locale = locale,
            spacing = spacing,
            radius = radius,
            onFormSubmit = remember(controller) { controller::submitConversationForm },
        )
    }
}
