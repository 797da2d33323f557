/*
 * Maps an Enter press in the receipt phone field to a WhatsApp send on the given coroutine scope,
 * after normalizing the typed number with the configured country code.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.WhatsAppSender
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/** Enter sends the receipt over WhatsApp when the entered phone number can be normalized. */
internal class ReceiptPhoneKeyHandler(
    private val whatsappCountryCode: String,
    private val waPhone: MutableState<String>,
    private val waScope: CoroutineScope,
    private val receiptData: ReceiptData,
    private val waStatus: MutableState<Pair<Boolean, String>?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down Enter acts here, and key-up or any other key falls through to false.
        if ((e.key == Key.Enter || e.key == Key.NumPadEnter) && e.type == KeyEventType.KeyDown) {
            // If normalization returns null, nothing is sent and waStatus is left unchanged.
            WhatsAppSender.normalizePhone(waPhone.value, whatsappCountryCode)?.let { phone ->
                waScope.receiptDialogSendWhatsApp(receiptData, waStatus, phone)
            }
            // A key-down Enter is consumed whether or not a send started.
            return true
        }
        return false
    }
}
