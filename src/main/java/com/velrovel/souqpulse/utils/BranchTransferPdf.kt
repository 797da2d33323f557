/*
 * Turns a list of branch transfers into a multi-page A4 report and writes it as a PDF. export
 * flattens the transfers into Row entries: one header row per transfer, followed by its item rows,
 * with the last item also carrying a subtotal. paginate splits those rows into pages by pixel
 * height. renderPage then draws each page into a BufferedImage, which is JPEG-encoded and wrapped
 * into the PDF. The page count from paginate drives the "Page x of y" label and decides which page
 * gets the grand total. The height constants used by paginate must match how far renderPage
 * advances y, or rows spill into the footer.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.BranchTransfer
import com.velrovel.souqpulse.domain.model.BranchTransfers
import com.velrovel.souqpulse.domain.model.TransferLine
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate

/**
 * Branch Transfers Report PDF — brand header, summary cards, a two-level grouped table
 * with auto page-break and a grand total. Text is drawn via [OmrGlyph].
 * Multi-page A4 via [PdfUtils.writeImagePdf].
 */
object BranchTransferPdf {

    /**
     * Page size in pixels, A4 proportions at about 150 dpi. The same values are passed to
     * writeImagePdf as the PDF page size.
     */
    private const val PAGE_W = 1240
    private const val PAGE_H = 1754
    private const val M = 70
    /**
     * HEAD_H, LINE_H and SUB must equal the y increments in renderPage, because paginate budgets
     * space with exactly these numbers.
     */
    private const val HEAD_H = 78 // transfer header row
    private const val LINE_H = 46 // item row
    private const val SUB = 40 // subtotal only
    /**
     * The first page's table starts lower because the summary cards occupy y 300 to 650 there.
     */
    private const val TABLE_TOP_FIRST = 690
    private const val TABLE_TOP_NEXT = 300
    /**
     * Lowest y that table rows may reach; the footer rule sits below it at PAGE_H - 80.
     */
    private const val BOTTOM = 1644
    /**
     * Space reserved for the grand total box, which uses a 24 px gap plus a 104 px box.
     */
    private const val TOTAL_H = 140

    fun fileName(periodLabel: String, branchLabel: String): String {
        val raw = "${periodLabel}_$branchLabel"
        // Runs of characters outside Latin letters, digits and the Arabic and Bengali script
        // ranges collapse to one underscore. For example, "Q3 / 2nd half" with "All Branches"
        // becomes "Q3_2nd_half_All_Branches". The result is then trimmed of edge underscores and
        // cut to 50 characters.
        val safe = raw.replace(Regex("[^A-Za-z0-9؀-ۿঀ-৿]+"), "_").trim('_').take(50)
        val base = safe.ifBlank { "Report" }
        return "Branch_Transfers_${base}_${LocalDate.now()}.pdf"
    }

    /**
     * @param branchName maps a branch id to its display name.
     */
    fun export(
        transfers: List<BranchTransfer>,
        settings: PosSettings,
        periodLabel: String,
        branchLabel: String,
        branchName: (Long) -> String,
        target: File,
    ): Boolean {
        // Any failure during row building, rendering or writing is printed and reported as false
        // instead of being thrown.
        return try {
            val rows = rowsOf(transfers)
            val pages = paginate(rows)
            // Each page is rendered and encoded as JPEG, then the pages are wrapped into one PDF.
            val jpegs = pages.mapIndexed { i, pageRows ->
                PdfUtils.encodeJpeg(
                    renderPage(pageRows, transfers, settings, periodLabel, branchLabel, branchName, i, pages.size),
                )
            }
            PdfUtils.writeImagePdf(jpegs, target, PAGE_W, PAGE_H)
            true
        } catch (e: Exception) {
            e.printStackTrace(); false
        }
    }

    // ----- rows model -----

    private class Row(val t: BranchTransfer, val item: TransferLine?, val last: Boolean) {
        /**
         * A header row is 78 px tall. An item row is 46 px, or 86 px when it is the transfer's
         * last item, because its subtotal line is drawn beneath it.
         */
        val height: Int get() = if (item == null) HEAD_H else LINE_H + if (last) SUB else 0
    }

