package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.velrovel.souqpulse.utils.GraphicsMode

// Flatten the shadow elevation in software rendering mode.
fun softElevation(elevation: Dp): Dp = if (GraphicsMode.softwareNow) 0.dp else elevation

// In software rendering mode the scrim is fully transparent; otherwise it is
// a 60% black layer.
fun gposDialogProperties(
    usePlatformDefaultWidth: Boolean = true,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    scrimColor = if (GraphicsMode.softwareNow) Color.Transparent else Color.Black.copy(alpha = 0.6f),
)
