package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Tool entry: icon + label. [fg]/[bg] tint the tool, [badge] is a count shown on it. */
data class TopTool(
    val icon: ImageVector,
    val label: String,
    val fg: Color,
    val bg: Color,
    val badge: Int,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
