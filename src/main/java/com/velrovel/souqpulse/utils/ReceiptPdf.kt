/*
 * Saves a thermal receipt as a one-page PDF as wide as the paper roll, for sending by WhatsApp.
 * The page shows the receipt exactly as ReceiptRenderer draws it for the screen, so Arabic and
 * Bengali keep their shaping, and an invisible text layer under it carries the receipt's lines so
 * the PDF can be searched and copied. The layer uses a Unicode font from the system when one is
 * found and Helvetica otherwise; characters the font lacks are left out of the layer only. A4 and
 * A5 layouts get no receipt PDF, so callers fall back to the A4 invoice of InvoicePdf.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.SplitPayment
import java.io.File
import java.text.Bidi
import java.util.Locale
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.apache.pdfbox.util.Matrix

object ReceiptPdf {

    /**
     * The shop's payment details shown to a customer who owes money, and the due date. Blank
     * fields are left out wherever the details are shown.
     */
    data class PayInfo(
        val payNumber: String = "",
        val payName: String = "",
        val payBank: String = "",
        val payDetails: String = "",
        val qrImagePath: String = "",
        val dueDate: String = "",
    ) {
        /** True when there is any way to pay besides visiting the shop. */
        val hasAny: Boolean
            get() = listOf(payNumber, payName, payBank, payDetails, qrImagePath).any { it.isNotBlank() }
    }

    private const val PT_PER_MM = 72 / 25.4

    /** Unicode fonts tried for the text layer, first found wins. */
    private val layerFonts = listOf(
        "C:\\Windows\\Fonts\\arial.ttf", "C:\\Windows\\Fonts\\tahoma.ttf",
        "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
        "/System/Library/Fonts/Supplemental/Arial.ttf",
    )

    /** Saved sales are Receipt-000042.pdf; an unsaved one gets a preview name from the clock. */
    private fun fileNameFor(r: ReceiptData): String =
        if (r.transactionId > 0) String.format(Locale.US, "Receipt-%06d.pdf", r.transactionId)
        else "Receipt-preview-${System.currentTimeMillis()}.pdf"

    /**
     * Builds and saves the receipt PDF in the invoices folder. Returns null for A4/A5 layouts and
     * on any failure, which is printed.
     */
    fun create(r: ReceiptData, target: File = File(InvoicePdf.invoicesFolder(), fileNameFor(r))): File? {
        if (r.layout.paper.isPage) return null
        return try {
            val img = ReceiptRenderer.renderThermal(r, forPrint = false)
            val paperMm = if (r.layout.paper == ReceiptPaper.THERMAL_58) 58 else 80
            val pageW = (paperMm * PT_PER_MM).toFloat()
            val scale = pageW / img.width
            val pageH = img.height * scale
            PDDocument().use { doc ->
                val page = PDPage(PDRectangle(pageW, pageH))
                doc.addPage(page)
                val picture = JPEGFactory.createFromByteArray(doc, PdfUtils.encodeJpeg(img, 0.92f))
                val font = layerFont(doc)
                val lines = lines(r).map { visual(printable(font, it.replace(Regex("\\s+"), " ").trim())) }
                    .filter { it.isNotBlank() }
                PDPageContentStream(doc, page).use { cs ->
                    cs.drawImage(picture, 0f, 0f, pageW, pageH)
                    // The lines are spread evenly down the page in reading order, so a search
                    // lands near the matching part of the picture.
                    val step = pageH / (lines.size + 1)
                    cs.beginText()
                    cs.setRenderingMode(RenderingMode.NEITHER)
                    cs.setFont(font, minOf(8f, step * 0.8f))
                    lines.forEachIndexed { i, line ->
                        cs.setTextMatrix(Matrix.getTranslateInstance(4f, pageH - step * (i + 1)))
                        cs.showText(line)
                    }
                    cs.endText()
                }
                doc.save(target)
            }
            target
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun layerFont(doc: PDDocument): PDFont =
        layerFonts.map { File(it) }.firstOrNull { it.isFile }
            ?.let { runCatching { PDType0Font.load(doc, it) }.getOrNull() }
            ?: PDType1Font(Standard14Fonts.FontName.HELVETICA)

    /** [text] less the characters [font] cannot encode. */
    private fun printable(font: PDFont, text: String): String {
        if (runCatching { font.encode(text) }.isSuccess) return text
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val ch = String(Character.toChars(cp))
            if (runCatching { font.encode(ch) }.isSuccess) sb.append(ch)
            i += ch.length
        }
        return sb.toString()
    }

    /**
     * [text] in left-to-right display order, as PDF text is stored: right-to-left runs are
     * reversed and the runs put in visual order, so readers copy Arabic back the right way.
     */
    private fun visual(text: String): String {
        val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        if (bidi.isLeftToRight) return text
        val n = bidi.runCount
        val levels = ByteArray(n) { bidi.getRunLevel(it).toByte() }
        val runs = Array<Any>(n) { i ->
            val run = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i))
            if (bidi.getRunLevel(i) % 2 == 1) run.reversed() else run
        }
        Bidi.reorderVisually(levels, 0, runs, 0, n)
        return runs.joinToString("")
    }

    /** The receipt's words in the order ReceiptRenderer draws them. */
    private fun lines(r: ReceiptData): List<String> {
        val lang = r.language
        val layout = r.layout
        fun t(en: String, ar: String, bn: String) = tr(lang, en, ar, bn)
        fun money(v: Double) = CurrencyUtils.formatAmount(v, r.currencySymbol)
        fun num(v: Double) = String.format(Locale.US, "%.3f", v)
        val out = mutableListOf<String>()
        if (layout.showStoreNameAr && r.storeNameAr.isNotBlank() && r.storeNameAr != r.storeName) out += r.storeNameAr
        out += r.storeName
        if (layout.showPhone && r.phoneNumber.isNotBlank()) out += "${t("Tel", "هاتف", "ফোন")}  ${r.phoneNumber}"
        if (layout.showCr && r.crNumber.isNotBlank()) out += "C.R  ${r.crNumber}"
        if (layout.showVatin && r.vatin.isNotBlank()) out += "VATIN  ${r.vatin}"
        if (layout.showAddress) out += r.storeBranch
        out += layout.headerLines
        out += r.headerNote
        val idTxt = if (r.transactionId > 0) ReceiptRenderer.invoiceCode(r.transactionId) else "—"
        out += "${t("INVOICE ID", "رقم الفاتورة", "ইনভয়েস নং")}   $idTxt"
        out += "${t("Date", "التاريخ", "তারিখ")}  ${r.dateTime.take(16)}"
        if (layout.showCashier && r.cashierName.isNotBlank()) out += "${t("Cashier", "الكاشير", "ক্যাশিয়ার")}  ${r.cashierName}"
        if (layout.showStation && r.stationId.isNotBlank()) out += "${t("Station", "المحطة", "স্টেশন")}  ${r.stationId}"
        if (layout.showCustomer && !r.customerName.isNullOrBlank()) {
            out += "${t("Customer", "العميل", "গ্রাহক")}  ${r.customerName}"
            if (!r.customerPhone.isNullOrBlank()) out += "${t("Phone", "الهاتف", "ফোন")}  ${r.customerPhone}"
        }
        for (it in r.items) {
            val name = it.product.nameEn.ifBlank { it.product.name }.substringBefore(" / ")
            out += "$name  ${it.quantity} × ${num(it.unitPrice)}  ${num(it.totalPrice)}"
            if (it.product.nameAr.isNotBlank() && layout.showStoreNameAr) out += it.product.nameAr
            if (layout.showItemBarcode && it.product.barcode.isNotBlank()) out += it.product.barcode
        }
        if (r.enableVat || r.discountAmount > 0) {
            out += "${t("Subtotal", "المجموع الفرعي", "উপমোট")}  ${money(r.subtotal)}"
            if (r.discountAmount > 0) out += "${t("Discount", "الخصم", "ছাড়")}  -${money(r.discountAmount)}"
            if (r.enableVat) {
                val rate = if (r.vatRatePercent % 1.0 == 0.0) "${r.vatRatePercent.toInt()}%" else "${r.vatRatePercent}%"
                out += "${t("VAT", "الضريبة", "ভ্যাট")} $rate  ${money(r.vatAmount)}"
            }
        }
        out += "${t("TOTAL", "الإجمالي", "মোট")}  ${num(r.totalAmount)} ${r.currencySymbol}"
        if (layout.showPaymentDetails && r.paymentMethod.isNotBlank()) {
            val method = when (r.paymentMethod.uppercase()) {
                "CASH" -> t("Cash", "نقداً", "নগদ")
                "CARD" -> t("Card", "بطاقة", "কার্ড")
                "WALLET" -> t("Mobile wallet", "المحفظة الإلكترونية", "মোবাইল ওয়ালেট")
                "DUE" -> t("Due (credit)", "آجل", "বাকি")
                else -> if (SplitPayment.isSplit(r.paymentMethod)) t("Cash + Card", "نقد + بطاقة", "ক্যাশ + কার্ড")
                    else r.paymentMethod
            }
            out += "${t("Payment", "الدفع", "পেমেন্ট")}  $method"
            if (r.returnOfId > 0L) out += "${t("Return of invoice", "مرتجع الفاتورة", "যে ইনভয়েসের রিটার্ন")}  ${ReceiptRenderer.invoiceCode(r.returnOfId)}"
            if (r.paymentMethod.equals("CASH", ignoreCase = true) && r.tenderedAmount > 0) {
                out += "${t("Paid", "المدفوع", "প্রদত্ত")}  ${money(r.tenderedAmount)}"
                out += "${t("Change", "الباقي", "ফেরত")}  ${money(r.changeDue)}"
            }
            if (r.paymentMethod.equals("DUE", ignoreCase = true)) {
                for ((m, amt) in r.duePaid) out += "${t("Paid", "المدفوع", "পরিশোধ")} · $m  ${money(amt)}"
                if (r.duePaid.isEmpty() && r.tenderedAmount > 0) out += "${t("Paid now", "المدفوع الآن", "এখন পরিশোধ")}  ${money(r.tenderedAmount)}"
                out += "${t("Total due", "إجمالي المستحق", "মোট বাকি")}  ${money(r.dueBalance)}"
            }
            if (r.pointsEarned > 0) out += "${t("Points earned", "النقاط المكتسبة", "অর্জিত পয়েন্ট")}  +${r.pointsEarned}"
        }
        for (it in r.exchangeReturned) out += "-${it.quantity} × ${it.product.nameEn.ifBlank { it.product.name }}  ${num(it.totalPrice)}"
        for (it in r.exchangeNew) out += "+${it.quantity} × ${it.product.nameEn.ifBlank { it.product.name }}  ${num(it.totalPrice)}"
        out += layout.footerLines
        out += r.footerNoteEn.ifBlank { t("Thank you for shopping with us!", "شكراً لتسوقكم معنا!", "আমাদের সাথে কেনাকাটার জন্য ধন্যবাদ!") }
        out += r.footerNoteAr
        return out
    }
}
