/*
 * Turns a quotation into a multi-page A4 PDF by drawing each page as an image with Java2D,
 * encoding it as JPEG and writing the images into a PDF. export drives the flow: paginate decides
 * which lines go on each page, then renderPage draws the header, the customer boxes on the first
 * page, the item table, the summary on the last page, and a footer on every page. All text goes
 * through text, rightText, fit and wrap, which pick a font that can show the string before
 * measuring it, so widths match what is drawn. paginate's space check uses the layout constants
 * below, so it must stay in step with the positions hard-coded in renderPage.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Quotation
import com.velrovel.souqpulse.domain.model.QuotationLine
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A4 PDF for a quotation.
 *
 * It shows what a customer is being quoted, when the prices expire, and the grand total
 * (VAT shown when present), labelled as a price offer rather than a tax invoice.
 */
object QuotationPdf {

    /**
     * Pixel size of every page, which is A4 proportions at about 150 pixels per inch; the same
     * values go to the PDF writer.
     */
    private const val PAGE_W = 1240
    private const val PAGE_H = 1754
    private const val M = 70      // margin
    private const val ROW_H = 46

    // Page 1 starts its table lower, below the customer boxes.
    private const val TABLE_TOP_FIRST = 560
    /**
     * On later pages renderPage starts the table here. TABLE_TOP_FIRST must equal the first page's
     * boxY + boxH + 40 (320 + 200 + 40 = 560).
     */
    private const val TABLE_TOP_NEXT = 300
    /**
     * BOTTOM and SUMMARY_H are read only by paginate, to decide whether the summary fits below the
     * last page's rows.
     */
    private const val BOTTOM = 1644          // lowest y the page content may reach
    private const val SUMMARY_H = 330        // summary block that must fit on the final page

    private val ink = Color(15, 23, 42)
    private val muted = Color(100, 116, 139)
    private val line = Color(226, 232, 240)
    private val accent = Color(79, 70, 229)       // indigo
    private val banner = Color(30, 27, 75)

    /**
     * Uses Documents if it exists, otherwise the home folder. The mkdirs result is ignored, so the
     * folder is returned even if it could not be created.
     */
    fun defaultFolder(): File {
        val docs = File(System.getProperty("user.home"), "Documents")
        val base = if (docs.isDirectory) docs else File(System.getProperty("user.home"))
        return File(base, "GPOS Quotations").apply { mkdirs() }
    }

    fun fileName(q: Quotation): String {
        // Each run of characters outside ASCII letters and digits and the Arabic and Bengali
        // blocks becomes one underscore, then edges are trimmed and the result is capped at 40
        // chars, e.g. "Al Noor Co." gives "Al_Noor_Co". A name that ends up blank adds no suffix.
        val who = q.customerName.replace(Regex("[^A-Za-z0-9\u0600-\u06FF\u0980-\u09FF]+"), "_")
            .trim('_').take(40)
        return buildString {
            append("Quotation_")
            append(q.number)
            if (who.isNotBlank()) append("_").append(who)
            append(".pdf")
        }
    }

