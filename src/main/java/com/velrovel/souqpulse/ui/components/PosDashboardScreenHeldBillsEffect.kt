/*
 * Forces the held-bills panel closed whenever the held-bill list becomes empty, writing through
 * the caller's MutableState.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.velrovel.souqpulse.utils.HeldBill

@Composable
internal fun PosDashboardScreenHeldBillsEffect(
    heldBillsState: State<List<HeldBill>>,
    showHeldBillsState: MutableState<Boolean>,
) {
    val heldBills by heldBillsState
    var showHeldBills by showHeldBillsState

    // Reruns only when a new list value arrives; a non-empty list never reopens or changes the
    // flag.
    LaunchedEffect(heldBills) {
        if (heldBills.isEmpty()) {
            showHeldBills = false
        }
    }
}
