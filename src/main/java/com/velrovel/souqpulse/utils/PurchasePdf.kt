package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A printable purchase / goods-received document made of portrait page images.
 *
 * Branded header with store details, a supplier + details grid, the itemised
 * table, a totals panel and the signature lines. The header repeats on every page.
 */
object PurchasePdf {

    /**
     * The page is a fixed 1240 by 1754 pixel canvas, and every coordinate below is in these
     * pixels; export passes the same size to PdfUtils.writeImagePdf.
     */
    private const val PAGE_W = 1240
    private const val PAGE_H = 1754

    private const val M = 70
    private const val ROW_H = 44
    private const val TABLE_TOP_FIRST = 640
    private const val TABLE_TOP_NEXT = 300
    /**
     * This is the lowest y that table rows and the totals block may reach. It sits 30 pixels above
     * the footer rule drawn at PAGE_H - 80.
     */
    private const val BOTTOM = PAGE_H - 110
    /**
     * This is the vertical space kept below the last row for the totals panel, payment lines and
     * signature lines. The signature caption ends about 360 pixels below the last row, so it fits
     * inside this space.
     */
    private const val SUMMARY_H = 380

    private val ink = Color(15, 23, 42)
    private val muted = Color(100, 116, 139)
    private val line = Color(226, 232, 240)
    private val accent = Color(79, 70, 229)
    private val banner = Color(30, 41, 59)

    /**
     * Prefers ~/Documents and falls back to the home folder. The folder is created on every call,
     * and the result of mkdirs is not checked.
     */
    fun defaultFolder(): File {
        val docs = File(System.getProperty("user.home"), "Documents")
        val base = if (docs.isDirectory) docs else File(System.getProperty("user.home"))
        return File(base, "GPOS Purchases").also { it.mkdirs() }
    }

    /** Barcode payload for a purchase: "PUR" followed by the zero-padded id. */
    fun barcodeValue(p: Purchase): String = "PUR%05d".format(Locale.US, p.id)

    /**
     * Each run of characters outside ASCII letters and digits and the Arabic and Bengali blocks
     * becomes a single underscore. Edge underscores are trimmed and the result is capped at 40
     * characters. For example, "Al Noor & Sons" becomes "Al_Noor_Sons", and a name made only of
     * symbols becomes "Supplier".
     */
    private fun safeCompany(company: String): String {
        val s = company.replace(Regex("[^A-Za-z0-9\\u0600-\\u06FF\\u0980-\\u09FF]+"), "_").trim('_')
        return s.take(40).ifBlank { "Supplier" }
    }

    /** A time-stamped payment record file name for [company]. */
    fun paymentFileName(company: String): String {
        // The second-resolution stamp makes names unique unless two records for the same company
        // are made within one second.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        return "Payment_${safeCompany(company)}_$stamp.pdf"
    }

    /** Most-recent payment record for a supplier, or null if none yet. */
    fun lastPaymentPdf(company: String): File? {
        // The search uses the same sanitised prefix that paymentFileName writes. The newest file
        // is chosen by modification time, not by the stamp in the name. If the folder can't be
        // listed, listFiles returns null and the result is null.
        val key = "Payment_${safeCompany(company)}_"
        return defaultFolder().listFiles { f ->
            f.isFile && f.extension.equals("pdf", ignoreCase = true) && f.name.startsWith(key)
        }?.maxByOrNull { it.lastModified() }
    }

    fun fileName(p: Purchase): String {
        // This applies the same sanitising rule as safeCompany, inline. Id 7 with the supplier "Al
        // Noor" gives "Purchase_00007_Al_Noor.pdf".
        val safe = p.supplierCompany.replace(Regex("[^A-Za-z0-9\\u0600-\\u06FF\\u0980-\\u09FF]+"), "_")
        val name = safe.trim('_').take(40).ifBlank { "Supplier" }
        return "Purchase_%05d_%s.pdf".format(Locale.US, p.id, name)
    }

