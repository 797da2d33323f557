/*
 * Renders a product specs sticker onto any Graphics2D, and sends it either to an in-memory preview
 * image or to a printer job. draw lays the sticker out in a fixed order. It first reserves the
 * barcode and optional price row at the bottom, then draws a header chosen by the design, then
 * shares the remaining height among the non-blank spec rows. preview and print both turn
 * millimetre sizes into points through PT and call draw at origin 0,0, so screen and paper get the
 * same layout. print reports its outcome as a success flag paired with text instead of throwing.
 */
package com.velrovel.souqpulse.utils

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterJob

import javax.print.PrintServiceLookup
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.JobSheets
import javax.print.attribute.standard.MediaPrintableArea

import kotlin.math.min

/**
 * Prints a specs sticker: store name, product name and a column
 * of key-value specs (Processor, RAM, Storage...) above the barcode+price row.
 */
object DetailStickerPrinter {

    /**
     * Points per millimetre: 72 points per inch over 25.4 mm per inch, so a 50 mm width becomes
     * about 141.7 points.
     */
    private const val PT = 72.0 / 25.4

    /** Preset spec key lists for the quick-fill buttons. */
    val presets: List<Triple<String, String, List<String>>> = listOf(
        // id, Arabic label, keys
        Triple("Computer", "كمبيوتر", listOf("Processor", "RAM", "Storage", "Display", "Graphics", "OS", "Condition", "Warranty")),
        Triple("Phone", "هاتف", listOf("Storage", "RAM", "Color", "Battery", "Screen", "Condition", "Warranty", "IMEI")),
        Triple("Other", "أخرى", listOf("Brand", "Model", "Size", "Color", "Warranty"))
    )

    /**
     * The size is truncated to whole points and floored at 4, so 7.5 and 7.0 give the same font.
     */
    private fun font(style: Int, size: Double): Font =
        Font("SansSerif", style, size.toInt().coerceAtLeast(4))

    private fun fit(g: Graphics2D, text: String, style: Int, maxSize: Double, minSize: Double, width: Double): Font {
        var s = maxSize
        // Steps down half a point at a time until the text fits the width. Once minSize is reached
        // it stops and returns that font even if the text still overflows.
        while (s > minSize && g.getFontMetrics(font(style, s)).stringWidth(text) > width) s -= 0.5
        return font(style, s)
    }

    /** Draw one line, centered or left-aligned; returns the height used. */
    private fun line(g: Graphics2D, text: String, f: Font, x: Double, top: Double, width: Double, center: Boolean, color: Color = Color.BLACK): Double {
        g.font = f
        g.color = color
        val fm = g.fontMetrics
        // The text is shortened to the width first, and centering uses the measured width of the
        // shortened string.
        val shown = LabelPrinter.ellipsize(g, text, f, width)
        val tx = if (center) x + (width - OmrGlyph.width(g, shown)) / 2 else x
        // The baseline is top plus ascent, so top means the top edge of the text line.
        OmrGlyph.draw(g, shown, tx.toInt(), (top + fm.ascent).toInt())
        // Returns the full line height whatever was drawn, so callers stack lines by adding the
        // result to their cursor.
        return fm.height.toDouble()
    }

    /** Draw the sticker content into the given graphics at the given geometry. */
    fun draw(g: Graphics2D, st: DetailSticker, x: Double, y: Double, w: Double, h: Double) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.BLACK
        // A 3 mm margin capped at 6% of the smaller side. For a 50x30 mm sticker, 3 mm is about
        // 8.5 pt, but 6% of 85 pt is 5.1, so the margin is 5.1.
        val m = (3 * PT).coerceAtMost(min(w, h) * 0.06)
        val left = x + m
        val innerW = w - 2 * m

        // Rows with a blank key or value are dropped before counting, so they take no height.
        val details = st.details.filter { it.first.isNotBlank() && it.second.isNotBlank() }

        // --- Bottom barcode + price row, reserved ---
        val numberF = font(Font.PLAIN, (h * 0.045).coerceIn(6.0, 11.0))
        val numberH = g.getFontMetrics(numberF).height.toDouble()
        val barsH = (h * 0.20).coerceAtLeast(14.0)
        val bottomH = barsH + numberH
        // The bottom row is anchored up from the bottom margin, and everything else must fit above
        // bottomTop.
        val bottomTop = y + h - m - bottomH
        val priceW = if (st.showPrice) innerW * 0.36 else 0.0
        // With a price, the price takes 36% of the inner width and a margin-wide gap separates it
        // from the bars.
        val barsW = innerW - priceW - if (st.showPrice) m else 0.0
        LabelPrinter.drawBars(g, BarcodeEncoder.encode(st.barcode), left, bottomTop, barsW, barsH)
        line(g, st.barcode, numberF, left, bottomTop + barsH, barsW, true)
        if (st.showPrice) {
            // The price starts at 16% of height, capped at 40 pt, and shrinks to fit its column
            // but never below 8 pt.
            val pf = fit(g, st.priceText, Font.BOLD, (h * 0.16).coerceAtMost(40.0), 8.0, priceW)
            val fm = g.getFontMetrics(pf)
            // Centered vertically within the whole bars-plus-number row.
            line(g, st.priceText, pf, left + barsW + m, bottomTop + (bottomH - fm.height) / 2, priceW, true)
        }

