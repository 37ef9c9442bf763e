/*
 * Lets a dialog-hosted widget follow its host activity by listening to application-wide lifecycle
 * callbacks and acting only for the one activity it was built with. register and dispose keep at
 * most one registration. Start, resume, pause and stop map to the controller's visibility and
 * foreground calls. Destruction runs the final cleanup and then unregisters.
 */
package com.lanlatra.sdk.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentDialog

/**
 * Forwards the lifecycle callbacks of the owning activity to the widget
 * controller and tears the dialog down when that activity is destroyed.
 */
internal class LanlaTraWidgetActivityLifecycleBridge(
    private val application: Application,
    private val activity: Activity,
    private val controller: LanlaTraWidgetController,
    private val dialog: ComponentDialog,
) : Application.ActivityLifecycleCallbacks {

    private var registered = false
    private var disposed = false

    /** Starts observing once; does nothing after dispose. */
    fun register() {
        if (registered || disposed) return
        registered = true
        application.registerActivityLifecycleCallbacks(this)
    }

    /** Idempotently detaches the observer. */
    fun dispose() {
        if (disposed) return
        disposed = true
        if (registered) {
            application.unregisterActivityLifecycleCallbacks(this)
            registered = false
        }
    }

    /**
     * Compares by reference, so another instance of the same activity class, such as a recreated
     * one, is ignored.
     */
    private fun owns(candidate: Activity): Boolean = candidate === this.activity

    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        if (owns(activity)) controller.onVisible()
    }

    override fun onActivityResumed(activity: Activity) {
        if (owns(activity)) controller.onForeground()
    }

    override fun onActivityPaused(activity: Activity) {
        if (owns(activity)) controller.onBackground()
    }

    override fun onActivityStopped(activity: Activity) {
        if (owns(activity)) controller.onHidden()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        // The dialog is dismissed first, then the controller is hidden and destroyed, and the
        // callback is unregistered last so no later event reaches a destroyed controller.
        if (!owns(activity)) return
        if (dialog.isShowing) dialog.dismiss()
        controller.onHidden()
        controller.destroy()
        dispose()
    }
}
