package com.lanlatra.sdk.ui

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

/**
 * View adapter that hosts [LanlaTraWidget] for legacy Android view hierarchies.
 *
 * Visibility is driven by [setWidgetVisible] in addition to Lifecycle callbacks, because a
 * retained Activity can remain started while a fragment/tab directly hides this view.
 */
class LanlaTraWidgetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AbstractComposeView(context, attrs) {
    /**
     * Held as Compose state so Content recomposes when the controller is replaced.
     */
    private var controllerState by mutableStateOf<LanlaTraWidgetController?>(null)
    private var closeAction by mutableStateOf<(() -> Unit)?>(null)
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Starts true, so a view that is never hidden reports visible once attached.
     */
    private var hostVisible = true

    /**
     * Marks this view as visible or hidden independently from Activity Lifecycle.
     * Hiding also dismisses the keyboard if this view holds focus.
     */
    fun setWidgetVisible(value: Boolean) {
        hostVisible = value
        // The keyboard is hidden only when this view holds focus, so it is not dismissed for
        // another field.
        if (!value && hasFocus()) {
            ViewCompat.getWindowInsetsController(this)?.hide(WindowInsetsCompat.Type.ime())
            clearFocus()
        }
        // INVISIBLE keeps the view's layout space, unlike GONE.
        visibility = if (value) VISIBLE else INVISIBLE
        // Showing while detached still reports hidden; onAttachedToWindow reports visible later.
        if (value && isAttachedToWindow) controllerState?.onVisible() else controllerState?.onHidden()
    }

    /**
     * Controller rendered by this view. [setWidgetVisible] controls whether it is told
     * that it is currently visible.
     */
    var controller: LanlaTraWidgetController?
        get() = controllerState
        set(value) {
            // Same instance: skip, so it is not hidden and re-attached needlessly.
            if (controllerState === value) return
            // The outgoing controller is told it is hidden before it stops being rendered.
            controllerState?.onHidden()
            controllerState = value
            value?.attach()
            // When detached or hidden, visibility is reported later by onAttachedToWindow or
            // setWidgetVisible.
            if (isAttachedToWindow && hostVisible) value?.onVisible()
            invalidate()
        }

    /**
     * Callback for hosts that want to handle the widget's close action. It is null by default.
     */
    fun setOnCloseListener(listener: (() -> Unit)?) {
        closeAction = listener
        invalidate()
    }

    @Composable
    override fun Content() {
        controllerState?.let { LanlaTraWidget(it, onClose = closeAction) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // attach runs on every window attach as well as when the controller is set.
        controllerState?.attach()
        if (hostVisible) controllerState?.onVisible()
        // Without a tree LifecycleOwner, only attach, detach and setWidgetVisible drive
        // visibility.
        val owner = findViewTreeLifecycleOwner() ?: return
        lifecycleOwner = owner
        owner.lifecycle.addObserver(lifecycleObserver)
    }

    override fun onDetachedFromWindow() {
        // Removed before detaching so lifecycle callbacks never reach a detached view.
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        lifecycleOwner = null
        controllerState?.onHidden()
        super.onDetachedFromWindow()
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            if (hostVisible) controllerState?.onVisible()
        }

        // Stop and pause report hidden or background whatever hostVisible is; start and resume
        // respect it.
        override fun onStop(owner: LifecycleOwner) {
            controllerState?.onHidden()
        }

        override fun onResume(owner: LifecycleOwner) {
            if (hostVisible) controllerState?.onForeground()
        }

        override fun onPause(owner: LifecycleOwner) {
            controllerState?.onBackground()
        }
    }
}
