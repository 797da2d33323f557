/*
 * Measures the space given to a subtree, asks ScreenFit for a factor, and provides a scaled
 * Density inside it.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.velrovel.souqpulse.utils.ScreenFit

/**
 * Scales [content] by the factor [ScreenFit.scale] gives for the available size
 * and [zoom]. Implemented by lowering the Density, so text, padding, icons and
 * any width/height taken from `maxWidth`/`maxHeight` scale together.
 */
@Composable
fun AutoFitScreen(zoom: Int, content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Read outside the provider, so the factor multiplies the surrounding density rather than
        // replacing it.
        val parent = LocalDensity.current
        // maxWidth and maxHeight are in the parent's dp, measured before the override applies.
        val scale = ScreenFit.scale(maxWidth.value, maxHeight.value, zoom)
        // Keeps the parent's fontScale and is rebuilt only when a key changes; density 2.75 at
        // scale 0.8 gives 2.2.
        val base = remember(parent, scale) { Density(parent.density * scale, parent.fontScale) }
        CompositionLocalProvider(LocalDensity provides base) {
            content()
        }
    }
}
