/*
 * Holds how one step is shown: its label, its icon, and its foreground and background colors.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class StepStyle(
    val label: String,
    val icon: ImageVector,
    val fg: Color,
    val bg: Color,
)
