package com.lanlatra.sdk.example

import com.lanlatra.sdk.LanlaTraConfiguration
import com.lanlatra.sdk.ui.LanlaTraAndroidClientFactory
import com.lanlatra.sdk.ui.LanlaTraWidgetActivity
import com.lanlatra.sdk.ui.LanlaTraWidgetController

/** A host app's support screen: the widget full screen, on the service that the setting names. */
class ExampleActivity : LanlaTraWidgetActivity() {
    override fun createLanlaTraWidgetController(): LanlaTraWidgetController {
        val configuration = LanlaTraConfiguration(
            serviceOrigin = System.getProperty("lanlatra.example.service", "http://localhost:8080"),
            integrationId = "example-integration",
            accountScope = "example-account",
        )
        return LanlaTraWidgetController(this, LanlaTraAndroidClientFactory.create(this, configuration))
    }
}
