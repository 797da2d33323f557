package com.velrovel.souqpulse.ui.components

import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.runtime.Composable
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

// material3's AlertDialog with the project's dialog properties and flattened elevation.
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) = androidx.compose.material3.AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = confirmButton,
    dismissButton = dismissButton,
    icon = icon,
    title = title,
    text = text,
    tonalElevation = softElevation(AlertDialogDefaults.TonalElevation),
    properties = gposDialogProperties(),
)
