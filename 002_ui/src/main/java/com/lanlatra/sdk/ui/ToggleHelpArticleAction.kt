/*
 * Bound to one FAQ item, each call toggles that item's article by its id.
 */
package com.lanlatra.sdk.ui

import com.lanlatra.sdk.WidgetFaqItem

class ToggleHelpArticleAction(
    private val controller: LanlaTraWidgetController,
    private val faq: WidgetFaqItem,
) : Function0<Unit> {
    override fun invoke() {
        controller.toggleHelpArticle(faq.id)
    }
}
