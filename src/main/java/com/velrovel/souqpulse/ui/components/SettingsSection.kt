/*
 * Carries the icon and texts for one settings entry, plus its group name.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingsSection(val icon: ImageVector, val title: String, val subtitle: String, val group: String)
