/*
 * Turns a supplier bill into bytes and a MIME type, taken from a copied clipboard picture or a
 * file picked in a Swing dialog. It then passes them, with the panel URL, secret and store uid, to
 * BillReader.read. Every failure ends in one of the two catches, so callers only ever receive a
 * Bill or null.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.BillReader
import com.velrovel.souqpulse.utils.PhotoFiles

import java.awt.GraphicsEnvironment

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Reads a supplier bill from a copied picture or a chosen photo/PDF file and
 * sends it to the bill reader.  Returns null when the dialog is cancelled or
 * unavailable, or when reading fails (the user is notified).
 */
internal suspend fun readSupplierBillSource(viewModel: PosViewModel, s: PosSettings, paste: Boolean): BillReader.Bill? {
    try {
        // This check runs first, so neither the clipboard nor the dialog is touched unless cloud
        // sync is on and the store uid is something other than "default_store".
        if (!viewModel.cloudSyncOn(s) || viewModel.storeUid() == "default_store")
            throw BillReader.Failed(viewModel.t(
                "Reading bills needs the shop signed in with cloud sync on",
                "قراءة الفواتير تحتاج تسجيل المتجر مع المزامنة السحابية",
                "বিল পড়তে দোকানের সাইন ইন আর ক্লাউড সিঙ্ক চালু থাকতে হবে"))
        val prepared: Pair<ByteArray, String>
        if (paste) {
            val img = PhotoFiles.fromClipboard()
                ?: throw BillReader.Failed(viewModel.t(
                    "No picture copied — copy the bill photo first",
                    "لا توجد صورة منسوخة — انسخ صورة الفاتورة أولاً",
                    "কোনো ছবি কপি করা নেই — আগে বিলের ছবি কপি করুন"))
            prepared = BillReader.image(img)
        } else {
            // A headless JVM cannot show a JFileChooser, so this returns null quietly, with no
            // notice to the user.
            if (GraphicsEnvironment.isHeadless()) return null
            val ch = JFileChooser().apply {
                dialogTitle = viewModel.t(
                    "Choose the supplier's bill (photo or PDF)",
                    "اختر فاتورة المورد (صورة أو PDF)",
                    "সাপ্লায়ারের বিল বাছুন (ছবি বা PDF)")
                fileFilter = FileNameExtensionFilter(
                    "Bill (photo / PDF)", "jpg", "jpeg", "png", "bmp", "gif", "pdf")
            }
            // Cancelling or closing the dialog also returns null without any notice.
            if (ch.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
            prepared = BillReader.prepare(ch.selectedFile)
        }
        val (bytes, mime) = prepared
        return BillReader.read(
            panelUrl = viewModel.panelUrl(s),
            panelSecret = s.cPanelSecretKey,
            storeUid = viewModel.storeUid(),
            fileBytes = bytes,
            mime = mime,
        )
    } catch (e: BillReader.Failed) {
        // A Failed message is already localised through t, so it is shown as it stands.
        viewModel.notify(e.message ?: "")
        return null
    } catch (e: Exception) {
        // Any other exception is shown as the localised prefix followed by its own message.
        e.printStackTrace()
        viewModel.notify(viewModel.t(
            "The bill could not be read",
            "تعذّرت قراءة الفاتورة",
            "বিলটি পড়া যায়নি") + ": " + e.localizedMessage)
        return null
    }
}
