/*
 * A small pill label: bold text in fg on a fully rounded bg background.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a one-line pill label: the clip comes before background so the bg fill takes the shape,
 * and RoundedCornerShape(50) rounds each corner by half the shorter side, making semicircular
 * ends; padding after background keeps the bg color under the 11 sp bold fg text.
 */
@Composable
fun Badge(text: String, fg: Color, bg: Color) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