        // --- header: store name + product name (+ divider), or a banner ---
        var top = y + m
        when (st.design) {
            StickerDesign.BANNER -> {
                // Solid black band with inverted white text
                val bandH = h * 0.26
                g.color = Color.BLACK
                // The band spans the full sticker width from the outer edge, ignoring the margin.
                g.fill(Rectangle2D.Double(x, y, w, bandH))
                var ty = y + bandH * 0.12
                if (st.showStoreName && st.storeName.isNotBlank()) {
                    ty += line(g, st.storeName, font(Font.PLAIN, (h * 0.045).coerceIn(5.0, 10.0)), left, ty, innerW, true, Color(210, 210, 210))
                }
                val tf = fit(g, st.title, Font.BOLD, (h * 0.12).coerceAtMost(34.0), 8.0, innerW)
                val lines = LabelPrinter.wrap(g, st.title, tf, innerW, 2)
                for (l in lines) ty += line(g, l, tf, left, ty, innerW, true, Color.WHITE)
                // Specs start just below the band, wherever the band text ended.
                top = y + bandH + m * 0.8
            }
            StickerDesign.BIG -> {
                // Huge centered product name that fills the sticker, no divider
                if (st.showStoreName && st.storeName.isNotBlank()) {
                    top += line(g, st.storeName, font(Font.PLAIN, (h * 0.04).coerceIn(5.0, 9.0)), left, top, innerW, true)
                }
                val one = fit(g, st.title, Font.BOLD, (h * 0.19).coerceAtMost(54.0), 8.0, innerW)
                var tf: Font
                var titleLines: List<String>
                // One line is used only if it fits and stays at least 12% of the height. For h =
                // 85 pt that means at least 10.2 pt.
                if (g.getFontMetrics(one).stringWidth(st.title) <= innerW && one.size.toDouble() >= h * 0.12) {
                    tf = one; titleLines = listOf(st.title)
                } else {
                    tf = font(Font.BOLD, (h * 0.115).coerceAtMost(34.0))
                    titleLines = LabelPrinter.wrap(g, st.title, tf, innerW, 2)
                }
                // When the one-line font was rejected, sizes are tried downward in whole points,
                // allowing up to eight wrapped lines. The first size whose lines fit the room is
                // kept: 46% of height with no specs, 36% otherwise. If nothing down to 7 pt fits,
                // the earlier two-line wrap stays.
                if (tf !== one) {
                    val room = h * (if (details.isEmpty()) 0.46 else 0.36)
                    var s = tf.size.toDouble()
                    while (s >= 7) {
                        val f = font(Font.BOLD, s)
                        val ls = LabelPrinter.wrap(g, st.title, f, innerW, 8)
                        if (ls.size * g.getFontMetrics(f).height.toDouble() <= room) { tf = f; titleLines = ls; break }
                        s -= 1.0
                    }
                }
                for (l in titleLines) top += line(g, l, tf, left, top, innerW, true)
                top += m * 0.5
            }
            else -> {
                if (st.showStoreName && st.storeName.isNotBlank()) {
                    top += line(g, st.storeName, font(Font.PLAIN, (h * 0.045).coerceIn(5.0, 10.0)), left, top, innerW, true)
                }
                // The classic header wraps the title into at most two lines at 10% of height, then
                // draws a rule across the inner width.
                val tf = font(Font.BOLD, (h * 0.10).coerceAtMost(30.0))
                for (l in LabelPrinter.wrap(g, st.title, tf, innerW, 2)) {
                    top += line(g, l, tf, left, top, innerW, true)
                }
                top += m * 0.4
                g.color = Color.BLACK
                g.stroke = BasicStroke(1f)
                g.draw(Line2D.Double(left, top, left + innerW, top))
                top += m * 0.6
            }
        }

        // --- specs, sized to fill remaining space ---
        val availH = bottomTop - m * 0.6 - top
        // Specs are skipped entirely when there are none or when less than 8 pt remains.
        if (details.isEmpty() || availH < 8) return
        val rowH = availH / details.size
        // Rows share the height equally. Take 40 pt for 4 rows: rowH is 10, and the font is 72% of
        // that, 7.2, then capped at 7.5% of h and 22, and floored at 5.
        val fs = (rowH * 0.72).coerceAtMost(h * 0.075).coerceAtMost(22.0).coerceAtLeast(5.0)

