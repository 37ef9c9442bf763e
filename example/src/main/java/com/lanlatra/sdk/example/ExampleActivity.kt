/*
 * Builds the widget controller for a host screen from system properties: the chat service origin
 * falls back to a local address, and voice is wired in only when a voice origin is set.
 */
package com.lanlatra.sdk.example

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.lanlatra.sdk.LanlaTraConfiguration
import com.lanlatra.sdk.ui.LanlaTraAndroidClientFactory
import com.lanlatra.sdk.ui.LanlaTraWidgetActivity
import com.lanlatra.sdk.ui.LanlaTraWidgetActivityVoiceFactory
import com.lanlatra.sdk.ui.LanlaTraWidgetController
import com.lanlatra.sdk.voice.LanlaTraVoiceConfiguration
import com.lanlatra.sdk.voice.LanlaTraVoiceConversation
import okhttp3.OkHttpClient

/**
 * A host app's support screen: the widget full screen, on the service that the setting
 * `lanlatra.example.service` names, with voice where `lanlatra.example.voice` names a voice service.
 */
class ExampleActivity : LanlaTraWidgetActivity() {
    override fun createLanlaTraWidgetController(): LanlaTraWidgetController {
        val configuration = LanlaTraConfiguration(
            serviceOrigin = System.getProperty("lanlatra.example.service", "http://localhost:8080"),
            integrationId = "example-integration",
            accountScope = "example-account",
        )
        val voiceOrigin = System.getProperty("lanlatra.example.voice")
        // The factory runs later with the widget's activity, client and settings, taking the
        // session and language from them; voiceHttpClient is read when it runs, and the credential
        // and permission lambdas only when they are called.
        val voice = voiceOrigin?.let { origin ->
            LanlaTraWidgetActivityVoiceFactory { activity, client, settings ->
                LanlaTraVoiceConversation(
                    activity,
                    LanlaTraVoiceConfiguration(
                        origin,
                        origin.replace("https://", "wss://"),
                        configuration.integrationId,
                        client.session(),
                        settings.language,
                    ) {
                        // Read on each call of this lambda, so the property can change after
                        // start-up.
                        System.getProperty("lanlatra.example.voiceCredential", "example-credential")
                    },
                    { ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED },
                    voiceHttpClient,
                )
            }
        }
        return LanlaTraWidgetController(this, LanlaTraAndroidClientFactory.create(this, configuration), voice)
    }

    companion object {
        /** The HTTP client of the voice part; a host sets one that trusts its own certificates. */
        var voiceHttpClient: OkHttpClient = OkHttpClient()
    }
}
