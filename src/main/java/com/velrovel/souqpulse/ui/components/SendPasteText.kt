/*
 * Passes the paste file to WhatsAppSender.openWithPicture on the IO dispatcher, then sets the
 * shared message state to true paired with the paste text.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.utils.WhatsAppSender
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendPasteText(
    pasteTxt: String,
    pasteFile: File?,
    message: MutableState<Pair<Boolean, String>>
) {
    withContext(Dispatchers.IO) {
        WhatsAppSender.openWithPicture(pasteFile!!)
    }
    // Reached only if the IO call returns without throwing.
    message.value = true to pasteTxt
}
