package com.lanlatra.sdk.ui

import android.content.Context
import android.os.PowerManager
import android.provider.Settings

/**
 * True when the widget's window should not animate: the experience forces reduced motion, or the
 * device scales animations to zero, saves power or runs severely hot ([LanlaTraMotionPolicy]).
 */
internal fun widgetWindowMotionDisabled(context: Context, forcedReducedMotion: Boolean): Boolean {
    if (forcedReducedMotion) return true
    val power = context.getSystemService(PowerManager::class.java)
    val thermalState = when (power?.currentThermalStatus) {
        PowerManager.THERMAL_STATUS_NONE -> LanlaTraThermalState.NOMINAL
        PowerManager.THERMAL_STATUS_LIGHT -> LanlaTraThermalState.NOMINAL
        PowerManager.THERMAL_STATUS_MODERATE -> LanlaTraThermalState.MODERATE
        PowerManager.THERMAL_STATUS_SEVERE -> LanlaTraThermalState.SEVERE
        PowerManager.THERMAL_STATUS_CRITICAL -> LanlaTraThermalState.CRITICAL
        PowerManager.THERMAL_STATUS_EMERGENCY -> LanlaTraThermalState.EMERGENCY
        PowerManager.THERMAL_STATUS_SHUTDOWN -> LanlaTraThermalState.SHUTDOWN
        else -> LanlaTraThermalState.UNAVAILABLE
    }
    return LanlaTraMotionPolicy(
        animationScale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f),
        powerSaveMode = power?.isPowerSaveMode == true,
        thermalState = thermalState,
    ).suppressNonEssentialMotion
}
