/*
 * Sends a JSON POST with the given headers on the IO dispatcher and returns the status and body
 * text. Only an IOException becomes REALTIME_UNAVAILABLE; HTTP error statuses come back as
 * ordinary responses for the caller to judge.
 */
package com.lanlatra.sdk.voice

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts voice requests with OkHttp; a request that cannot reach the service is REALTIME_UNAVAILABLE. */
public class LanlaTraOkHttpVoiceHttpTransport(
    private val client: OkHttpClient = OkHttpClient(),
) : LanlaTraVoiceHttpTransport {
    override suspend fun post(url: String, headers: Map<String, String>, body: String): LanlaTraVoiceHttpResponse =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .apply { headers.forEach { (name, value) -> header(name, value) } }
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            try {
                // use closes the response, and a missing body reads as an empty string.
                client.newCall(request).execute().use { LanlaTraVoiceHttpResponse(it.code, it.body?.string().orEmpty()) }
            } catch (_: IOException) {
                throw LanlaTraVoiceException(LanlaTraVoiceErrorCode.REALTIME_UNAVAILABLE, "The voice service could not be reached.")
            }
        }
}
