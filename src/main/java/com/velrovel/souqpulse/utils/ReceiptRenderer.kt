/*
 * Renders a sale, return or exchange receipt into a black-on-white BufferedImage as wide as a
 * thermal paper roll. renderThermal is the only public drawing entry point. It paints sections top
 * to bottom onto an oversized canvas and keeps the current baseline in a one-element IntArray. The
 * local helpers (center, twoCol, thick, thin, block) and the private helpers gap, dashed, band and
 * boxedCenter all advance that shared cursor, and the image is then cropped to where it stopped.
 * The template choice changes only spacing, rules and inverted or framed bands, never the order of
 * sections.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.RefundMix
import com.velrovel.souqpulse.domain.model.SplitPayment
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.Locale
import kotlin.math.abs

/**
 * Draws receipts as bitmaps for thermal printers.
 */
object ReceiptRenderer {

    /** Invoice number as a zero-padded seven-digit string. */
    fun invoiceCode(id: Long): String = "%07d".format(Locale.US, id)

    /**
     * Renders the receipt to a hand-drawn bitmap for thermal printers. [forPrint]
     * turns anti-aliasing off so the raster is pure black/white; with
     * `forPrint=false` the same renderer feeds the on-screen preview.
     */
    fun renderThermal(data: ReceiptData, forPrint: Boolean = false): BufferedImage {
        val layout = data.layout
        // Any paper whose isThermal is false is drawn at 80 mm thermal width, so a page-sized
        // layout still yields a printable strip.
        val paper = if (layout.paper.isThermal) layout.paper else ReceiptPaper.THERMAL_80
        val width = paper.widthDots
        val narrow = paper == ReceiptPaper.THERMAL_58
        // Global text scale; 58mm paper uses a smaller one.
        val s = layout.fontSize.scale * (if (narrow) 0.74 else 1.0)

        val lang = data.language
        val family = InvoicePdf.fontFamilyFor(lang)

        // ----- Template traits: one renderer, driven by geometry ----------------------
        val tpl = layout.thermalTemplate
        val compact = tpl == ThermalTemplate.COMPACT
        val boxed = tpl == ThermalTemplate.BOXED
        val bold = tpl == ThermalTemplate.BOLD
        val baseMargin = if (narrow) 10 else 16
        // BOXED pulls the content 10 px further in so it clears the double frame drawn at the end;
        // on 80 mm paper the margin is 16 + 10 = 26 px.
        val margin = baseMargin + if (boxed) 10 else 0

        // Canvas height is estimated from the row counts; the image is cropped at the end.
        val estHeight = 2600 + (data.items.size + data.exchangeReturned.size
            + data.exchangeNew.size) * 230 + (layout.headerLines.size + layout.footerLines.size) * 50
        val img = BufferedImage(width, estHeight, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        // With forPrint the glyph edges stay pure black or white instead of grey, which a one-bit
        // thermal head would otherwise dither or drop.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            if (forPrint) RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
            else RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            if (forPrint) RenderingHints.VALUE_ANTIALIAS_OFF
            else RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        g.color = Color.WHITE
        // TYPE_INT_RGB starts all black, so the whole canvas is painted white before anything is
        // drawn in black.
        g.fillRect(0, 0, width, estHeight)
        g.color = Color.BLACK

        // A one-element array lets the nested functions and the private helpers all read and move
        // the same baseline, which a captured val Int could not do.
        val y = intArrayOf(if (boxed) 22 else 16)

        if (layout.showLogo) {
            StoreLogo.load(data.logoPath)?.let { logo ->
                val w = (width * if (compact) 0.42 else 0.62).toInt()
                val h = if (compact) { if (narrow) 80 else 110 }
                    else { if (narrow) 150 else 220 }
                // Transparent logos are flattened onto white first so transparent
                // pixels print as white.
                val printableLogo = toPrintable(logo)
                // The smaller ratio keeps the aspect ratio inside the box. If width were 576, w
                // would be 357; a 400×200 logo with h = 220 then gives scale = min(0.8925, 1.1)
                // and draws at 357×178.
                val scale = minOf(w.toDouble() / logo.width, h.toDouble() / logo.height)
                val lw = (logo.width * scale).toInt()
                val lh = (logo.height * scale).toInt()
                g.drawImage(printableLogo, (width - lw) / 2, y[0], lw, lh, null)
                gap(y, compact, lh + 12)
            }
        }
        // Centered, wrapped text lines.
        fun center(text: String, f: Font) {
            if (text.isBlank()) return
            g.font = f
            for (ln in wrap(g, text, width - 2 * margin)) {
                y[0] += g.fontMetrics.ascent
                g.drawString(ln, (width - g.fontMetrics.stringWidth(ln)) / 2, y[0])
                y[0] += g.fontMetrics.descent + 3
            }
        }
        // The Arabic store name is skipped when it equals the main name, so the same text never
        // prints twice.
        if (layout.showStoreNameAr && data.storeNameAr.isNotBlank() && data.storeNameAr != data.storeName) {
            center(data.storeNameAr, arabicFont(s, Font.BOLD, 32))
        }
        // The bold path draws through band, which fills a full-width black bar sized to the
        // wrapped lines and leaves the cursor below it.
        if (bold) {
            // Black bar with reversed text.
            gap(y, compact, 4)
            g.band(width, margin, y, data.storeName,
                fontFor(s, family, data.storeName, Font.BOLD, 34))
            gap(y, compact, 6)
        } else {
            center(data.storeName, fontFor(s, family, data.storeName, Font.BOLD, if (compact) 30 else 34))
        }
        // Phone, C.R, VATIN and branch sit directly under the store name.
        gap(y, compact, 2)
        // The empty sample text makes fontFor return the family face, which the Latin-only phone,
        // C.R and VATIN lines use.
        val tinyF = fontFor(s, family, "", Font.BOLD, 23)
        if (layout.showPhone && data.phoneNumber.isNotBlank()) {
            center("${t(lang, "Tel", "هاتف", "ফোন")}  ${data.phoneNumber}", tinyF)
        }
        if (layout.showCr && data.crNumber.isNotBlank()) { center("C.R  ${data.crNumber}", tinyF) }
        if (layout.showVatin && data.vatin.isNotBlank()) { center("VATIN  ${data.vatin}", tinyF) }
        // Address = branch only.
        if (layout.showAddress) center(data.storeBranch, fontFor(s, family, data.storeBranch, Font.BOLD, 23))
        // Header lines sit directly under the store block.
        layout.headerLines.forEach { center(it, fontFor(s, family, it, Font.BOLD, 21)) }
        gap(y, compact, 6)

        // Optional header note, above the invoice id.
        if (data.headerNote.isNotBlank()) {
            center(data.headerNote, fontFor(s, family, data.headerNote, Font.BOLD, 21))
        }

        // Single invoice ID row.
        val idTxt = if (data.transactionId > 0) invoiceCode(data.transactionId) else "—"
        val invoiceId = "${t(lang, "INVOICE ID", "رقم الفاتورة", "ইনভয়েস নং")}   $idTxt"
        // The face is chosen from the label text, not the id, so an Arabic label picks the Arabic
        // face for the whole row.
        val invFont = fontFor(s, family, t(lang, "INVOICE ID", "رقم الفاتورة", "ইনভয়েস নং"), Font.BOLD, if (compact) 28 else 34)
        if (boxed) {
            gap(y, compact, 4)
            g.boxedCenter(width, margin, y, invoiceId,
                fontFor(s, family, t(lang, "INVOICE ID", "رقم الفاتورة", "ইনভয়েস নং"), Font.BOLD, 30))
        } else {
            center(invoiceId, invFont)
        }
        gap(y, compact, 4)

        // ----- Meta lines (bold + scalable) -----
        fun twoCol(l: String, r: String, lf: Font, rf: Font = lf) {
            // The right value is measured and drawn through OmrGlyph; the left
            // label is trimmed to the space that remains.
            g.font = rf
            // The value is measured first because its width sets how much room the label gets:
            // width − 2·margin − rw − 12, with fit trimming the label to that.
            val rw = OmrGlyph.width(g, r)
            g.font = lf
            // The baseline drops by the larger of the two ascents so that mixed font sizes on one
            // row never clip the line above.
            y[0] += maxOf(g.fontMetrics.ascent, g.getFontMetrics(rf).ascent)
            g.drawString(fit(g, l, width - 2 * margin - rw - 12), margin, y[0])
            g.font = rf
            OmrGlyph.draw(g, r, width - margin - rw, y[0])
            y[0] += maxOf(g.fontMetrics.descent, g.getFontMetrics(lf).descent) + 4
        }

        // Same spacing rule as the private gap(y, compact, h): COMPACT uses 60% of each gap,
        // truncated, so 12 becomes 7.
        fun gap(h: Int) { y[0] += if (compact) (h * 0.6).toInt() else h }
        val meta = font(family, s, Font.BOLD, 19)
        // Only the first 16 characters of dateTime are shown.
        twoCol(t(lang, "Date", "التاريخ", "তারিখ"), data.dateTime.take(16), meta)
        if (layout.showCashier && data.cashierName.isNotBlank())
            twoCol(t(lang, "Cashier", "الكاشير", "ক্যাশিয়ার"), data.cashierName, meta, fontFor(s, family, data.cashierName, Font.BOLD, 19))
        if (layout.showStation && data.stationId.isNotBlank())
            twoCol(t(lang, "Station", "المحطة", "স্টেশন"), data.stationId, meta)
        if (layout.showCustomer && !data.customerName.isNullOrBlank()) {
            twoCol(t(lang, "Customer", "العميل", "গ্রাহক"), data.customerName, meta, fontFor(s, family, data.customerName, Font.BOLD, 19))
            if (!data.customerPhone.isNullOrBlank()) twoCol(t(lang, "Phone", "الهاتف", "ফোন"), data.customerPhone, meta)
        }

        // ----- Item table columns (scale with width) -----
        val colQtyX = (width * if (narrow) 0.44 else 0.46).toInt()
        val colPriceX = (width * if (narrow) 0.60 else 0.62).toInt()
        val itemNameMax = colQtyX - margin - 6

        fun thick() {
            gap(8)
            when (tpl) {
                ThermalTemplate.COMPACT -> dashed(margin, width, g, y, 3)
                ThermalTemplate.BOXED -> { g.fillRect(margin, y[0], width - 2 * margin, 2); g.fillRect(margin, y[0] + 6, width - 2 * margin, 2); y[0] += 6 }
                else -> g.fillRect(0, y[0], width, if (narrow) 3 else 4)
            }
            gap(if (narrow) 11 else 12)
        }
        fun thin() {
            gap(6)
            if (compact) dashed(margin, width, g, y, 2) else g.fillRect(margin, y[0], width - 2 * margin, 2)
            gap(8)
        }
        if (compact) {
            thick()
        } else {
            val itF = fontFor(s, family, t(lang, "ITEM", "الصنف", "পণ্য"), Font.BOLD, 23)
            // On BOLD the header row is a full-width black band whose height is ascent + descent +
            // 16. The labels are drawn in white inside it, and the colour is switched back to
            // black after the row.
            if (bold) {
                // BOLD header is inverted like the store bar.
                gap(10)
                g.font = itF
                val bandH = g.fontMetrics.ascent + g.fontMetrics.descent + 16
                g.fillRect(0, y[0], width, bandH)
                g.color = Color.WHITE
                y[0] += 8
            } else thick()
            g.font = itF
            y[0] += g.fontMetrics.ascent
            g.drawString(t(lang, "ITEM", "الصنف", "পণ্য"), margin, y[0])
            g.drawString(t(lang, "QTY", "الكمية", "পরিমাণ"), colQtyX, y[0])
            g.drawString(t(lang, "PRICE", "السعر", "দাম"), colPriceX, y[0])
            val amt = t(lang, "AMOUNT", "المبلغ", "টাকা")
            g.drawString(amt, width - margin - g.fontMetrics.stringWidth(amt), y[0])
            y[0] += g.fontMetrics.descent + 2
            if (bold) {
                g.color = Color.BLACK
                y[0] += 8
                gap(10)
            } else thick()
        }

        // Names are bold and follow their own script; qty/price regular, amount bold.
        val nameF: (String) -> Font = { n -> fontFor(s, family, n, Font.BOLD, 22) }
        val cellF = font(family, s, Font.PLAIN, 21)
        val cellBoldF = font(family, s, Font.BOLD, 24)
        // ----- Items -----
        data.items.forEachIndexed { i, it ->
            val yBefore = y[0]
            // Uses nameEn, or name when nameEn is blank, and keeps only the part before " / ".
            // "Milk / حليب" therefore prints "Milk".
            val nameEn = it.product.nameEn.ifBlank { it.product.name }.substringBefore(" / ")
            // COMPACT stacks the full name above a twoCol row, while the table layout puts the
            // first name line on the same baseline as quantity, price and amount.
            if (compact) {
                // Name block, then one line: indented qty × price and the right-aligned amount.
                g.font = nameF(nameEn)
                for (ln in wrap(g, nameEn, width - 2 * margin)) {
                    y[0] += g.fontMetrics.ascent
                    g.drawString(ln, margin, y[0])
                    y[0] += g.fontMetrics.descent + 1
                }
                twoCol("   ${it.quantity} × ${num(it.unitPrice)}", num(it.totalPrice),
                    cellF, cellBoldF)
            } else {
                g.font = nameF(nameEn)
                val nameLines = wrap(g, nameEn, itemNameMax)
                // The shared baseline uses the larger ascent of the name font and the bold amount
                // font, so the taller of the two sets the row height.
                y[0] += maxOf(g.fontMetrics.ascent, g.getFontMetrics(cellBoldF).ascent)
                g.drawString(nameLines.first(), margin, y[0])
                g.font = cellF
                g.drawString("${it.quantity} ${t(lang, "pcs", "حبة", "টি")}", colQtyX, y[0])
                g.drawString(num(it.unitPrice), colPriceX, y[0])
                g.font = cellBoldF
                val tot = num(it.totalPrice)
                g.drawString(tot, width - margin - g.fontMetrics.stringWidth(tot), y[0])
                y[0] += g.getFontMetrics(cellBoldF).descent + 2
                g.font = nameF(nameEn)
                // Name lines after the first go under the row, inside the name column width.
                for (ln in nameLines.drop(1)) {
                    y[0] += g.fontMetrics.ascent
                    g.drawString(ln, margin, y[0])
                    y[0] += g.fontMetrics.descent + 2
                }
            }
            // Arabic item name, wrapped like the main name.
            if (it.product.nameAr.isNotBlank() && layout.showStoreNameAr) {
                g.font = arabicFont(s, Font.BOLD, 19)
                for (ln in wrap(g, it.product.nameAr, itemNameMax)) {
                    y[0] += g.fontMetrics.ascent
                    g.drawString(ln, margin, y[0])
                    y[0] += g.fontMetrics.descent + 2
                }
            }
            if (layout.showItemBarcode && it.product.barcode.isNotBlank()) {
                g.font = font(family, s, Font.PLAIN, 19)
                y[0] += g.fontMetrics.ascent
                g.drawString(it.product.barcode, margin, y[0])
                y[0] += g.fontMetrics.descent + 2
            }
            // Serial numbers stored in the item note print as IMEI lines; the rest of
            // the note prints separately when item notes are enabled.
            val (imeis, noteText) = SerialNotes.split(it.note)
            for (imei in imeis) {
                g.font = Font(Font.MONOSPACED, Font.BOLD, 19)
                y[0] += g.fontMetrics.ascent
                g.drawString(fit(g, "IMEI: $imei", width - 2 * margin), margin, y[0])
                y[0] += g.fontMetrics.descent + 2
            }
            if (layout.showItemNotes && noteText.isNotBlank()) {
                // The note follows its own script.
                g.font = fontFor(s, family, noteText, Font.BOLD or Font.ITALIC, 19)
                y[0] += g.fontMetrics.ascent
                g.drawString(fit(g, "★ $noteText", width - 2 * margin), margin, y[0])
                y[0] += g.fontMetrics.descent + 2
            }
            // Returned-quantity line + strikethrough for full returns.
            val returnedQty = data.returnedQty[it.id] ?: 0
            if (returnedQty > 0) {
                g.font = font(family, s, Font.BOLD, 20)
                y[0] += g.fontMetrics.ascent
                g.drawString("<< ${t(lang, "Returned", "مرتجع", "ফেরত")} $returnedQty", margin, y[0])
                y[0] += g.fontMetrics.descent + 2
                // A full return strikes through the item's whole block. The line sits midway
                // between the block's start and the current cursor, raised by 6 px.
                if (returnedQty >= it.quantity) {
                    // The stroke is restored so the 3 px pen does not carry into later drawing.
                    val savedStroke = g.stroke
                    g.stroke = BasicStroke(3f)
                    val midY = (yBefore + y[0]) / 2 - 6
                    g.drawLine(margin, midY, width - margin, midY)
                    g.stroke = savedStroke
                }
            }
            // Thin separators go only between items; the last item is followed by the heavy rule
            // instead.
            if (i < data.items.lastIndex) thin()
        }
        thick()

        // Subtotal / discount / VAT breakdown, only when there's something to show.
        val cFontL = font(family, s, Font.BOLD, 22)
        // The subtotal block appears only when VAT is enabled or a positive discount exists;
        // otherwise the total stands alone.
        val hasBreakdown = data.enableVat || data.discountAmount > 0
        if (hasBreakdown) {
            twoCol(t(lang, "Subtotal", "المجموع الفرعي", "উপমোট"), money(data, data.subtotal), cFontL)
            if (data.discountAmount > 0) {
                twoCol(t(lang, "Discount", "الخصم", "ছাড়"), "-" + money(data, data.discountAmount), cFontL)
            }
            if (data.enableVat) {
                // Whole rates drop the decimal part, so 15.0 shows as "15%" while 7.5 stays
                // "7.5%".
                val rateLabel = if (data.vatRatePercent % 1.0 == 0.0)
                    "${data.vatRatePercent.toInt()}%"
                else "${data.vatRatePercent}%"
                twoCol("${t(lang, "VAT", "الضريبة", "ভ্যাট")} $rateLabel", money(data, data.vatAmount), cFontL)
            }
            thin()
        }
        gap(4)

        // ----- Total: bold, prominent (inverted box on BOLD, frame on BOXED). -----
        val totalLbl = t(lang, "TOTAL", "الإجمالي", "মোট")
        // The total uses num with three decimals plus the currency symbol, whereas the other
        // amounts go through CurrencyUtils.formatAmount.
        val totalAmt = num(data.totalAmount) + " " + data.currencySymbol
        val totalLF = font(family, s, Font.BOLD, if (compact) 30 else 34)
        val totalRF = font(family, s, Font.BOLD, if (compact) 32 else 36)
        when (tpl) {
            ThermalTemplate.BOXED, ThermalTemplate.BOLD -> {
                // The box height is the larger ascent plus the larger descent, plus the 4 px that
                // twoCol adds after a row, plus 10 px of padding above and below.
                val boxH = maxOf(g.getFontMetrics(totalLF).ascent, g.getFontMetrics(totalRF).ascent) +
                    maxOf(g.getFontMetrics(totalLF).descent, g.getFontMetrics(totalRF).descent) + 4 + 20
                val top = y[0]
                if (bold) {
                    g.fillRect(0, top, width, boxH)
                    g.color = Color.WHITE
                } else {
                    g.stroke = BasicStroke(3f)
                    g.drawRect(margin - 12, top, width - 2 * margin + 24, boxH)
                }
                y[0] += 10
                twoCol(totalLbl, totalAmt, totalLF, totalRF)
                g.color = Color.BLACK
                // The cursor is set to the box bottom rather than left where twoCol ended, so the
                // next section starts just below the frame or band.
                y[0] = top + boxH
            }
            else -> twoCol(totalLbl, totalAmt, totalLF, totalRF)
        }
        gap(4)

        // ----- Payment / return details (bold) -----
        if (layout.showPaymentDetails && data.paymentMethod.isNotBlank()) {
            thin()
            val isSplit = SplitPayment.isSplit(data.paymentMethod)
            // The match is case-insensitive through uppercase(). Unknown codes fall back to the
            // mixed-refund description, to the split label, and finally to the raw method string.
            val pmValue = when (data.paymentMethod.uppercase()) {
                "CASH" -> t(lang, "Cash", "نقداً", "নগদ")
                "CARD" -> t(lang, "Card", "بطاقة", "কার্ড")
                "WALLET" -> t(lang, "Mobile wallet", "المحفظة الإلكترونية", "মোবাইল ওয়ালেট")
                "DUE" -> t(lang, "Due (credit)", "آجل", "বাকি")
                "RETURN" -> t(lang, "Refund (cash)", "استرداد نقدي", "নগদ ফেরত")
                "RETURN:CARD" -> t(lang, "Refund (card)", "استرداد إلى البطاقة", "কার্ডে ফেরত")
                "RETURN:WALLET" -> t(lang, "Refund (mobile wallet)", "استرداد إلى المحفظة", "মোবাইল ওয়ালেটে ফেরত")
                "RETURN:DUE" -> t(lang, "Taken off due", "خصم من الدين", "বাকি থেকে কাটা")
                else -> when {
                    RefundMix.isMix(data.paymentMethod) -> RefundMix.describe(data.paymentMethod, data.totalAmount, { v -> money(data, v) },
                        t(lang, "Refund", "استرداد", "ফেরত"),
                        { w -> when (w) {
                            "cash" -> t(lang, "Cash", "نقداً", "নগদ")
                            "card" -> t(lang, "Card", "بطاقة", "কার্ড")
                            "wallet" -> t(lang, "Wallet", "المحفظة", "ওয়ালেট")
                            else -> t(lang, "Due", "آجل", "বাকি") } })
                    isSplit -> t(lang, "Cash + Card", "نقد + بطاقة", "ক্যাশ + কার্ড")
                    else -> data.paymentMethod
                }
            }
            twoCol(t(lang, "Payment", "الدفع", "পেমেন্ট"), pmValue, cFontL, fontFor(s, family, pmValue, Font.BOLD, 22))
            // Return annotation: which original invoice this return belongs to.
            if (data.returnOfId > 0L) {
                twoCol(t(lang, "Return of invoice", "مرتجع الفاتورة", "যে ইনভয়েসের রিটার্ন"),
                    invoiceCode(data.returnOfId), cFontL)
            }
            // A refund taken off the customer's due also shows the remaining balance.
            if (data.paymentMethod.equals("RETURN:DUE", ignoreCase = true) ||
                (RefundMix.isMix(data.paymentMethod) &&
                    RefundMix.parts(data.paymentMethod, data.totalAmount).due > 0.0005)) {
                twoCol(t(lang, "Total due", "إجمالي المستحق", "মোট বাকি"),
                    money(data, data.dueBalance), font(family, s, Font.BOLD, 25))
            }
            // On credit sales, per-method payments are listed when duePaid has entries; otherwise
            // a single "Paid now" line appears if anything was tendered. The total due line always
            // follows.
            if (data.paymentMethod.equals("DUE", ignoreCase = true)) {
                // What was paid now (per method when known) and what is still owed.
                if (data.duePaid.isNotEmpty()) {
                    for ((method, amt) in data.duePaid) {
                        twoCol("${t(lang, "Paid", "المدفوع", "পরিশোধ")} · $method", money(data, amt), cFontL)
                    }
                } else if (data.tenderedAmount > 0) {
                    twoCol(t(lang, "Paid now", "المدفوع الآن", "এখন পরিশোধ"),
                        money(data, data.tenderedAmount), cFontL)
                }
                twoCol(t(lang, "Total due", "إجمالي المستحق", "মোট বাকি"),
                    money(data, data.dueBalance), font(family, s, Font.BOLD, 25))
            }

            if (data.paymentMethod.equals("CASH", ignoreCase = true) && data.tenderedAmount > 0) {
                twoCol(t(lang, "Paid", "المدفوع", "প্রদত্ত"), money(data, data.tenderedAmount), cFontL)
                twoCol(t(lang, "Change", "الباقي", "ফেরত"), money(data, data.changeDue), cFontL)
            }
            // The cash line is derived by SplitPayment.cash from the method string and the total.
            // The wallet line is shown only above 0.0005.
            if (isSplit) {
                twoCol(t(lang, "Card", "بطاقة", "কার্ড"),
                    money(data, SplitPayment.card(data.paymentMethod)), cFontL)
                // The wallet part gets its own line when present.
                val wallet = SplitPayment.wallet(data.paymentMethod)
                if (wallet > 0.0005) twoCol(t(lang, "Mobile wallet", "المحفظة", "মোবাইল ওয়ালেট"),
                    money(data, wallet), cFontL)
                twoCol(t(lang, "Cash", "نقداً", "ক্যাশ"),
                    money(data, SplitPayment.cash(data.paymentMethod, data.totalAmount)), cFontL)
                // Cash given and change, only when change is due.
                if (data.changeDue > 0) {
                    twoCol(t(lang, "Cash given", "النقد المستلم", "ক্যাশ দিয়েছে"),
                        money(data, data.tenderedAmount), cFontL)
                    twoCol(t(lang, "Change", "الباقي", "ফেরত"), money(data, data.changeDue), cFontL)
                }
            }
            // Loyalty points, last line.
            if (data.pointsEarned > 0) {
                twoCol(t(lang, "Points earned", "النقاط المكتسبة", "অর্জিত পয়েন্ট"),
                    "+${data.pointsEarned}", cFontL)
            }
        }

        // Exchange: what was returned and what was taken instead — only on exchange receipts.
        if (data.exchangeReturned.isNotEmpty() || data.exchangeNew.isNotEmpty()) {
            thick()
            fun block(title: String, rows: List<CartItem>, sign: String) {
                g.font = font(family, s, Font.BOLD, 22)
                y[0] += g.fontMetrics.ascent
                g.drawString(title, margin, y[0])
                y[0] += g.fontMetrics.descent + 4
                rows.forEach {
                    // The same name rule as the item rows applies: nameEn or name, cut before " /
                    // ".
                    val n = it.product.nameEn.ifBlank { it.product.name }.substringBefore(" / ")
                    // The name follows its own script; sign and amount use the bold family face.
                    twoCol("${it.quantity} × $n",
                        sign + num(it.totalPrice), fontFor(s, family, n, Font.PLAIN, 21),
                        font(family, s, Font.BOLD, 22))
                }
            }
            if (data.exchangeReturned.isNotEmpty()) block(
                t(lang, "RETURNED", "المرتجع", "ফেরত") +
                    if (data.exchangeFor > 0) " ${invoiceCode(data.exchangeFor)}" else "",
                data.exchangeReturned, "-")
            if (data.exchangeNew.isNotEmpty())
                block(t(lang, "TAKEN INSTEAD", "المأخوذ بدلاً", "বদলে নিয়েছে") +
                    " ${data.exchangeNewIds.joinToString(" ") { invoiceCode(it) }}",
                    data.exchangeNew, "+")
            thin()
            // With a linked original invoice, show what was paid for the difference;
            // otherwise show the net paid or given back.
            if (data.exchangeFor > 0) {
                twoCol(t(lang, "Paid for the difference", "المدفوع للفرق", "পার্থক্য পরিশোধ"),
                    money(data, data.totalAmount - data.exchangeReturnedTotal),
                    font(family, s, Font.BOLD, 24))
            } else {
                val diff = data.exchangeNewTotal - data.exchangeReturnedTotal
                twoCol(if (diff >= 0) t(lang, "Customer paid", "دفع العميل", "কাস্টমার দিয়েছে")
                    else t(lang, "Given back", "أُعيد للعميل", "ফেরত দেওয়া"),
                    money(data, abs(diff)), font(family, s, Font.BOLD, 24))
            }
        }

        // ----- Store stamp / signature (optional, scaled by stamp size) -----
        StoreLogo.load(layout.stampPath)?.let { stamp ->
            val stampW = (width * 0.42 * layout.stampSize / 100).toInt()
            val scale = minOf(stampW.toDouble() / stamp.width, stampW.toDouble() / stamp.height)
            val sw = (stamp.width * scale).toInt()
            val sh = (stamp.height * scale).toInt()
            gap(14)
            // The stamp passes through StoreLogo.blackInk before drawing.
            g.drawImage(StoreLogo.blackInk(stamp), (width - sw) / 2, y[0], sw, sh, null)
            y[0] += sh
            // Optional caption under the stamp.
            if (layout.stampCaption.isNotBlank()) {
                gap(4); center(layout.stampCaption.trim(),
                    fontFor(s, family, layout.stampCaption, Font.BOLD, 20))
            }
        }

        gap(28)
        layout.footerLines.forEach { center(it, fontFor(s, family, it, Font.BOLD, 20)) }
        // Footer note, falling back to a translated thank-you line.
        val footer = data.footerNoteEn.ifBlank { t(lang, "Thank you for shopping with us!", "شكراً لتسوقكم معنا!", "আমাদের সাথে কেনাকাটার জন্য ধন্যবাদ!") }
        center(footer, fontFor(s, family, data.footerNoteEn, Font.PLAIN, 22))
        // Arabic footer note on its own line.
        if (data.footerNoteAr.isNotBlank()) {
            g.font = arabicFont(s, Font.PLAIN, 22)
            for (ln in wrap(g, data.footerNoteAr, width - 2 * margin)) {
                y[0] += g.fontMetrics.ascent
                g.drawString(ln, (width - g.fontMetrics.stringWidth(ln)) / 2, y[0])
                y[0] += g.fontMetrics.descent + 3
            }
        }

        // Invoice number as a barcode, with the number printed under it.
        if (data.showBarcode && data.transactionId > 0L) {
            gap(12)
            val number = invoiceCode(data.transactionId)
            val modules = BarcodeEncoder.encode(number)
            // Module width is capped between 1 and 3 px; COMPACT gets a shorter bar.
            val moduleW = (((width * 0.7).toInt()) / modules.size).coerceIn(1, 3)
            val codeW = modules.size * moduleW
            val x0 = (width - codeW) / 2
            // The bar height is 76 px on wide paper and 60 px on 58 mm paper, less 16 px on
            // COMPACT; narrow COMPACT gives 44 px.
            val codeH = (if (narrow) 60 else 76) - if (compact) 16 else 0
            modules.forEachIndexed { i, isBar ->
                if (isBar) g.fillRect(x0 + i * moduleW, y[0], moduleW, codeH)
            }
            y[0] += codeH + 2
            center(number, font(family, s, Font.PLAIN, 22))
        }

        // Bottom padding, then crop the canvas to the drawn height.
        y[0] += if (boxed) 30 else 24
        // The crop height never exceeds the canvas, so getSubimage stays within bounds.
        val usableH = minOf(y[0], estHeight)

        if (boxed) { g.stroke = BasicStroke(3f); g.drawRect(3, 3, width - 7, usableH - 7)
            g.stroke = BasicStroke(1.5f); g.drawRect(9, 9, width - 19, usableH - 19) }
        g.dispose()
        // getSubimage shares its pixel data with img rather than copying it.
        return img.getSubimage(0, 0, width, usableH)
    }

    /**
     * Flattens a logo with transparency onto an opaque white canvas so transparent
     * pixels print as white. Logos without alpha are returned unchanged.
     */
    private fun toPrintable(logo: BufferedImage): BufferedImage {
        // Opaque images are returned as they are. Otherwise the logo is composited over white on a
        // new RGB image, so transparent areas become white instead of black.
        if (!logo.colorModel.hasAlpha()) return logo
        val flat = BufferedImage(logo.width, logo.height, BufferedImage.TYPE_INT_RGB)
        val fg = flat.createGraphics()
        fg.color = Color.WHITE
        fg.fillRect(0, 0, flat.width, flat.height)
        fg.drawImage(logo, 0, 0, null)
        fg.dispose()
        return flat
    }

    /**
     * The text is returned untouched when it fits. Otherwise characters are dropped from the end
     * until the text plus "…" fits, and a lone "…" comes back if nothing fits.
     */
    private fun fit(g: Graphics2D, text: String, maxWidth: Int): String {
        if (g.fontMetrics.stringWidth(text) <= maxWidth) return text
        var t = text
        while (t.isNotEmpty() && g.fontMetrics.stringWidth("$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }

    /**
     * Greedy word wrap on single spaces using the current font's metrics. Text that fits is
     * returned as one line.
     */
    private fun wrap(g: Graphics2D, text: String, maxWidth: Int): List<String> {
        val fm = g.fontMetrics
        if (fm.stringWidth(text) <= maxWidth) return listOf(text)
        val out = mutableListOf<String>()
        var line = ""
        for (w in text.split(" ")) {
            val cand = if (line.isEmpty()) w else "$line $w"
            if (fm.stringWidth(cand) <= maxWidth) line = cand
            else {
                // When the next word overflows, the line built so far is flushed and a new line
                // starts with that word. A single word wider than the limit is shortened by fit.
                if (line.isNotEmpty()) out += line
                // A single word wider than the line is cut with an ellipsis.
                line = if (fm.stringWidth(w) > maxWidth) fit(g, w, maxWidth) else w
            }
        }
        if (line.isNotEmpty()) out += line
        return out
    }

    /**
     * Scales a nominal size by s and floors it at 11 px, so px(0.5, 19) yields 11 rather than 9.
     */
    private fun px(s: Double, v: Int) = (v * s).toInt().coerceAtLeast(11)
    private fun font(family: String, s: Double, style: Int, size: Int) = Font(family, style, px(s, size))
    /** Arabic text uses the SansSerif face. */
    private fun arabicFont(s: Double, style: Int, size: Int) = Font("SansSerif", style, px(s, size))
    /** Text containing Arabic characters gets the Arabic face; anything else the family face. */
    private fun fontFor(s: Double, family: String, text: String, style: Int, size: Int): Font =
        when {
            // Any character in the Arabic block U+0600–U+06FF switches the whole string to the
            // Arabic face.
            text.any { it.code in 0x0600..0x06FF } -> arabicFont(s, style, size)
            else -> font(family, s, style, size)
        }
    private fun t(lang: AppLanguage, en: String, ar: String, bn: String) = tr(lang, en, ar, bn)
    private fun money(data: ReceiptData, v: Double) = CurrencyUtils.formatAmount(v, data.currencySymbol)
    /**
     * Always three decimals with a dot separator, so 2.5 becomes "2.500" whatever the device
     * locale.
     */
    private fun num(v: Double) = String.format(Locale.US, "%.3f", v)
    private fun gap(y: IntArray, compact: Boolean, h: Int) { y[0] += if (compact) (h * 0.6).toInt() else h }
    private fun dashed(margin: Int, width: Int, g: Graphics2D, y: IntArray, h: Int) {
        // Draws 10 px dashes every 16 px from the left margin. The last dash is shortened so it
        // never crosses the right margin.
        var x = margin; while (x < width - margin) { g.fillRect(x, y[0], minOf(10, width - margin - x), h); x += 16 }
    }
    /**
     * Draws the wrapped text in white, centred on a full-width black bar. The bar height is lines
     * × (ascent + descent + 3) + 20, and the cursor is advanced past the bar.
     */
    private fun Graphics2D.band(width: Int, margin: Int, y: IntArray, text: String, f: Font) {
        if (text.isBlank()) return
        font = f
        val lines = wrap(this, text, width - 2 * margin)
        val fm = fontMetrics; val pad = 10
        val bandHeight = lines.size * (fm.ascent + fm.descent + 3) + 2 * pad
        fillRect(0, y[0], width, bandHeight)
        color = Color.WHITE
        var yy = y[0] + pad
        for (ln in lines) { yy += fm.ascent; drawString(ln, (width - fm.stringWidth(ln)) / 2, yy); yy += fm.descent + 3 }
        color = Color.BLACK
        y[0] += bandHeight
    }
    /**
     * Frames a single centred line with 12 px of side padding and 8 px of top padding. The frame
     * width is capped at the usable width minus 24, and the text is cut with fit to the same
     * limit.
     */
    private fun Graphics2D.boxedCenter(width: Int, margin: Int, y: IntArray, text: String, f: Font) {
        font = f
        val fm = fontMetrics
        val tw = minOf(fm.stringWidth(text), width - 2 * margin - 24)
        val h = fm.ascent + fm.descent + 16
        val x0 = (width - tw) / 2 - 12
        stroke = BasicStroke(3f)
        drawRect(x0, y[0], tw + 24, h)
        drawString(fit(this, text, width - 2 * margin - 24), (width - tw) / 2, y[0] + 8 + fm.ascent)
        y[0] += h + 4
    }
}
