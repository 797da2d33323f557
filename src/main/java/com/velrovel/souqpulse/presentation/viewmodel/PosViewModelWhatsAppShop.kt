/*
 * Starts a WhatsApp question to another shop about an item, normalizing the shop phone with the
 * configured country code before building the ask text and opening the chat.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ShopNetwork
import com.velrovel.souqpulse.utils.WhatsAppSender

/**
 * Quick-ask a shop on WhatsApp.
 */
internal suspend fun PosViewModel.whatsAppShop(shop: ShopNetwork.Shop, item: String) {
    val digits = WhatsAppSender.normalizePhone(shop.phone, settings.value.whatsappCountryCode)
    if (digits == null) {
        notify(t("This shop has no WhatsApp number", "لا يوجد رقم واتساب لهذا المتجر", "এই দোকানের WhatsApp নম্বর নেই"))
        return
    }
    val msg = ShopNetwork.askText(item, netShopName())
    val (opened, via) = WhatsAppSender.openChat(digits, msg)
    // Only failure is reported; a successful open stays silent.
    if (!opened) notify(t("Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি") + ": " + via)
}
