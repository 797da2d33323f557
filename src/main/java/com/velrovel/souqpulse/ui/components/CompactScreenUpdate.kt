/*
 * Copies a compact-layout flag, fixed at construction, into shared Compose state each time update
 * is called.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

// Stores the current compact-layout flag in the screen state.
class CompactScreenUpdate (private val compact: kotlin.Boolean,
                           private val compactScreen: MutableState<kotlin.Boolean>) {
    fun update() {
        compactScreen.value = compact
    }
}
