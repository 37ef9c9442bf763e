package com.lanlatra.sdk.ui

/** Device thermal status. */
internal enum class LanlaTraThermalState {
    UNAVAILABLE,
    NOMINAL,
    MODERATE,
    /**
     * SEVERE through SHUTDOWN suppress non-essential motion in LanlaTraMotionPolicy.
     */
    SEVERE,
    CRITICAL,
    EMERGENCY,
    SHUTDOWN,
}
