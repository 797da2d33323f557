/*
 * The project's dialog shell: a rounded card over the project's scrim holding an optional icon and
 * title, the body, and a right-aligned button row with the dismiss button before the confirm
 * button. The card is up to 560 dp wide, or up to 1200 dp when wide is set, and a caller's
 * modifier can size it beyond that. The body takes the height left over by the other rows, up to
 * maxHeight for the whole card, and scrolls when scrollable is set. With dismissable false, a click
 * outside or Escape leaves the dialog open.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun CrossPlatformDialog(
    onDismissRequest: () -> Unit,
    title: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit,
    confirmButton: @Composable (() -> Unit)? = null,
    dismissButton: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    icon: @Composable (() -> Unit)? = null,
    wide: Boolean = false,
    scrollable: Boolean = false,
    maxHeight: Dp = Dp.Unspecified,
    dismissable: Boolean = true,
) {
    Dialog(
        onDismissRequest = { if (dismissable) onDismissRequest() },
        properties = gposDialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = dismissable,
            dismissOnClickOutside = dismissable,
        ),
    ) {
        // The caller's modifier comes first, so its width wins over the default bounds.
        Surface(
            modifier = modifier
                .widthIn(min = 280.dp, max = if (wide) 1200.dp else 560.dp)
                .heightIn(max = maxHeight),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = softElevation(6.dp),
            shadowElevation = softElevation(8.dp),
        ) {
            Column(Modifier.padding(24.dp)) {
                if (icon != null) {
                    Box(Modifier.align(Alignment.CenterHorizontally).padding(bottom = 16.dp)) { icon() }
                }
                if (title != null) {
                    Box(Modifier.padding(bottom = 16.dp)) {
                        ProvideTextStyle(MaterialTheme.typography.headlineSmall, title)
                    }
                }
                Box(
                    Modifier.weight(1f, fill = false)
                        .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                ) {
                    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                        ProvideTextStyle(MaterialTheme.typography.bodyMedium, content)
                    }
                }
                if (confirmButton != null || dismissButton != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        dismissButton?.invoke()
                        confirmButton?.invoke()
                    }
                }
            }
        }
    }
}