    /**
     * Transfers are ordered by id. A transfer with no items yields only a header row and never
     * gets a subtotal line.
     */
    private fun rowsOf(transfers: List<BranchTransfer>): List<Row> {
        val out = ArrayList<Row>()
        transfers.sortedBy { it.id }.forEach { t ->
            out += Row(t, null, false)
            t.items.forEachIndexed { i, it -> out += Row(t, it, i == t.items.lastIndex) }
        }
        return out
    }

    private fun paginate(rows: List<Row>): List<List<Row>> {
        val pages = mutableListOf(mutableListOf<Row>())
        var used = 0
        // 56 = table header strip above the first row
        var cap = BOTTOM - TABLE_TOP_FIRST - 56
        rows.forEachIndexed { idx, r ->
            // A transfer header is only placed on a page when its first line item fits there too.
            val headerKeep = if (r.item == null) rows.getOrNull(idx + 1)?.height ?: 0 else 0
            // The non-empty check stops a row taller than the capacity from creating endless empty
            // pages; such a row is placed anyway.
            if (used + r.height + headerKeep > cap && pages.last().isNotEmpty()) {
                pages.add(mutableListOf()); used = 0; cap = BOTTOM - TABLE_TOP_NEXT - 56
            }
            pages.last().add(r); used += r.height
        }
        // If the grand total cannot fit below the last rows, an empty page is added so the total
        // is drawn there alone. With no rows at all, there is a single page.
        if (used + TOTAL_H > cap) pages.add(mutableListOf())
        return pages
    }

    // ----- rendering -----

    private val ink = Color(15, 23, 42)
    private val muted = Color(100, 116, 139)
    private val line = Color(226, 232, 240)
    private val accent = Color(79, 70, 229)
    private val banner = Color(30, 41, 59)
    private val headBg = Color(238, 242, 255)