        if (st.design == StickerDesign.TABLE) {
            // Boxed key|value table
            val keyW = innerW * 0.36
            // Row height is capped at 1.6 times the font, so a few rows don't spread out; the
            // table can end above bottomTop.
            val rh = min(rowH, fs * 1.6)
            val tableH = rh * details.size
            g.stroke = BasicStroke(0.8f)
            // shade the key column
            g.color = Color(235, 235, 235)
            // The key column is shaded before the outline and grid, so the lines are drawn on top
            // of the fill.
            g.fill(Rectangle2D.Double(left, top, keyW, tableH))
            g.color = Color.BLACK
            g.draw(RoundRectangle2D.Double(left, top, innerW, tableH, 4.0, 4.0))
            g.draw(Line2D.Double(left + keyW, top, left + keyW, top + tableH))
            details.forEachIndexed { i, (k, v) ->
                val ry = top + i * rh
                if (i > 0) g.draw(Line2D.Double(left, ry, left + innerW, ry))
                val kf = font(Font.BOLD, fs)
                val fm = g.getFontMetrics(kf)
                // Text is centered vertically in the row using the key font's height for both
                // columns.
                val ty = ry + (rh - fm.height) / 2
                line(g, k, kf, left + 4, ty, keyW - 8, false)
                // The value font shrinks from fs down to 5 pt to fit, while the key is only
                // shortened by ellipsis.
                line(g, v, fit(g, v, Font.PLAIN, fs, 5.0, innerW - keyW - 8), left + keyW + 4, ty, innerW - keyW - 8, false)
            }
        } else {
            // Classic clean table: bold key column, value column
            val keyW = innerW * 0.34
            var ry = top
            // The plain layout packs rows slightly tighter, at 1.45 times the font.
            val rh = min(rowH, fs * 1.45)
            for ((k, v) in details) {
                val kf = font(Font.BOLD, fs)
                val fm = g.getFontMetrics(kf)
                val ty = ry + (rh - fm.height) / 2
                line(g, "$k:", kf, left, ty, keyW - 4, false)
                line(g, v, fit(g, v, Font.PLAIN, fs, 5.0, innerW - keyW), left + keyW, ty, innerW - keyW, false)
                ry += rh
            }
        }
    }

    fun preview(st: DetailSticker, size: StickerSize, pxPerMm: Double = 6.0): BufferedImage {
        // Pixel dimensions are truncated to whole pixels.
        val wPx = (size.widthMm * pxPerMm).toInt()
        val hPx = (size.heightMm * pxPerMm).toInt()
        val img = BufferedImage(wPx, hPx, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, wPx, hPx)
        // Maps points to pixels. At 6 px/mm that is about 2.12 px per point, so draw can work in
        // points.
        val scale = pxPerMm / PT
        g.scale(scale, scale)
        draw(g, st, 0.0, 0.0, size.widthMm * PT, size.heightMm * PT)
        // The transform is reset so the grey preview border is drawn in pixel space along the
        // image edge; printed stickers get no border.
        g.transform = AffineTransform()
        g.color = Color(190, 190, 190)
        g.stroke = BasicStroke(1f)
        g.drawRect(0, 0, wPx - 1, hPx - 1)
        g.dispose()
        return img
    }

    fun print(st: DetailSticker, copies: Int, size: StickerSize, printerName: String): Pair<Boolean, String> {
        // A zero or negative count fails before any printer job is created.
        if (copies <= 0) return false to "No stickers"
        return try {
            val job = PrinterJob.getPrinterJob()
            job.jobName = "GPOS Detail Sticker"
            // A blank name keeps the job's default printer. Otherwise the name must match a
            // service, ignoring case.
            if (printerName.isNotBlank()) {
                val services = PrintServiceLookup.lookupPrintServices(null, null)
                val service = services.firstOrNull { it.name.equals(printerName, ignoreCase = true) }
                    ?: return false to "Printer not found: $printerName"
                job.printService = service
            }
            val paper = Paper()
            paper.setSize(size.widthMm * PT, size.heightMm * PT)
            // The imageable area is the whole paper, with no margins.
            paper.setImageableArea(0.0, 0.0, size.widthMm * PT, size.heightMm * PT)
            val format = PageFormat()
            format.paper = paper
            format.orientation = PageFormat.PORTRAIT
            job.setPrintable(Printable { graphics, pageFormat, pageIndex ->
                if (pageIndex >= copies) return@Printable Printable.NO_SUCH_PAGE
                val g = graphics as Graphics2D
                // Moves the origin to wherever the printer reports the imageable area.
                g.translate(pageFormat.imageableX, pageFormat.imageableY)
                draw(g, st, 0.0, 0.0, size.widthMm * PT, size.heightMm * PT)
                Printable.PAGE_EXISTS
            }, format)
            val attrs = HashPrintRequestAttributeSet()
            // Also asks the print service for a full-sticker printable area, in millimetres.
            attrs.add(MediaPrintableArea(0f, 0f, size.widthMm.toFloat(), size.heightMm.toFloat(), MediaPrintableArea.MM))
            attrs.add(JobSheets.NONE)
            job.print(attrs)
            // On success the text part carries the copy count.
            true to copies.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            // The failure text is the exception's localized message, or its toString when that is
            // null.
            false to (e.localizedMessage ?: e.toString())
        }
    }
}
