/*
 * Carries an HTTP status code and the response body as text.
 */
package com.lanlatra.sdk.voice

data class LanlaTraVoiceHttpResponse(val status: Int, val body: String)
