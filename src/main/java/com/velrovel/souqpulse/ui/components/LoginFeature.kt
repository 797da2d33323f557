/*
 * Bundles an icon and its colour with three strings, compared by value.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class LoginFeature(val icon: ImageVector, val color: Color, val en: String, val ar: String, val bn: String)
