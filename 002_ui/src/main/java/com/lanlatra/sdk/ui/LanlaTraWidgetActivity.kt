/*
 * Hosts the widget as the whole content of an activity: the subclass supplies the controller,
 * Compose renders it, and each lifecycle step goes to the controller until onDestroy releases it.
 */
package com.lanlatra.sdk.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

abstract class LanlaTraWidgetActivity : ComponentActivity() {
    private var controller: LanlaTraWidgetController? = null

    protected abstract fun createLanlaTraWidgetController(): LanlaTraWidgetController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = createLanlaTraWidgetController()
        // The composition captures this non-null local, not the nullable field.
        val widgetController = requireNotNull(controller)
        setContent {
            LanlaTraWidget(widgetController, onClose = ::finish)
        }
    }

    override fun onStart() {
        super.onStart()
        controller?.onVisible()
    }

    override fun onResume() {
        super.onResume()
        controller?.onForeground()
    }

    /**
     * Teardown callbacks reach the controller before super, the reverse of setup callbacks, which
     * run after super.
     */
    override fun onPause() {
        controller?.onBackground()
        super.onPause()
    }

    override fun onStop() {
        controller?.onHidden()
        super.onStop()
    }

    override fun onDestroy() {
        controller?.destroy()
        controller = null
        super.onDestroy()
    }
}
