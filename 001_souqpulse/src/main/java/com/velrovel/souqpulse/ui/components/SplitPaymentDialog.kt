package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

/** Keyboard handling for the split payment dialog. */
private fun splitPaymentKeyHandler(
    order: List<Int>,
    result: SplitResult,
    onPay: (String, Double) -> Unit,
    active: MutableState<Int>,
    fresh: MutableState<Boolean>,
    cardText: MutableState<String>,
    walletText: MutableState<String>,
    cashText: MutableState<String>,
): (KeyEvent) -> Boolean = { key -> onKey(order, result, onPay, active, fresh, cardText, walletText, cashText, key) }

/** Pays with [result] through [onPay]. */
private fun splitPaymentPayAction(
    result: SplitResult,
    onPay: (String, Double) -> Unit,
): () -> Unit = { pay(result, onPay) }
