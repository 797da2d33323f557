/*
 * Draws a table as landscape A4 page images and writes them into a PDF file. Row indices are split
 * into pages first, and the first page holds fewer rows because it also carries the title, shop
 * name and summary line. Each page redraws the header band, then its striped rows, then an "n /
 * total" label. Pages are JPEG-encoded and passed to PdfUtils with both pixel and point sizes, and
 * any exception returns null.
 */
package com.velrovel.souqpulse.utils

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File

/**
 * Rent history listing: a landscape A4 table repeating the column headers
 * on every page, with a page number strip.
 */
object RentHistoryPdf {
    fun create(
        file: File, shop: String, title: String, summary: List<String>,
        headers: List<String>, widths: List<Double>, rightAlign: Set<Int>,
        rows: List<List<String>>, due: Set<Int> = emptySet()
    ): File? {
        return try {
            // Drawing is done at twice the point size, so an 842x595 page becomes a 1684x1190
            // image.
            val scale = 2
            val pw = 842; val ph = 595 // landscape A4, points
            val w = pw * scale; val h = ph * scale
            val margin = 28 * scale
            val rowH = 22 * scale
            val headTop = 78 * scale // band top on page 1; full-margin on continuations

            // Counts the rows that fit between the top offset and a 30-point footer reserve plus
            // the bottom margin, minus one row for the header band: 19 on page one,
            // (1190-156-60-56)/44-1, and 22 on later pages.
            fun perPage(first: Boolean): Int =
                ((h - (if (first) headTop else margin) - 30 * scale - margin) / rowH) - 1

            val pages = ArrayList<List<Int>>()
            var i = 0
            var cap = perPage(true).coerceAtLeast(1)
            // The isEmpty test forces one page when there are no rows; 50 rows split as 19, 22 and
            // 9.
            while (i < rows.size || pages.isEmpty()) {
                pages.add((i until minOf(rows.size, i + cap)).toList())
                i += cap
                cap = perPage(false).coerceAtLeast(1)
            }

            val total = widths.sum()
            val usable = w - margin * 2
            val colX = ArrayList<Int>(); var acc = margin
            // Widths are relative weights, and each share of the 1572-pixel usable width is
            // truncated to whole pixels.
            widths.forEach { colX.add(acc); acc += (usable * it / total).toInt() }
            val colW = widths.map { (usable * it / total).toInt() }

            val jpegs = pages.mapIndexed { n, idxs ->
                val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                val g = img.createGraphics()
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g.color = Color.WHITE
                g.fillRect(0, 0, w, h)
                val small = Font("SansSerif", Font.PLAIN, 9 * scale)
                val bold = Font("SansSerif", Font.BOLD, 9 * scale)
                var y = margin
                if (n == 0) {
                    g.color = Color(15, 118, 110)
                    g.font = Font("SansSerif", Font.BOLD, 18 * scale)
                    g.drawString(title, margin, margin + 14 * scale)
                    g.color = Color(85, 85, 85)
                    g.font = Font("SansSerif", Font.PLAIN, 10 * scale)
                    g.drawString(shop, margin, margin + 30 * scale)
                    // Summary line, spaced by actual string widths.
                    g.font = Font("SansSerif", Font.BOLD, 10 * scale)
                    g.color = Color(34, 34, 34)
                    var sx = margin
                    // Each summary item starts 26 points after the measured end of the one before
                    // it.
                    for (s in summary) { g.drawString(s, sx, margin + 48 * scale); sx += g.fontMetrics.stringWidth(s) + 26 * scale }
                    y = headTop
                }
                // Header band — repeated on every page.
                g.color = Color(15, 118, 110)
                g.fillRect(margin, y, usable, rowH)
                g.color = Color.WHITE
                g.font = bold
                headers.forEachIndexed { c, t -> cell(g, t, colX[c], colW[c], y, rowH, c in rightAlign) }
                y += rowH
                // Rows with zebra striping; non-empty cells in due columns render red.
                idxs.forEachIndexed { k, r ->
                    if (k % 2 == 1) { g.color = Color(243, 246, 246); g.fillRect(margin, y, usable, rowH) }
                    g.font = small
                    rows[r].forEachIndexed { c, text ->
                        g.color = if (c in due && text.isNotBlank() && text != "-")
                            Color(198, 40, 40) else Color(34, 34, 34)
                        cell(g, text, colX[c], colW[c], y, rowH, c in rightAlign)
                    }
                    y += rowH
                }
                g.color = Color(204, 204, 204)
                g.drawLine(margin, y, margin + usable, y)
                g.color = Color(119, 119, 119)
                g.font = small
                // The label starts a fixed 30 points left of the right margin.
                g.drawString("${n + 1} / ${pages.size}", w - margin - 30 * scale, h - margin / 2)
                g.dispose()
                PdfUtils.encodeJpeg(img, 0.90f)
            }
            file.parentFile?.mkdirs()
            PdfUtils.writeImagePdf(jpegs, file, w, h, pw, ph)
            file
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /** One padded, truncated table cell (right-aligned on request). */
    private fun cell(g: Graphics2D, text: String, x: Int, w: Int, y: Int, rowH: Int, right: Boolean) {
        val pad = 6
        var t = text
        val fm = g.fontMetrics
        // Characters are dropped from the end until the text fits within 6 unscaled pixels of
        // padding on each side, and at least one character is kept.
        while (t.length > 1 && fm.stringWidth(t) > w - pad * 2) t = t.dropLast(1)
        // Cut text gives up one more character for the ellipsis.
        if (t.length < text.length && t.length > 1) t = t.dropLast(1) + "…"
        val tx = if (right) x + w - pad - OmrGlyph.width(g, t) else x + pad
        // This baseline centres the text's ascent and descent within the row.
        OmrGlyph.draw(g, t, tx, y + (rowH + fm.ascent - fm.descent) / 2)
    }

}
