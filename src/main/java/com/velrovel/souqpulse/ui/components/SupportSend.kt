/*
 * Passes q, l and c to supportSend and returns its flag-and-text pair.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

private suspend fun PosViewModel.supportSend(q: String, l: String, c: String): Pair<Boolean, String> =
    supportSend(q, l, c)
