/*
 * A ComponentDialog that picks its exit animation again from the motion settings each time it is
 * dismissed, then closes.
 */
package com.lanlatra.sdk.ui

import android.content.Context
import androidx.activity.ComponentDialog
import androidx.annotation.StyleRes
import com.lanlatra.sdk.WidgetExperience

class LanlaTraWidgetDialog(
    context: Context,
    @StyleRes themeResId: Int,
    private val motionContext: Context,
    private val experience: WidgetExperience,
) : ComponentDialog(context, themeResId) {
    override fun dismiss() {
        // Evaluated at dismiss time, so the choice reflects the state at the moment of closing,
        // and 0 sets no window animation style.
        window?.setWindowAnimations(
            if (
                widgetWindowMotionDisabled(
                    motionContext,
                    experience.requiresForcedReducedMotion,
                )
            ) {
                0
            } else {
                R.style.LanlaTraWidgetDialogAnimation
            },
        )
        super.dismiss()
    }
}
