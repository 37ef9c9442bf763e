package com.lanlatra.sdk.ui

import android.app.Activity
import com.lanlatra.sdk.LanlaTraClient
import com.lanlatra.sdk.LanlaTraVoiceCapability
import com.lanlatra.sdk.LanlaTraWidgetVoiceSettings

/**
 * Creates the optional microphone layer for a widget hosted by an Activity.
 */
public fun interface LanlaTraWidgetActivityVoiceFactory {
    /**
     * Returns a microphone implementation or null for a text-only experience.
     */
    public suspend fun create(
        activity: Activity,
        client: LanlaTraClient,
        settings: LanlaTraWidgetVoiceSettings,
    ): LanlaTraVoiceCapability?
}