    /**
     * The default target is built at call time, which also creates the default folder. Any failure
     * while rendering or writing prints the stack trace and returns null instead of throwing.
     */
    fun export(q: Quotation, settings: PosSettings, target: File = File(defaultFolder(), fileName(q))): File? {
        return try {
            val pages = paginate(q.items)
            val images = pages.mapIndexed { index, rows ->
                val startIndex = pages.take(index).sumOf { it.size }
                PdfUtils.encodeJpeg(
                    renderPage(q, settings, rows, index, pages.size, startIndex),
                    0.92f
                )
            }
            PdfUtils.writeImagePdf(images, target, PAGE_W, PAGE_H)
            target
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // ==================== PAGINATION ====================

    private fun paginate(items: List<QuotationLine>): List<List<QuotationLine>> {
        // Page 1 holds fewer rows because the customer boxes take space: 560 + 50 + 22×46 = 1622
        // and 300 + 50 + 28×46 = 1638, both within BOTTOM (1644).
        val firstCap = 22
        val midCap = 28
        val pages = mutableListOf<List<QuotationLine>>()
        var remaining = items
        var cap = firstCap
        // do-while makes at least one page, so a quotation with no items still renders. With 50
        // items the pages hold 22 and 28 rows.
        do {
            pages += remaining.take(cap)
            remaining = remaining.drop(cap)
            cap = midCap
        } while (remaining.isNotEmpty())

        // The summary draws on the final page below that page's rows; start an empty
        // final page whenever it no longer fits.
        val table = if (pages.size == 1) TABLE_TOP_FIRST else TABLE_TOP_NEXT
        // 50 is the table header height. On a single page 15 rows fit (560+50+690+330 = 1630), but
        // 16 do not (1676), so an extra page with no rows is added. That page still draws the
        // table header before the summary.
        if (table + 50 + pages.last().size * ROW_H + SUMMARY_H > BOTTOM) {
            pages.add(emptyList())
        }
        return pages
    }

    // ==================== RENDER ====================

    internal fun renderPage(
        q: Quotation, s: PosSettings, rows: List<QuotationLine>,
        pageIndex: Int, pageCount: Int, startIndex: Int
    ): BufferedImage {
        // An opaque RGB image, so the page is filled white first.
        val img = BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)

        g.color = Color.WHITE
        g.fillRect(0, 0, PAGE_W, PAGE_H)

        val right = PAGE_W - M
        val cur = s.currencySymbol

        // ---------- Header banner ----------
        g.color = banner
        g.fillRect(0, 0, PAGE_W, 170)

        var nameX = M
        // The logo is scaled to fit a 110-pixel square, keeping its aspect ratio, and centred on a
        // white rounded tile. A 220×110 logo becomes 110×55 and sits 27 pixels down. The store
        // name then moves right to clear the tile.
        StoreLogo.load(s.storeLogoPath)?.let { logo ->
            val box = 110
            val scale = minOf(box.toDouble() / logo.width, box.toDouble() / logo.height)
            val w = (logo.width * scale).toInt()
            val h = (logo.height * scale).toInt()
            g.color = Color.WHITE
            g.fillRoundRect(M, 30, box + 16, box + 16, 24, 24)
            g.drawImage(logo, M + 8 + (box - w) / 2, 38 + (box - h) / 2, w, h, null)
            nameX = M + box + 40
        }

        g.color = Color.WHITE
        text(g, s.storeNameEn, nameX, 82, Font.BOLD, 36)
        if (s.storeNameAr.isNotBlank()) {
            rightText(g, s.storeNameAr, right, 82, Font.BOLD, 34)
        }
        // Missing parts are dropped by the filter, so no empty separators are left between the
        // ones that remain.
        val shopLine = listOf(
            s.branchLocation,
            s.storePhoneNumber.takeIf { it.isNotBlank() }?.let { "TEL: $it" },
            s.storeVatin.takeIf { it.isNotBlank() }?.let { "VATIN: $it" },
            s.storeCrNumber.takeIf { it.isNotBlank() }?.let { "CR: $it" }
        ).filter { !it.isNullOrBlank() }.joinToString("  |  ")
        g.color = Color(199, 210, 254)
        // Truncated to the width between the name's x and the right margin, so it never runs off
        // the page.
        text(g, fit(g, shopLine, right - nameX, Font.PLAIN, 20), nameX, 128, Font.PLAIN, 20)

        // ---------- Title + quote meta ----------
        g.color = ink
        text(g, "QUOTATION", M, 245, Font.BOLD, 40)
        g.color = muted
        text(g, "عرض سعر", 360, 245, Font.BOLD, 30)

        val metaY = 285
        g.color = accent
        rightText(g, q.number, right, 245, Font.BOLD, 34)
        g.color = muted
        // Shows only the first 16 characters of the stored timestamp string.
        text(g, "Date: ${q.timestamp.take(16)}", M, metaY, Font.PLAIN, 20)
        val pg = "Page ${pageIndex + 1} of $pageCount"
        rightText(g, pg, right, metaY, Font.PLAIN, 20)

        // ---------- Customer & validity (page 1 only) ----------
        val tableTop: Int
        // Only the first page shows the customer and validity boxes. Their bottom plus 40 sets
        // where the table starts.
        if (pageIndex == 0) {
            val boxW = (right - M - 30) / 2
            val boxY = 320
            val boxH = 200
            infoBox(g, M, boxY, boxW, boxH, "QUOTATION FOR",
                listOf("Name" to q.customerName, "Phone" to q.customerPhone))
            infoBox(g, M + boxW + 30, boxY, boxW, boxH, "DETAILS",
                listOf("Valid until" to prettyDate(q.validUntil), "Prepared by" to q.createdBy))
            tableTop = boxY + boxH + 40
        } else {
            tableTop = TABLE_TOP_NEXT
        }

        // ---------- Items ----------
        val cNo = M + 14
        // Barcode, name and # are left-aligned at these x values. Qty, unit price and total are
        // right-aligned at theirs.
        val cBarcode = cNo + 56
        val cName = cBarcode + 210
        val cQtyR = 870
        val cPriceR = cQtyR + 160
        val cTotalR = right - 14

        g.color = accent
        g.fillRoundRect(M, tableTop, right - M, 50, 14, 14)
        g.color = Color.WHITE
        text(g, "#", cNo, tableTop + 33, Font.BOLD, 19)
        text(g, "Barcode", cBarcode, tableTop + 33, Font.BOLD, 19)
        text(g, "Item", cName, tableTop + 33, Font.BOLD, 19)
        rightText(g, "Qty", cQtyR, tableTop + 33, Font.BOLD, 19)
        rightText(g, "Unit price", cPriceR, tableTop + 33, Font.BOLD, 19)
        rightText(g, "Total ($cur)", cTotalR, tableTop + 33, Font.BOLD, 19)

        var y = tableTop + 50
        rows.forEachIndexed { i, it ->
            if ((startIndex + i) % 2 == 1) {
                g.color = Color(248, 250, 252)
                g.fillRect(M, y, right - M, ROW_H)
            }
            g.color = muted
            text(g, (startIndex + i + 1).toString(), cNo, y + 30, Font.PLAIN, 18)
            text(g, fit(g, it.barcode, cName - cBarcode - 16, Font.PLAIN, 18), cBarcode, y + 30, Font.PLAIN, 18)
            g.color = ink
            // The name stops 90 pixels short of the Qty right edge, which leaves room for the
            // quantity.
            text(g, fit(g, it.name, cQtyR - 90 - cName, Font.PLAIN, 20), cName, y + 30, Font.PLAIN, 20)
            rightText(g, it.quantity.toString(), cQtyR, y + 30, Font.BOLD, 20)
            rightText(g, money(it.unitPrice), cPriceR, y + 30, Font.PLAIN, 20)
            rightText(g, money(it.lineTotal), cTotalR, y + 30, Font.BOLD, 20)
            y += ROW_H
            g.color = line
            g.drawLine(M, y, right, y)
        }

        // ---------- Summary (last page only) ----------
        if (pageIndex == pageCount - 1) {
            y += 30
            val blockW = 480
            val blockX = right - blockW
            // VAT at or below 0.0005 counts as none, so the subtotal and VAT lines are left out.
            val hasVat = q.vat > 0.0005
            // 190 leaves room for the subtotal and VAT lines above TOTAL; 110 fits TOTAL alone.
            val panelH = if (hasVat) 190 else 110

            g.color = Color(238, 242, 255)
            g.fillRoundRect(blockX, y, blockW, panelH, 18, 18)

            // TOTAL's baseline lands at y+140 with VAT (44+40+56) or y+66 without, inside the
            // panel either way.
            var ly = y + 44
            if (hasVat) {
                g.color = muted
                text(g, "Subtotal", blockX + 24, ly, Font.PLAIN, 20)
                g.color = ink
                rightText(g, CurrencyUtils.formatAmount(q.subtotal, cur), right - 24, ly, Font.BOLD, 20)
                ly += 40
                g.color = muted
                text(g, "VAT ${trimPercent(q.vatPercent)}%", blockX + 24, ly, Font.PLAIN, 20)
                g.color = ink
                rightText(g, CurrencyUtils.formatAmount(q.vat, cur), right - 24, ly, Font.BOLD, 20)
                ly += 56
            } else {
                ly += 22
            }
            g.color = accent
            text(g, "TOTAL", blockX + 24, ly, Font.BOLD, 26)
            rightText(g, CurrencyUtils.formatAmount(q.total, cur), right - 24, ly, Font.BOLD, 30)

            // Left column under the summary: validity + note + disclaimer.
            var cy = y + 40
            g.color = muted
            text(g, "${q.items.size} items · ${q.totalQuantity} pcs", M, cy, Font.PLAIN, 19)
            cy += 40

            if (q.validUntil.isNotBlank()) {
                g.color = Color(180, 83, 9)
                text(g, "Prices valid until ${prettyDate(q.validUntil)}", M, cy, Font.BOLD, 20)
                cy += 40
            }
            if (q.note.isNotBlank()) {
                g.color = muted
                text(g, "Note:", M, cy, Font.BOLD, 19)
                g.color = ink
                // Wrapped to end 30 pixels before the summary panel, since the text starts at M +
                // 70. Only the first four lines are drawn.
                val wrapped = wrap(g, q.note, blockX - M - 100, Font.PLAIN, 19)
                wrapped.take(4).forEachIndexed { i, l ->
                    text(g, l, M + 70, cy + i * 30, Font.PLAIN, 19)
                }
                cy += wrapped.take(4).size * 30
            }

            // Placed a fixed distance below the panel, or lower when the left column reaches further.
            val disclaimerY = maxOf(y + panelH + 80, cy + 10)
            g.color = muted
            text(g, "This is a price offer, not a tax invoice. Prices and stock are confirmed when you order.",
                M, disclaimerY, Font.PLAIN, 18)
            if (s.storePhoneNumber.isNotBlank()) {
                g.color = ink
                text(g, "To order, call or WhatsApp ${s.storePhoneNumber}", M, disclaimerY + 34, Font.BOLD, 20)
            }
        }

        // ---------- Footer ----------
        val footerY = PAGE_H - 80
        g.color = line
        g.drawLine(M, footerY, right, footerY)
        g.color = muted
        val footer = "${s.storeNameEn}  •  ${q.number}  •  Generated by GPOS"
        text(g, footer, M, footerY + 32, Font.PLAIN, 16)
        // Hyphens are removed from the quotation number before it is passed to the barcode drawer.
        PdfUtils.drawDocBarcode(g, q.number.replace("-", ""), right, footerY + 8, 36, 2, 14)

        g.dispose()
        return img
    }

    /**
     * Rows start 100 pixels below the box top and are 56 apart. Values start at x + 170 and are
     * cut to w − 200 wide.
     */
    private fun infoBox(
        g: Graphics2D, x: Int, y: Int, w: Int, h: Int, title: String, rows: List<Pair<String, String>>
    ) {
        g.color = Color(248, 250, 252)
        g.fillRoundRect(x, y, w, h, 22, 22)
        g.color = line
        // The stroke is never reset, so later lines on this page, such as row dividers and the
        // footer rule, are also drawn 1.5 wide.
        g.stroke = BasicStroke(1.5f)
        g.drawRoundRect(x, y, w, h, 22, 22)

        g.color = accent
        text(g, title, x + 26, y + 44, Font.BOLD, 20)

        var ry = y + 100
        for ((label, value) in rows) {
            g.color = muted
            text(g, label, x + 26, ry, Font.PLAIN, 18)
            g.color = ink
            // A blank value shows as a dash so the row does not look broken.
            text(g, fit(g, value.ifBlank { "—" }, w - 200, Font.BOLD, 22), x + 170, ry, Font.BOLD, 22)
            ry += 56
        }
    }

    // ==================== HELPERS ====================

    private fun prettyDate(iso: String): String = try {
        // Expects an ISO yyyy-MM-dd string. Anything that fails to parse, blank included, is
        // returned unchanged.
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
    } catch (_: Throwable) {
        iso
    }

    /**
     * Whole rates drop the decimals and others show two: 15.0 gives "15", 7.5 gives "7.50".
     */
    private fun trimPercent(v: Double): String =
        if (v % 1.0 == 0.0) v.toInt().toString() else "%.2f".format(Locale.US, v)

    /**
     * Rounded by CurrencyUtils.round3 and shown with three decimals and a dot separator, e.g. 2.5
     * gives "2.500".
     */
    private fun money(v: Double): String = "%.3f".format(Locale.US, CurrencyUtils.round3(v))

    /**
     * The logical sans-serif font is used when it can show every character (canDisplayUpTo returns
     * −1). Otherwise the named families are tried in order.
     */
    private fun fontFor(text: String, style: Int, size: Int): Font {
        val primary = Font(Font.SANS_SERIF, style, size)
        if (primary.canDisplayUpTo(text) == -1) return primary
        for (family in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(family, style, size)
            // The Font constructor falls back to a default family when the named one is missing,
            // so the family check skips fonts that are not installed.
            if (f.family == family && f.canDisplayUpTo(text) == -1) return f
        }
        return primary
    }

    private fun text(g: Graphics2D, s: String, x: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size)
        // The font is set on g before drawing, so rightText, fit and wrap measure with the same
        // font that text draws with.
        OmrGlyph.draw(g, s, x, y)
    }

