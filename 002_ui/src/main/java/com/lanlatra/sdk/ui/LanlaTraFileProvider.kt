/*
 * Subclasses FileProvider unchanged, so it serves files exactly as FileProvider does under its own
 * class name.
 */
package com.lanlatra.sdk.ui

import androidx.core.content.FileProvider

class LanlaTraFileProvider : FileProvider()