    fun export(p: Purchase, settings: PosSettings, target: File): Boolean {
        return try {
            // Each page is rendered and JPEG-encoded in order. start carries the running row
            // count, so row numbers and zebra striping continue across pages.
            val pages = paginate(p.items)
            val jpegs = ArrayList<ByteArray>()
            var start = 0
            for ((pageIndex, rows) in pages.withIndex()) {
                jpegs.add(PdfUtils.encodeJpeg(renderPage(p, settings, rows, pageIndex, pages.size, start)))
                start += rows.size
            }
            PdfUtils.writeImagePdf(jpegs, target, PAGE_W, PAGE_H)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun paginate(items: List<PurchaseLine>): List<List<PurchaseLine>> {
        // These capacities match the layouts: 640 + 50 + 21 × 44 = 1614 and 300 + 50 + 29 × 44 =
        // 1626, both under BOTTOM (1644).
        val firstCap = 21
        val nextCap = 29
        val pages = ArrayList<List<PurchaseLine>>()
        var remaining = items
        var cap = firstCap
        // The do-while always yields at least one page, so an empty purchase still prints a single
        // page with the header, the table heading and the totals.
        do {
            pages.add(remaining.take(cap))
            remaining = remaining.drop(cap)
            cap = nextCap
        } while (remaining.isNotEmpty())
        // The totals panel needs its own page when it doesn't fit below the last rows.
        val firstTop = if (pages.size == 1) TABLE_TOP_FIRST else TABLE_TOP_NEXT
        // The 50 is the table heading height. Example: one page of 5 rows gives 640 + 50 + 220 +
        // 380 = 1290 ≤ 1644, so the totals fit. A full first page of 21 rows gives 1994, so an
        // empty page is added to hold them.
        val summaryEnd = firstTop + 50 + pages.last().size * ROW_H + SUMMARY_H
        // The added page has no rows, so it renders only the table heading, followed by the totals
        // and signatures.
        if (summaryEnd > BOTTOM) pages.add(emptyList())
        return pages
    }

    private fun renderPage(
        p: Purchase,
        s: PosSettings,
        rows: List<PurchaseLine>,
        pageIndex: Int,
        pageCount: Int,
        startIndex: Int
    ): BufferedImage {
        // TYPE_INT_RGB has no alpha channel, so the white fill gives every page an opaque
        // background.
        val img = BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.fillRect(0, 0, PAGE_W, PAGE_H)

        // --- Header (repeats on every page) ---
        g.color = banner
        g.fillRect(0, 0, PAGE_W, 150)
        g.color = Color.WHITE
        text(g, s.storeNameEn, M, 70, Font.BOLD, 36)
        if (s.storeNameAr.isNotBlank()) textRight(g, s.storeNameAr, PAGE_W - M, 70, Font.BOLD, 34)
        // Blank or null parts are dropped before joining, so no empty separators appear.
        val shopLine = listOf(
            s.branchLocation,
            s.storePhoneNumber.takeIf { it.isNotBlank() }?.let { "TEL: $it" },
            s.storeVatin.takeIf { it.isNotBlank() }?.let { "VATIN: $it" },
            s.storeCrNumber.takeIf { it.isNotBlank() }?.let { "CR: $it" }
        ).filter { !it.isNullOrBlank() }.joinToString("  |  ")
        g.color = Color(203, 213, 225)
        text(g, shopLine, M, 115, Font.PLAIN, 20)

        g.color = ink
        text(g, "PURCHASE / GOODS RECEIVED", M, 220, Font.BOLD, 32)
        g.color = accent
        textRight(g, "PUR #%05d".format(Locale.US, p.id), PAGE_W - M, 220, Font.BOLD, 32)
        g.color = muted
        text(g, "Date: ${p.timestamp}", M, 258, Font.PLAIN, 20)
        textRight(g, "Page ${pageIndex + 1} of $pageCount", PAGE_W - M, 258, Font.PLAIN, 20)

        // Only the first page has the supplier and details boxes. The table start returned here
        // must match the values paginate uses to size pages.
        var y = if (pageIndex == 0) {
            val top = 300
            val boxH = 280
            val gap = 30
            // (1240 − 140 − 30) / 2 gives two 535-pixel boxes with a 30-pixel gap between them.
            val boxW = (PAGE_W - 2 * M - gap) / 2
            drawInfoBox(
                g, M, top, boxW, boxH, "SUPPLIER",
                listOf(
                    "Company" to p.supplierCompany,
                    "Seller" to p.sellerName,
                    "Phone" to p.sellerPhone
                )
            )
            drawInfoBox(
                g, M + boxW + gap, top, boxW, boxH, "DETAILS",
                listOf(
                    "Supplier bill #" to p.supplierInvoiceNo,
                    "Received by" to p.receivedBy,
                    "Items" to "${p.items.size} lines / ${p.totalQuantity} pcs"
                )
            )
            TABLE_TOP_FIRST
        } else {
            TABLE_TOP_NEXT
        }

        // --- Items table ---
        val right = PAGE_W - M
        // Names ending in R are right edges for right-aligned numbers. The others are left edges.
        val cNo = M + 12
        val cName = M + 290
        val cQtyR = M + 790
        val cCostR = M + 960
        val cTotalR = right - 12
        val cBarcode = M + 70
        g.color = Color(241, 245, 249)
        g.fillRoundRect(M, y, PAGE_W - 2 * M, 50, 14, 14)
        g.color = Color(51, 65, 85)
        text(g, "#", cNo, y + 33, Font.BOLD, 19)
        text(g, "Barcode", cBarcode, y + 33, Font.BOLD, 19)
        text(g, "Item", cName, y + 33, Font.BOLD, 19)
        textRight(g, "Qty", cQtyR, y + 33, Font.BOLD, 19)
        textRight(g, "Unit cost", cCostR, y + 33, Font.BOLD, 19)
        textRight(g, "Total (${s.currencySymbol})", cTotalR, y + 33, Font.BOLD, 19)
        y += 50

        rows.forEachIndexed { i, l ->
            if ((startIndex + i) % 2 == 1) {
                g.color = Color(248, 250, 252)
                g.fillRect(M, y, PAGE_W - 2 * M, ROW_H)
            }
            g.color = muted
            text(g, (startIndex + i + 1).toString(), cNo, y + ROW_H - 15, Font.PLAIN, 18)
            // The barcode is truncated to 204 pixels so it stops before the Item column.
            text(g, fit(g, l.barcode, cName - cBarcode - 16, Font.PLAIN, 18), cBarcode, y + ROW_H - 15, Font.PLAIN, 18)
            g.color = ink
            // Names get 410 pixels, which leaves 90 pixels of clearance before the Qty right edge.
            text(g, fit(g, l.name, cQtyR - 90 - cName, Font.PLAIN, 19), cName, y + ROW_H - 15, Font.PLAIN, 19)
            textRight(g, l.quantity.toString(), cQtyR, y + ROW_H - 15, Font.BOLD, 19)
            textRight(g, money(l.unitCost), cCostR, y + ROW_H - 15, Font.PLAIN, 19)
            textRight(g, money(l.lineTotal), cTotalR, y + ROW_H - 15, Font.BOLD, 19)
            y += ROW_H
            g.color = line
            g.drawLine(M, y, right, y)
        }

        // --- Totals (only on the last page) ---
        if (pageIndex == pageCount - 1) {
            y += 30
            val boxW = 460
            val bx = right - boxW
            g.color = Color(238, 242, 255)
            // The tinted box covers only the quantity and total lines. The payment and owed lines
            // are drawn below it at +155 and +190.
            g.fillRoundRect(bx, y, boxW, 120, 18, 18)
            g.color = muted
            text(g, "Total quantity", bx + 24, y + 42, Font.PLAIN, 20)
            g.color = ink
            textRight(g, p.totalQuantity.toString(), right - 24, y + 42, Font.BOLD, 20)
            g.color = accent
            text(g, "TOTAL COST", bx + 24, y + 92, Font.BOLD, 24)
            textRight(g, CurrencyUtils.formatAmount(p.totalCost, s.currencySymbol), right - 24, y + 92, Font.BOLD, 28)

            g.color = muted
            // Any paidFrom value other than the three codes listed is labelled as bank / owner.
            val src = when (p.paidFrom) {
                "CASH" -> " (cash)"
                "CARD" -> " (card)"
                "WALLET" -> " (mobile wallet)"
                else -> " (bank / owner)"
            }
            text(g, "Paid$src", bx + 24, y + 155, Font.PLAIN, 20)
            g.color = Color(21, 128, 61)
            // The paid amount shown is capped at the total cost, so an overpayment never prints as
            // more than the bill.
            textRight(g, CurrencyUtils.formatAmount(p.paidNow.coerceAtMost(p.totalCost), s.currencySymbol), right - 24, y + 155, Font.BOLD, 20)
            g.color = muted
            text(g, "Still owed to supplier", bx + 24, y + 190, Font.PLAIN, 20)
            // The owed amount changes colour only when it exceeds half of the smallest
            // three-decimal unit. This keeps rounding residue from being highlighted.
            g.color = if (p.unpaid > 0.0005) Color(180, 83, 9) else ink
            textRight(g, CurrencyUtils.formatAmount(p.unpaid, s.currencySymbol), right - 24, y + 190, Font.BOLD, 20)

            if (p.note.isNotBlank()) {
                g.color = muted
                text(g, "Note:", M, y + 42, Font.BOLD, 19)
                g.color = ink
                // The note begins 70 pixels in, after the label, and is truncated to end 90 pixels
                // short of the totals box.
                text(g, fit(g, p.note, bx - 70 - 90, Font.PLAIN, 19), M + 70, y + 42, Font.PLAIN, 19)
            }

            // Signature lines.
            val sy = y + 300
            g.color = Color(148, 163, 184)
            g.stroke = BasicStroke(1.5f)
            g.drawLine(M, sy, M + 380, sy)
            g.drawLine(right - 380, sy, right, sy)
            g.color = muted
            text(g, "Received by", M, sy + 30, Font.PLAIN, 18)
            text(g, "Supplier / Seller signature", right - 380, sy + 30, Font.PLAIN, 18)
        }

        g.color = line
        g.drawLine(M, PAGE_H - 80, right, PAGE_H - 80)
        g.color = muted
        text(g, "Generated by GPOS  •  ${CurrencyUtils.nowTimestamp()}", M, PAGE_H - 48, Font.PLAIN, 16)

        // Document barcode at the footer.
        PdfUtils.drawDocBarcode(g, barcodeValue(p), right, PAGE_H - 72, 36, 2, 14)

        g.dispose()
        return img
    }

    private fun drawInfoBox(
        g: Graphics2D,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        title: String,
        rows: List<Pair<String, String>>
    ) {
        g.color = Color(248, 250, 252)
        g.fillRoundRect(x, y, w, h, 22, 22)
        g.color = line
        g.stroke = BasicStroke(1.5f)
        g.drawRoundRect(x, y, w, h, 22, 22)
        g.color = accent
        text(g, title, x + 26, y + 44, Font.BOLD, 20)
        // Rows start 100 pixels below the box top and step by 62. Three rows end at y + 224,
        // inside the 280-pixel boxes.
        var ry = y + 100
        rows.forEach { (label, value) ->
            g.color = muted
            text(g, label, x + 26, ry, Font.PLAIN, 18)
            g.color = ink
            // Missing values are shown as a dash so no label is left without a value.
            val shown = value.ifBlank { "—" }
            // Values start at x + 190 and are limited to w − 220, which keeps them 30 pixels
            // inside the right border.
            text(g, fit(g, shown, w - 220, Font.BOLD, 21), x + 190, ry, Font.BOLD, 21)
            ry += 62
        }
    }

    /**
     * Rounding is applied before formatting, so the three decimals shown match
     * CurrencyUtils.round3.
     */
    private fun money(v: Double): String = String.format(Locale.US, "%.3f", CurrencyUtils.round3(v))

    private fun fontFor(text: String, style: Int, size: Int): Font {
        val base = Font("SansSerif", style, size)
        // canDisplayUpTo returns −1 only when the font can render every character, for example
        // Arabic or Bengali text.
        if (base.canDisplayUpTo(text) == -1) return base
        for (name in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(name, style, size)
            // Java substitutes a default font for names that are not installed. The family check
            // rejects that substitute, so a fallback is used only when it is really present.
            if (f.family == name && f.canDisplayUpTo(text) == -1) return f
        }
        // If no candidate covers the text, the base font is used even though some glyphs may not
        // render.
        return base
    }

    private fun text(g: Graphics2D, t: String, x: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(t, style, size)
        OmrGlyph.draw(g, t, x, y)
    }

    private fun textRight(g: Graphics2D, t: String, rightX: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(t, style, size)
        // The text is right-aligned by starting it one rendered width to the left of rightX.
        val w = OmrGlyph.width(g, t)
        OmrGlyph.draw(g, t, rightX - w, y)
    }

    private fun fit(g: Graphics2D, t: String, maxWidth: Int, style: Int, size: Int): String {
        g.font = fontFor(t, style, size)
        val fm = g.fontMetrics
        if (fm.stringWidth(t) <= maxWidth) return t
        var s = t
        // Characters are removed one at a time until the text plus the ellipsis fits. If nothing
        // fits, only "…" is returned.
        while (s.isNotEmpty() && fm.stringWidth("$s…") > maxWidth) s = s.dropLast(1)
        return "$s…"
    }
}