    private fun renderPage(
        rows: List<Row>,
        all: List<BranchTransfer>,
        s: PosSettings,
        periodLabel: String,
        branchLabel: String,
        branchName: (Long) -> String,
        pageIndex: Int,
        pageCount: Int,
    ): BufferedImage {
        val img = BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        g.color = Color.WHITE; g.fillRect(0, 0, PAGE_W, PAGE_H)
        val right = PAGE_W - M

        // header band
        g.color = banner; g.fillRect(0, 0, PAGE_W, 150)
        g.color = Color.WHITE
        text(g, s.storeNameEn, M, 70, Font.BOLD, 36)
        if (s.storeNameAr.isNotBlank()) textRight(g, s.storeNameAr, right, 70, Font.BOLD, 34)
        g.color = Color(203, 213, 225)
        text(
            g,
            listOfNotNull(
                s.storePhoneNumber.takeIf { it.isNotBlank() }?.let { "TEL: $it" },
                s.storeVatin.takeIf { it.isNotBlank() }?.let { "VATIN: $it" },
                s.storeCrNumber.takeIf { it.isNotBlank() }?.let { "CR: $it" },
            ).filter { it.isNotBlank() }.joinToString("  |  "), M, 115, Font.PLAIN, 20,
        )

        g.color = ink; text(g, "BRANCH TRANSFERS REPORT", M, 220, Font.BOLD, 32)
        g.color = accent; textRight(g, branchLabel, right, 220, Font.BOLD, 28)
        g.color = muted
        text(g, "Period: $periodLabel", M, 258, Font.PLAIN, 20)
        textRight(g, "Page ${pageIndex + 1} of $pageCount", right, 258, Font.PLAIN, 20)

        // Pages after the first start the table at TABLE_TOP_NEXT. Page 0 switches to
        // TABLE_TOP_FIRST below, matching the capacities paginate assumed.
        var tableTop = TABLE_TOP_NEXT

        if (pageIndex == 0) {
            // Summary cards.
            val cardTop = 300; val cardH = 350; val gap = 30
            // 1100 is the content width, PAGE_W - 2 * M. Two cards with a 30 px gap get 535 px
            // each.
            val cw = (1100 - gap) / 2
            listBox(
                g, M, cardTop, cw, cardH, "FROM → TO",
                BranchTransfers.routes(all).map { r ->
                    "${branchName(r.from)} → ${branchName(r.to)}" to
                        "${r.pieces} pcs · ${CurrencyUtils.formatAmount(r.value, s.currencySymbol)}"
                },
            )
            listBox(
                g, M + cw + gap, cardTop, cw, cardH, "MOST MOVED ITEMS",
                BranchTransfers.topItems(all, 6).map { (name, qty, value) ->
                    name to "$qty pcs · ${CurrencyUtils.formatAmount(value, s.currencySymbol)}"
                },
            )
            tableTop = TABLE_TOP_FIRST
        }

        // table header
        val cDetail = M + 20
        // Column x values are right edges for right-aligned text. With right = 1170, they are 750,
        // 920 and 1156.
        val cQty = right - 420
        val cEach = right - 250
        val cValue = right - 14
        g.color = Color(241, 245, 249); g.fillRoundRect(M, tableTop, 1100, 50, 14, 14)
        g.color = Color(51, 65, 85)
        text(g, "Item", cDetail, tableTop + 33, Font.BOLD, 18)
        textRight(g, "Qty", cQty, tableTop + 33, Font.BOLD, 18)
        textRight(g, "Cost each", cEach, tableTop + 33, Font.BOLD, 18)
        textRight(g, "Value", cValue, tableTop + 33, Font.BOLD, 18)

        // The 56 px offset is the header strip that paginate subtracted from each page's capacity.
        var y = tableTop + 56
        if (all.isEmpty() && pageIndex == 0) {
            g.color = muted; text(g, "No transfers in this period.", cDetail, y + 40, Font.PLAIN, 20)
        }

        for (r in rows) {
            val item = r.item
            if (item == null) {
                // Transfer group header band.
                val t = r.t
                g.color = headBg; g.fillRoundRect(M, y + 6, 1100, HEAD_H - 12, 16, 16)
                g.color = accent
                text(g, t.number, cDetail, y + 47, Font.BOLD, 22)
                val route = "${branchName(t.fromBranch)}  →  ${branchName(t.toBranch)}"
                g.color = ink
                text(g, fit(g, route, 520, Font.BOLD, 22), 260, y + 47, Font.BOLD, 22)
                g.color = muted
                // Only the first 16 characters of the timestamp are shown, and blank parts are
                // dropped before joining.
                val meta = listOf(t.timestamp.take(16), t.by).filter { it.isNotBlank() }.joinToString("  ·  ")
                textRight(g, meta, cValue - 4, y + 36, Font.PLAIN, 17)
                if (t.note.isNotBlank())
                    textRight(g, fit(g, t.note, 380, Font.ITALIC, 16), cValue - 4, y + 58, Font.ITALIC, 16)
                y += HEAD_H
            } else {
                g.color = ink
                // The item name is truncated to 750 - 90 - 190 = 470 px so it does not run into
                // the Qty column.
                text(g, fit(g, item.name, cQty - cDetail - 190, Font.PLAIN, 19), cDetail, y + 24, Font.PLAIN, 19)
                g.color = muted
                if (item.barcode.isNotBlank()) text(g, item.barcode, cDetail, y + 42, Font.PLAIN, 13)
                g.color = ink; textRight(g, item.quantity.toString(), cQty, y + 28, Font.BOLD, 19)
                g.color = muted; textRight(g, money(item.unitCost), cEach, y + 28, Font.PLAIN, 18)
                // The line value is computed here from unitCost × quantity, while the subtotal and
                // grand total come from the transfer's own totalQuantity and totalCost.
                g.color = ink; textRight(g, money(item.unitCost * item.quantity), cValue, y + 28, Font.BOLD, 19)
                y += LINE_H
                g.color = line; g.drawLine(M + 14, y, right - 14, y)

                // The subtotal is drawn after the item's divider and consumes SUB, matching the
                // extra height Row gives a last item.
                if (r.last) {
                    g.color = accent
                    textRight(
                        g,
                        "Transfer total:  ${r.t.totalQuantity} pcs  ·  ${CurrencyUtils.formatAmount(r.t.totalCost, s.currencySymbol)}",
                        cValue, y + SUB - 14, Font.BOLD, 17,
                    )
                    y += SUB
                }
            }
        }

        // The grand total sums every transfer, not just the rows on this page, and appears only on
        // the final page that paginate reserved room for.
        if (pageIndex == pageCount - 1) {
            y += 24
            val boxW = 560; val bx = right - boxW
            g.color = Color(238, 242, 255); g.fillRoundRect(bx, y, boxW, 104, 18, 18)
            g.color = muted; text(g, "Transfers  ·  pieces moved", bx + 24, y + 38, Font.PLAIN, 20)
            g.color = ink
            textRight(g, "${all.size}  ·  ${all.sumOf { it.totalQuantity }}", right - 24, y + 38, Font.BOLD, 20)
            g.color = accent; text(g, "VALUE MOVED (cost)", bx + 24, y + 82, Font.BOLD, 22)
            val gc = all.sumOf { it.totalCost }
            textRight(g, CurrencyUtils.formatAmount(gc, s.currencySymbol), right - 24, y + 84, Font.BOLD, 28)
        }

        g.color = line; g.stroke = BasicStroke(1f); g.drawLine(M, PAGE_H - 80, right, PAGE_H - 80)
        g.color = muted
        text(g, "Generated by GPOS  •  ${CurrencyUtils.nowTimestamp()}", M, PAGE_H - 48, Font.PLAIN, 16)

        g.dispose()
        return img
    }

