/*
 * Combines animation scale, power-save mode and thermal state into a single flag for suppressing
 * motion.
 */
package com.lanlatra.sdk.ui

internal data class LanlaTraMotionPolicy(
    val animationScale: Float,
    val powerSaveMode: Boolean,
    val thermalState: LanlaTraThermalState,
) {
    /**
     * Any one condition is enough: a scale of exactly zero, power save, or any of the four hottest
     * thermal states.
     */
    val suppressNonEssentialMotion: Boolean
        get() = animationScale == 0f ||
            powerSaveMode ||
            thermalState in setOf(
                LanlaTraThermalState.SEVERE,
                LanlaTraThermalState.CRITICAL,
                LanlaTraThermalState.EMERGENCY,
                LanlaTraThermalState.SHUTDOWN,
            )
}
