/*
 * Closes the service jobs dialog on Escape through the caller's dismiss callback, reading the
 * editing and billing job states at key time so an open sub-dialog blocks the close.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velrovel.souqpulse.domain.model.RepairJob

import kotlin.Unit

/** Key handler: Escape dismisses the whole dialog, but only when neither the editing nor
 *  the billing sub-dialog is open. */
internal class ServiceJobsDialogEscapeKey(
    private val onDismiss: () -> Unit,
    private val editing: MutableState<RepairJob?>,
    private val billing: MutableState<RepairJob?>
) : Function1<KeyEvent, Boolean> {
    override fun invoke(e: KeyEvent): Boolean {
        // With a sub-dialog open this returns false and leaves Escape unconsumed for other
        // handlers; key-up never matches, so one press dismisses at most once.
        return if (e.type == KeyEventType.KeyDown && e.key == Key.Escape &&
            editing.value == null && billing.value == null
        ) {
            onDismiss(); true
        } else false
    }
}
