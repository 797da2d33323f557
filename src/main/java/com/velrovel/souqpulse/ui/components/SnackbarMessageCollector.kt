/*
 * Shows each emitted string as a Snackbar with a dismiss action; emit suspends until that Snackbar
 * is dismissed or times out.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(
            message           = value,
            withDismissAction = true
        )
    }
}
