package com.lanlatra.sdk

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

public data class LanlaTraHttpResponse(
    public val status: Int,
    public val body: String,
)

/** Sends one request to the service; [path] is relative to the configured origin. */
public interface LanlaTraTransport {
    public fun request(method: String, path: String, headers: Map<String, String>, body: String?): LanlaTraHttpResponse
}

/** [LanlaTraTransport] on HttpURLConnection to the configured service origin. */
public class UrlConnectionTransport(private val configuration: LanlaTraConfiguration) : LanlaTraTransport {
    override fun request(method: String, path: String, headers: Map<String, String>, body: String?): LanlaTraHttpResponse {
        try {
            val connection = URL(configuration.serviceOrigin.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                return LanlaTraHttpResponse(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
            } finally {
                connection.disconnect()
            }
        } catch (_: IOException) {
            throw LanlaTraException(SdkErrorCode.NETWORK, "The service could not be reached.")
        }
    }
}
