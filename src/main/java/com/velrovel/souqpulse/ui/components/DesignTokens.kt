/*
 * Shared design values for the point-of-sale screens.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.Color

object DesignTokens {
    /** Muted colour for secondary text and small icons. */
    val TextSecondary = Color(0xFF64748B)
}
