/*
 * Renders one FAQ entry of a lazy list by index. It takes the element at that index as a
 * WidgetFaqItem and hands it to WidgetHelpFaq with the theme values and two click actions bound to
 * the controller. The entry counts as active when its id equals activeFaqId.
 */
package com.lanlatra.sdk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.lanlatra.sdk.WidgetContentSnapshot
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetFaqItem
import com.lanlatra.sdk.WidgetSpacing

class FaqItemContent(
    private val items: List<Any?>,
    private val activeFaqId: String?,
    private val snapshot: WidgetContentSnapshot,
    private val copy: WidgetCopy,
    private val messagesAvailable: Boolean,
    private val muted: Color,
    private val raised: Color,
    private val accent: Color,
    private val spacing: WidgetSpacing,
    private val radius: Dp,
    private val controller: LanlaTraWidgetController,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the element is not a WidgetFaqItem, so only FAQ
        // indices may be routed here.
        val faq = items[index] as WidgetFaqItem
        WidgetHelpFaq(
            snapshot,
            faq,
            activeFaqId == faq.id,
            copy,
            messagesAvailable,
            muted,
            raised,
            accent,
            spacing,
            radius,
            remember(controller, faq) { ToggleHelpArticleAction(controller, faq) },
            remember(faq, controller) { HelpFaqAction(faq, controller) },
        )
    }
}
