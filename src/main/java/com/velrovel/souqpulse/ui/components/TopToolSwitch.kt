package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Tool with an on/off state and a callback for changing it. */
data class TopToolSwitch(
    val icon: ImageVector,
    val label: String,
    val on: Boolean,
    val onChange: (Boolean) -> Unit,
)
