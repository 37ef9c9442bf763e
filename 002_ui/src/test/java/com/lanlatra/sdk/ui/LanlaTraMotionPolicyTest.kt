/*
 * Pins which inputs make LanlaTraMotionPolicy suppress non-essential motion: a zero scale, power
 * saving, and each of SEVERE, CRITICAL, EMERGENCY and SHUTDOWN do, while the defaults, half scale
 * with MODERATE, and UNAVAILABLE do not.
 */
package com.lanlatra.sdk.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class LanlaTraMotionPolicyTest {
    @Test
    fun zeroScalePowerSavingAndSevereHeatSuppressMotion() {
        // Each default alone leaves motion on, so a case that overrides a single input tests that
        // input by itself.
        fun suppressed(scale: Float = 1f, power: Boolean = false, thermal: LanlaTraThermalState = LanlaTraThermalState.NOMINAL) =
            LanlaTraMotionPolicy(scale, power, thermal).suppressNonEssentialMotion
        assertEquals(false, suppressed())
        assertEquals(false, suppressed(scale = 0.5f, thermal = LanlaTraThermalState.MODERATE))
        assertEquals(false, suppressed(thermal = LanlaTraThermalState.UNAVAILABLE))
        assertEquals(true, suppressed(scale = 0f))
        assertEquals(true, suppressed(power = true))
        assertEquals(listOf(true, true, true, true), listOf(LanlaTraThermalState.SEVERE, LanlaTraThermalState.CRITICAL, LanlaTraThermalState.EMERGENCY, LanlaTraThermalState.SHUTDOWN).map { suppressed(thermal = it) })
    }
}
