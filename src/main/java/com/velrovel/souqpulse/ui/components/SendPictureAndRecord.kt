/*
 * Sends a captioned picture to a phone number on the IO dispatcher, then records the customer's id
 * in a Compose state list of sent ids.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.utils.WhatsAppSender
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendPictureAndRecord(
    sent: SnapshotStateList<Long>,
    customer: Customer,
    phone: String,
    imageFile: File?,
    caption: String
) {
    withContext(Dispatchers.IO) {
        WhatsAppSender.sendPicture(
            phone,
            imageFile!!,
            caption
        )
    }
    // Runs only after sendPicture returns normally, so a throw leaves the id unrecorded.
    sent.add(customer.id)
}
