/*
 * Key handler that completes a cash payment with the captured tendered amount when Enter is
 * pressed and the input is valid.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Enter يكمل إتمام البيع النقدي عندما يكون الإدخال صالحاً. */
internal class CashPaymentKeyHandler(
    private val isValid: Boolean,
    private val onCompleteCashPayment: (Double) -> Unit,
    private val tenderedAmount: Double,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false passes other keys on to other handlers.
        if (event.key != Key.Enter && event.key != Key.NumPadEnter) {
            return false
        }
        if (isValid && event.type == KeyEventType.KeyDown) {
            onCompleteCashPayment(tenderedAmount)
        }
        // Enter counts as handled even when the input is invalid, so the key is consumed without
        // paying.
        return true
    }
}
