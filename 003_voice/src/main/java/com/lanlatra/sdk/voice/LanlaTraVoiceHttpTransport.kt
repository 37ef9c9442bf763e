/*
 * Posts a text body with headers, suspending until a response returns.
 */
package com.lanlatra.sdk.voice

interface LanlaTraVoiceHttpTransport {
    suspend fun post(url: String, headers: Map<String, String>, body: String): LanlaTraVoiceHttpResponse
}
