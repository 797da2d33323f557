/*
 * Renders an inventory count sheet as A4 page images and packs them into an image-only PDF. create
 * first flattens the sections into a list of Line entries (a category band, one item per row, then
 * a gap). It then splits that list into pages using fixed line heights. Each page is drawn onto a
 * BufferedImage, with a full header on page one and a slim header on later pages. A totals box is
 * added on the last page, and each page is encoded before PdfUtils writes the file. drawRight and
 * fit are the text helpers for right alignment and truncation.
 */
package com.velrovel.souqpulse.utils

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

object InventoryPdf {

    /**
     * qty is kept as given, so zero or negative counts print in red. Only the totals clamp it to
     * zero. price is read only for the optional value total.
     */
    data class Row(val name: String, val barcode: String, val qty: Int, val price: Double = 0.0)
    /**
     * Sections with no rows are dropped in create before any layout happens.
     */
    data class Section(val category: String, val rows: List<Row>)

    /** Texts printed for the labels and values on the sheet. */
    class Labels(
        val categories: String,
        val items: String,
        val pieces: String,
        val item: String,         // column header
        val barcode: String,      // column header
        val total: String,
        val value: String = ""    // only used when showPrice is set
    )

    /**
     * Every text style goes through this helper except the barcode column, which uses Monospaced.
     */
    private fun font(style: Int, size: Int) = Font("SansSerif", style, size)

    // A4 (portrait) at 200 DPI.
    private const val W = 1654
    private const val H = 2339
    /**
     * Pixel coordinates below all assume this page size. With M at 90, the content width W - 2 * M
     * is 1474.
     */
    private const val M = 90        // side margin

    /**
     * Sections take colours by index modulo the list size, so the eleventh section reuses the
     * first colour.
     */
    private val PALETTE = listOf(
        0x4F46E5, 0x0D9488, 0xD97706, 0xDB2777, 0x2563EB,
        0x7C3AED, 0x059669, 0xEA580C, 0x0891B2, 0x9333EA,
    )

    /**
     * Drawing units for layout: each kind has one fixed height (bandH, rowH or gapH), which lets
     * pagination happen before anything is drawn.
     */
    private sealed class Line {
        class Band(val title: String, val sub: String, val color: Color) : Line()
        // no restarts at 1 in every section. zebra is true for the 2nd, 4th and later rows, which
        // get a grey stripe.
        class Item(val no: Int, val row: Row, val zebra: Boolean) : Line()
        object Gap : Line()
    }