    /**
     * Uses US locale so the decimal separator is always a dot, shown to three places after round3.
     */
    private fun money(v: Double): String = String.format(java.util.Locale.US, "%.3f", CurrencyUtils.round3(v))

    private fun listBox(g: Graphics2D, x: Int, y: Int, w: Int, h: Int, title: String, rows: List<Pair<String, String>>) {
        g.color = Color(248, 250, 252); g.fillRoundRect(x, y, w, h, 22, 22)
        g.color = line; g.stroke = BasicStroke(1.5f); g.drawRoundRect(x, y, w, h, 22, 22)
        g.color = accent; text(g, title, x + 26, y + 44, Font.BOLD, 20)
        var ry = y + 94
        // At most six entries, 40 px apart from y + 94, so the last one sits at y + 294 inside the
        // 350 px card. An empty list shows a dash.
        val shown = rows.take(6)
        if (shown.isEmpty()) { g.color = muted; text(g, "—", x + 26, ry, Font.PLAIN, 19) }
        shown.forEach { (l, v) ->
            g.color = ink; text(g, fit(g, l, w - 290, Font.PLAIN, 19), x + 26, ry, Font.PLAIN, 19)
            g.color = muted; textRight(g, v, x + w - 26, ry, Font.BOLD, 17)
            ry += 40
        }
    }

    private fun fontFor(text: String, style: Int, size: Int): Font {
        val primary = Font(Font.SANS_SERIF, style, size)
        // canDisplayUpTo returns -1 only when every character of the text has a glyph in this
        // font.
        if (primary.canDisplayUpTo(text) == -1) return primary
        for (name in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(name, style, size)
            // The family check skips fonts that are not installed, since AWT substitutes a default
            // family for unknown names.
            if (f.family == name && f.canDisplayUpTo(text) == -1) return f
        }
        return primary
    }

    /** Draws text through [OmrGlyph]. */
    private fun text(g: Graphics2D, s: String, x: Int, y: Int, style: Int, size: Int) {
        // The font is chosen per string, so a mixed-script label can switch to a fallback font.
        g.font = fontFor(s, style, size); OmrGlyph.draw(g, s, x, y)
    }

    /** Right-aligns text using the same glyph-mapped width it will actually paint with. */
    private fun textRight(g: Graphics2D, s: String, rightX: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size); OmrGlyph.draw(g, s, rightX - OmrGlyph.width(g, s), y)
    }

    private fun fit(g: Graphics2D, s: String, maxWidth: Int, style: Int, size: Int): String {
        g.font = fontFor(s, style, size); val fm = g.fontMetrics
        if (fm.stringWidth(s) <= maxWidth) return s
        var t = s
        // Characters are dropped from the end until the text plus an ellipsis fits. If even the
        // ellipsis alone is too wide, only "…" is returned.
        while (t.isNotEmpty() && fm.stringWidth(t + "…") > maxWidth) t = t.dropLast(1)
        return t + "…"
    }
}
