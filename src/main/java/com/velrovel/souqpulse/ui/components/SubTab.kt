package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** A sub-tab: its title, hint text and icon. */
data class SubTab(val title: String, val hint: String, val icon: ImageVector)