    /**
     * Returns the written file, or null if any exception is thrown while laying out, drawing or
     * writing. The failure is only printed.
     */
    fun create(
        file: File,
        shop: String,
        title: String,
        subtitle: String,
        sections: List<Section>,
        currency: String,
        labels: Labels,
        showPrice: Boolean = false,
        /** When set, every rendered page is also written here as
         *  page1.png, page2.png … */
        previewDir: File? = null,
    ): File? {
        return try {
            // Shadows the parameter, so counts, totals and palette indices all ignore empty
            // sections.
            val sections = sections.filter { it.rows.isNotEmpty() }

            // ── Page geometry ──
            val bandH = 76
            val rowH = 54
            val gapH = 26
            val headH = 420
            // Column x positions: the item name spans from colName to colCode minus 30, which is
            // 814 px. colQty (1540) is a right edge, not a left edge.
            val colNo = M + 18
            val colName = M + 110
            val colCode = 1044
            val colQty = W - M - 24

            // ── Document outline ──
            val lines = ArrayList<Line>()
            var serial = 0
            sections.forEachIndexed { i, sec ->
                val color = Color(PALETTE[i % PALETTE.size])
                // Subtitle counts rows and pieces, with negative quantities counted as zero. For
                // example, rows with qty 3, -2 and 5 give "3 items · 8 pieces".
                lines += Line.Band(
                    sec.category,
                    "${sec.rows.size} ${labels.items} · ${sec.rows.sumOf { it.qty.coerceAtLeast(0) }} ${labels.pieces}",
                    color,
                )
                sec.rows.forEachIndexed { j, r ->
                    serial += 1
                    lines += Line.Item(j + 1, r, j % 2 == 1)
                }
                lines += Line.Gap
            }
            // Must agree with the y increments in the drawing loop, or pages overflow or leave
            // unused space.
            fun heightOf(l: Line) = when (l) {
                is Line.Band -> bandH
                is Line.Item -> rowH
                Line.Gap -> gapH
            }

            // ── Paginate ──
            val pages = ArrayList<List<Line>>()
            var cur = ArrayList<Line>()
            var used = 0
            // Usable height: page one loses the big header and 140 px, so 2339-90-420-140 = 1689.
            // Later pages get 2339-180-150 = 2009.
            val usableP1 = H - M - headH - 140
            val usablePn = H - M - M - 150
            var avail = usableP1
            // A band is tested as if it needed room for two rows as well (76+108 = 184), so a
            // category title never ends a page without rows under it. Only its real height is
            // added to used.
            lines.forEachIndexed { idx, l ->
                val h = if (l is Line.Band) bandH + 2 * rowH else heightOf(l) // band never at a page tail
                // The cur.isNotEmpty() guard puts an oversized line on an empty page instead of
                // looping forever. The break uses the taller later-page budget from then on.
                if (used + h > avail && cur.isNotEmpty()) {
                    pages += cur; cur = ArrayList(); used = 0; avail = usablePn
                }
                // A gap that would open a page is dropped, so no page starts with blank space.
                if (!(cur.isEmpty() && l is Line.Gap)) { cur += l; used += heightOf(l) }
            }
            // room for the total box on the last page
            if (used + 140 + 50 > avail) { pages += cur; cur = ArrayList() }
            // The check just above moves all remaining lines to a new page if the 150 px total box
            // and its margins do not fit. The final page can then be empty apart from the box.
            pages += cur

            val totalItems = sections.sumOf { it.rows.size }
            val totalQty = sections.sumOf { s -> s.rows.sumOf { it.qty.coerceAtLeast(0) } }
            // Value uses the same clamp as the quantity total, so negative stock never lowers it.
            val totalValue = sections.sumOf { s -> s.rows.sumOf { it.price * it.qty.coerceAtLeast(0) } }
            // The same timestamp string is printed on every page.
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

            val jpegs = pages.mapIndexed { pageIdx, pageLines ->
                val img = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
                val g = img.createGraphics()
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g.color = Color.WHITE
                g.fillRect(0, 0, W, H)

                // y is the running top of the next drawn element on this page, starting at the top
                // margin.
                var y = M
                if (pageIdx == 0) {
                    g.color = Color(0x4F46E5); g.fillRect(0, 0, W, 22)
                    g.color = Color(0x111827); g.font = font(Font.BOLD, 62)
                    g.drawString(fit(g, shop, 1054), M, y + 60)

                    g.color = Color(0x4F46E5); g.font = font(Font.BOLD, 54)
                    drawRight(g, title, W - M, y + 56)
                    g.color = Color(0x6B7280); g.font = font(Font.PLAIN, 30)
                    g.drawString(subtitle, M, y + 112)
                    drawRight(g, stamp, W - M, y + 112)

                    // stat chips
                    val chipW = (W - 2 * M - 40) / 3
                    // chipW is (1654-180-40)/3 = 478. Three chips with 20 px gaps exactly fill the
                    // 1474 px content width, so the third ends at W - M.
                    val chips = listOf(
                        labels.categories to sections.size.toString(),
                        labels.items to totalItems.toString(),
                        labels.pieces to totalQty.toString(),
                    )
                    chips.forEachIndexed { i, pair ->
                        val (lab, v) = pair
                        val cx = M + i * (chipW + 20)
                        g.color = Color(0xEEF0FF)
                        g.fill(RoundRectangle2D.Double(cx.toDouble(), (y + 160).toDouble(), chipW.toDouble(), 140.0, 28.0, 28.0))
                        g.color = Color(0x6B7280); g.font = font(Font.PLAIN, 28)
                        g.drawString(lab, cx + 28, y + 208)
                        g.color = Color(0x4F46E5); g.font = font(Font.BOLD, 62)
                        OmrGlyph.draw(g, v, cx + 28, y + 276)
                    }
                    // Moves y by 380, not 420. The 40 px difference is part of the slack kept in
                    // usableP1.
                    y += headH - 40
                } else {
                    g.color = Color(0x4F46E5); g.fillRect(0, 0, W, 14)
                    g.color = Color(0x6B7280); g.font = font(Font.PLAIN, 26)
                    g.drawString("$shop · $title", M, y + 24)
                    drawRight(g, stamp, W - M, y + 24)
                    // Later pages have a 70 px header, which is well under the 150 px reserved in
                    // usablePn.
                    y += 70
                }

                // column header
                g.color = Color(0xF3F4F6); g.fillRect(M, y, W - 2 * M, 56)
                g.color = Color(0x374151); g.font = font(Font.BOLD, 26)
                g.drawString("#", colNo, y + 38)
                g.drawString(labels.item, colName, y + 38)
                g.drawString(labels.barcode, colCode, y + 38)
                drawRight(g, labels.pieces, colQty, y + 38)
                y += 64

                // Each branch advances y by the same height heightOf used during pagination.
                pageLines.forEach { l ->
                    when (l) {
                        is Line.Band -> {
                            // The category colour is repeated at alpha 30, giving a light tint
                            // behind the band. The full-strength colour is used only for the 10 px
                            // left bar.
                            g.color = Color(l.color.red, l.color.green, l.color.blue, 30)
                            g.fill(RoundRectangle2D.Double(M.toDouble(), (y + 6).toDouble(), (W - 2 * M).toDouble(), (bandH - 12).toDouble(), 20.0, 20.0))
                            g.color = l.color; g.fillRect(M, y + 6, 10, bandH - 12)
                            g.font = font(Font.BOLD, 34)
                            g.drawString(fit(g, l.title, 954), M + 28, y + 50)
                            g.font = font(Font.BOLD, 27)
                            drawRight(g, l.sub, W - M - 20, y + 49)
                            y += bandH
                        }
                        is Line.Item -> {
                            if (l.zebra) { g.color = Color(0xF9FAFB); g.fillRect(M, y, W - 2 * M, rowH) }
                            g.color = Color(0x9CA3AF); g.font = font(Font.PLAIN, 25)
                            g.drawString("${l.no}", colNo, y + 37)
                            g.color = Color(0x111827); g.font = font(Font.PLAIN, 29)
                            // Only the text before " / " is shown. For example, "Rice / 5kg"
                            // prints "Rice", and a name starting with " / " falls back to the full
                            // name.
                            val display = l.row.name.substringBefore(" / ").ifBlank { l.row.name }
                            g.drawString(fit(g, display, colCode - colName - 30), colName, y + 38)
                            g.color = Color(0x6B7280); g.font = Font("Monospaced", Font.PLAIN, 24)
                            g.drawString(fit(g, l.row.barcode, 440), colCode, y + 37)
                            g.color = if (l.row.qty <= 0) Color(0xDC2626) else Color(0x111827)
                            g.font = font(Font.BOLD, 30)
                            drawRight(g, "${l.row.qty}", colQty, y + 38)
                            g.color = Color(0xE5E7EB); g.drawLine(M, y + rowH, W - M, y + rowH)
                            y += rowH
                        }
                        Line.Gap -> y += gapH
                    }
                }

                // The totals box is drawn only after the last page's lines, in the space that
                // pagination reserved.
                if (pageIdx == pages.lastIndex) {
                    y += 20
                    g.color = Color(0x4F46E5)
                    g.fill(RoundRectangle2D.Double(M.toDouble(), y.toDouble(), (W - 2 * M).toDouble(), 150.0, 28.0, 28.0))
                    g.color = Color.WHITE; g.font = font(Font.BOLD, 34)
                    g.drawString(labels.total, M + 36, y + 62)
                    g.font = font(Font.PLAIN, 28)
                    g.drawString("${sections.size} ${labels.categories} · $totalItems ${labels.items}", M + 36, y + 110)
                    g.font = font(Font.BOLD, 56)
                    drawRight(g, "$totalQty ${labels.pieces}", W - M - 40, y + 70)
                    if (showPrice) {
                        g.font = font(Font.PLAIN, 28)
                        // The value is formatted with three decimals in US locale. For example, a
                        // total of 12.5 prints "12.500" followed by the currency.
                        drawRight(g, "${labels.value}: ${"%.3f".format(Locale.US, totalValue)} $currency", W - M - 40, y + 120)
                    }
                }

                // footer
                g.color = Color(0x9CA3AF); g.font = font(Font.PLAIN, 24)
                g.drawString("GPOS", M, H - 50)
                // Page numbers come from pages.size, so they include a last page that holds only
                // the totals box.
                drawRight(g, "${pageIdx + 1} / ${pages.size}", W - M, H - 50)
                g.dispose()
                // Previews are written as PNG before the JPEG encoding. They are named page1.png
                // and onward.
                if (previewDir != null) {
                    previewDir.mkdirs()
                    ImageIO.write(img, "png", File(previewDir, "page${pageIdx + 1}.png"))
                }
                // The encoded page is the element mapped into jpegs, so page order matches the
                // order of pages.
                PdfUtils.encodeJpeg(img, 0.92f)
            }
            // Parent directories are created so that writing into a new folder does not fail.
            file.parentFile?.mkdirs()
            PdfUtils.writeImagePdf(jpegs, file, W, H)   // A4 portrait at 200 DPI
            file
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /**
     * Draws text so that it ends at right. The width is measured with OmrGlyph.width, and OmrGlyph
     * draws the text with the current font and colour.
     */
    private fun drawRight(g: Graphics2D, text: String, right: Int, y: Int) {
        OmrGlyph.draw(g, text, right - OmrGlyph.width(g, text), y)
    }

    /**
     * Measures with the current font, so callers must set g.font before calling.
     */
    private fun fit(g: Graphics2D, text: String, maxW: Int): String {
        val fm = g.fontMetrics
        if (fm.stringWidth(text) <= maxW) return text
        var t = text
        // Drops one character at a time until the text plus the ellipsis fits. It stops at one
        // character, so very narrow limits can still return text wider than maxW.
        while (t.length > 1 && fm.stringWidth(t + "…") > maxW) t = t.dropLast(1)
        return t + "…"
    }
}
