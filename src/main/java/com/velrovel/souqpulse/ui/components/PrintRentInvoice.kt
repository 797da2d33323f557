/*
 * Prints the rent invoice with the design, paper and printer chosen in settings, then reports the
 * outcome through ctx.say.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.RentInvoice
import com.velrovel.souqpulse.utils.RentInvoiceData

internal fun printRentInvoice(data: RentInvoiceData, settings: PosSettings, ctx: RentCtx) {
    val (ok, msg) = RentInvoice.print(data, settings.rentInvoiceDesign, settings.rentInvoicePaper, settings.selectedPrinterName)
    // On failure, msg follows a colon as the reason.
    ctx.say(if (ok) "${rt("Invoice printed on", "تمت الطباعة على", "ইনভয়েস প্রিন্ট হয়েছে")} $msg"
            else "${rt("Could not print", "تعذّرت الطباعة", "প্রিন্ট হয়নি")}: $msg")
}
