/*
 * Opens a WhatsApp chat for a web order; on failure notify shows the returned info.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.WhatsAppSender

internal suspend fun PosViewModel.whatsAppWebOrder(digits: String, msg: String) {
    val (opened, info) = WhatsAppSender.openChat(digits, msg)
    if (!opened) notify(info)
}