    private fun rightText(g: Graphics2D, s: String, rightX: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size)
        // Right-aligned by starting at rightX minus the string's width in the font just set.
        OmrGlyph.draw(g, s, rightX - OmrGlyph.width(g, s), y)
    }

    /**
     * The font is chosen from the full string before truncating, so the shortened text keeps the
     * same font.
     */
    private fun fit(g: Graphics2D, s: String, maxWidth: Int, style: Int, size: Int): String {
        g.font = fontFor(s, style, size)
        val fm = g.fontMetrics
        if (fm.stringWidth(s) <= maxWidth) return s
        var t = s
        // Characters are dropped from the end until the text plus an ellipsis fits. If even the
        // ellipsis is too wide, only "…" is returned.
        while (t.isNotEmpty() && fm.stringWidth("$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }

    private fun wrap(g: Graphics2D, s: String, maxWidth: Int, style: Int, size: Int): List<String> {
        g.font = fontFor(s, style, size)
        val fm = g.fontMetrics
        val out = mutableListOf<String>()
        var cur = ""
        // Words are split on runs of whitespace and added greedily. A single word wider than
        // maxWidth stays whole on its own line, because a line is only broken when it already
        // holds text.
        for (w in s.split(Regex("\\s+"))) {
            val test = if (cur.isEmpty()) w else "$cur $w"
            if (fm.stringWidth(test) > maxWidth && cur.isNotEmpty()) {
                out += cur
                cur = w
            } else {
                cur = test
            }
        }
        if (cur.isNotEmpty()) out += cur
        return out
    }
}
