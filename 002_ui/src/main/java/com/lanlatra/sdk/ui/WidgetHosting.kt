/*
 * Picks a hosted experience's window surface color from its appearance palettes and the activity's
 * night mode.
 */
package com.lanlatra.sdk.ui

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color

import com.lanlatra.sdk.WidgetExperience

internal fun WidgetExperience.resolvedWindowSurfaceColor(activity: Activity): Int {
    // Modes other than dark or light follow the configuration's night flag.
    val colors = when (appearance.mode) {
        "dark" -> true
        "light" -> false
        else -> (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }.let { dark ->
        if (dark) appearance.dark else appearance.light
    }
    return Color.parseColor(colors.surface)
}
