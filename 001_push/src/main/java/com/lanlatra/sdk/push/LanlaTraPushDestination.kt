/*
 * Sealed set of push targets; a Conversation target may also name one message.
 */
package com.lanlatra.sdk.push

sealed interface LanlaTraPushDestination {
    data class Conversation(
        val conversationId: String,
        val messageId: String? = null,
    ) : LanlaTraPushDestination
}
