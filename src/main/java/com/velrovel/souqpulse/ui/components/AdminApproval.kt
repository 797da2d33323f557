/*
 * Holds one admin-gated action as Compose state, so the UI recomposes when it changes.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// The action awaiting admin approval, with its description. Null = nothing pending.
class AdminApproval {
    internal var pending: Pair<String, () -> Unit>? by mutableStateOf(null)
    /**
     * A new request replaces any earlier unanswered one.
     */
    fun ask(what: String, action: () -> Unit) { pending = what to action }
}
