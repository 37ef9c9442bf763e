/*
 * Wraps the controller as a form-submit callback, forwarding the artifact id and field values
 * unchanged to submitConversationForm.
 */
package com.lanlatra.sdk.ui

import kotlinx.serialization.json.JsonElement

private class LanlaTraWidgetFormSubmit(
    private val controller: LanlaTraWidgetController,
) : (String, Map<String, JsonElement>) -> Unit {
    override fun invoke(
        artifactId: String,
        values: Map<String, JsonElement>,
    ) = controller.submitConversationForm(artifactId, values)
}
