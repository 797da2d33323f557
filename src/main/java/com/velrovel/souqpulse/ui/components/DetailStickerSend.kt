/*
 * Prints a detail sticker off the main thread and turns the printer's (ok, detail) reply into a
 * localized status message. sendSticker awaits printSticker, then clears the printing flag and
 * stores the outcome pair in result for the UI to show.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.DetailSticker
import com.velrovel.souqpulse.utils.DetailStickerPrinter
import com.velrovel.souqpulse.utils.StickerSize
import com.velrovel.souqpulse.utils.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the sticker to the label printer on the IO dispatcher.
private suspend fun printSticker(
    sticker: DetailSticker, settings: PosSettings,
    copies: MutableState<Int>, size: MutableState<StickerSize>,
): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // copies and size are read inside the IO block, so the values current at that moment are what
    // gets printed.
    DetailStickerPrinter.print(sticker, copies.value, size.value, settings.labelPrinterName)
}

// Prints, clears the printing flag and shows the outcome.
internal suspend fun sendSticker(
    lang: AppLanguage, sticker: DetailSticker, settings: PosSettings,
    copies: MutableState<Int>, size: MutableState<StickerSize>,
    printing: MutableState<Boolean>,
    result: MutableState<Pair<Boolean, String>?>,
) {
    val (ok, detail) = printSticker(sticker, settings, copies, size)
    // If print throws, execution never reaches here, so neither printing nor result is updated.
    printing.value = false
    // copies.value is read again here, so with 3 copies the success text is "3 sticker(s) sent to
    // the printer."; on failure the printer's detail follows a colon.
    result.value =
        ok to if (ok) tr(lang,
            "${copies.value} sticker(s) sent to the printer.",
            "تم إرسال ${copies.value} ملصق إلى الطابعة.",
            "${copies.value} টি স্টিকার প্রিন্টারে পাঠানো হয়েছে।")
        else tr(lang, "Printing failed", "فشلت الطباعة", "প্রিন্ট ব্যর্থ হয়েছে") + ": $detail"
}
