/*
 * Lays out and draws barcode labels with Java2D and sends them to a print service or to
 * RemotePrint. drawLabel is the one renderer, and both renderPreview and the print job call it. It
 * stacks an optional store name, up to two title lines, the bars from BarcodeEncoder, the barcode
 * text and an optional price inside a box given in points. Printer lookups refresh a volatile name
 * cache that cachedPrinters reads without touching the print system. Sizes are kept in millimetres
 * and turned into points through PT_PER_MM.
 */
package com.velrovel.souqpulse.utils

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterJob
import javax.print.PrintServiceLookup
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.JobSheets
import javax.print.attribute.standard.MediaPrintableArea
import javax.print.attribute.standard.PrinterIsAcceptingJobs

import kotlin.math.floor
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LabelPrinter {
    /**
     * One point is 1/72 inch and an inch is 25.4 mm, so 1 mm ≈ 2.835 pt; every millimetre size
     * goes through this factor.
     */
    private const val PT_PER_MM = 72.0 / 25.4

    private const val A4_W_MM = 210.0
    private const val A4_H_MM = 297.0
    /**
     * A sheet holds 3 × 8 = 24 labels per A4 page, filled left to right, then top to bottom.
     */
    private const val SHEET_COLS = 3
    private const val SHEET_ROWS = 8

    /** Draw one label into a box of size (w x h) points at (x, y). */
    fun drawLabel(g: Graphics2D, label: LabelContent, opts: LabelOptions, x: Double, y: Double, w: Double, h: Double) {
        // Antialiasing is set on the caller's Graphics and stays set after return.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.BLACK

        // Sizes are relative to a 50 × 30 mm reference label, and the smaller axis ratio wins so
        // nothing overflows; for example, 100 × 40 mm gives min(2.0, 1.33) = 1.33.
        val scale = min(w / (50.0 * PT_PER_MM), h / (30.0 * PT_PER_MM))
        // Padding is 2 mm at most and shrinks with the label but never grows: at scale 0.5 it is 1
        // mm ≈ 2.83 pt.
        val pad = (2.0 * PT_PER_MM) * scale.coerceAtMost(1.0)
        val cx = x + pad
        val cw = w - 2 * pad
        // cy is the running top of the next row; each draw step adds the height it used.
        var cy = y + pad

        if (opts.showStoreName && label.storeName.isNotBlank()) {
            // Point sizes are truncated to whole numbers with a floor of 5, so at scale 1 this is
            // 6 pt.
            val storeFont = Font("SansSerif", Font.PLAIN, (6.5 * scale).toInt().coerceAtLeast(5))
            val storeText = ellipsize(g, label.storeName, storeFont, cw)
            cy += drawCentered(g, storeText, storeFont, cx, cy, cw)
        }

        val titleFont = Font("SansSerif", Font.BOLD, (8.5 * scale).toInt().coerceAtLeast(6))
        // At most two title lines are drawn; any overflow ends in an ellipsis on the last line.
        for (line in wrap(g, label.productName, titleFont, cw, 2)) {
            cy += drawCentered(g, line, titleFont, cx, cy, cw)
        }
        cy += 1.0 * scale

        val numFont = Font("Monospaced", Font.PLAIN, (7 * scale).toInt().coerceAtLeast(5))
        val priceFont = Font("SansSerif", Font.BOLD, (11 * scale).toInt().coerceAtLeast(7))
        val numH = g.getFontMetrics(numFont).height.toDouble()
        // Height for the number and the price is reserved before the bars, so the bars take only
        // what is left.
        val priceH = if (opts.showPrice) g.getFontMetrics(priceFont).height.toDouble() else 0.0

        val bottom = y + h - pad
        // Bars get the remaining height but never less than 6 pt; when less is left, the rows
        // below are pushed down by the difference.
        val barAvail = (bottom - priceH - numH - cy).coerceAtLeast(6.0)
        val modules = BarcodeEncoder.encode(label.barcode)
        drawBars(g, modules, cx, cy, cw, barAvail)
        cy += barAvail

        // Number immediately under the barcode (always), price just below it.
        cy += drawCentered(g, label.barcode, numFont, cx, cy, cw)
        // The price is the last row, so the height it returns is not needed.
        if (opts.showPrice) drawCentered(g, label.priceText, priceFont, cx, cy, cw)
    }

    /**
     * Draw the module pattern as filled black runs. When the transform allows it, modules are
     * snapped to whole device pixels and the pattern is centered in the available width.
     */
    internal fun drawBars(g: Graphics2D, modules: BooleanArray, x: Double, y: Double, w: Double, h: Double) {
        // The caller's transform is saved here and restored at the end, since the snapped path
        // replaces it.
        val t = g.transform
        val n = modules.size
        // Snap to device pixels when the transform keeps px square, axis-aligned, and positive.
        val square = t.shearX == 0.0 && t.shearY == 0.0 && t.scaleX > 0 && t.scaleY > 0
        val devW = w * t.scaleX
        // px is whole device pixels per module; for example, 120 pt at scale 2.822 is 338.7 px,
        // and 95 modules give floor(3.56) = 3.
        val px = if (square) floor(devW / n).toInt() else 0
        if (px < 1) {
            // Too small to snap, or not axis-aligned: draw each module at its exact width.
            val mw = w / n
            for (i in 0 until n) if (modules[i]) g.fill(Rectangle2D.Double(x + i * mw, y, mw, h))
            return
        }
        // Snapping leaves some width unused, 338.7 − 285 = 53.7 px in that example, which is split
        // evenly on both sides.
        val drawnW = px * n
        // Origin and height are mapped to device space by hand from scale and translation, which
        // holds because the transform has no shear.
        val dx0 = (t.translateX + x * t.scaleX + (devW - drawnW) / 2).toInt()
        val dy = (t.translateY + y * t.scaleY).toInt()
        val dh = (h * t.scaleY).toInt()
        g.transform = AffineTransform()   // draw in device pixels, one run at a time
        var i = 0
        // Adjacent dark modules are merged into one rectangle, so each bar is drawn as a single
        // run with no gaps between modules.
        while (i < n) {
            if (modules[i]) {
                var l = 1
                while (i + l < n && modules[i + l]) l++
                g.fillRect(dx0 + i * px, dy, l * px, dh)
                i += l
            } else {
                i++
            }
        }
        g.transform = t
    }

    /**
     * Centers text horizontally in the box and puts its baseline one ascent below top. The width
     * comes from OmrGlyph and the height from the font metrics. The return value is the font's
     * line height, which the caller adds to its y.
     */
    private fun drawCentered(g: Graphics2D, text: String, font: Font, x: Double, top: Double, width: Double): Double {
        g.font = font
        val fm = g.fontMetrics
        val tw = OmrGlyph.width(g, text)
        OmrGlyph.draw(g, text, (x + (width - tw) / 2).toInt(), (top + fm.ascent).toInt())
        return fm.height.toDouble()
    }

    /**
     * Returns text unchanged if it fits; otherwise it cuts characters from the end until text plus
     * '…' fits. If not even one character fits, the result is '…' alone.
     */
    internal fun ellipsize(g: Graphics2D, text: String, font: Font, width: Double): String {
        val fm = g.getFontMetrics(font)
        if (fm.stringWidth(text) <= width) return text
        var s = text
        while (s.isNotEmpty() && fm.stringWidth("$s\u2026") > width) s = s.dropLast(1)
        return "$s\u2026"
    }

    /**
     * Fills lines greedily word by word; once maxLines − 1 lines are full, every remaining word
     * goes onto the last line, which ellipsize then trims.
     */
    internal fun wrap(g: Graphics2D, text: String, font: Font, width: Double, maxLines: Int): List<String> {
        val fm = g.getFontMetrics(font)
        val lines = mutableListOf<String>()
        var cur = ""
        // Blank text splits to one empty word that never yields a line, so the result is an empty
        // list.
        val words = text.trim().split(Regex("\\s+"))
        for (i in words.indices) {
            val word = words[i]
            val candidate = if (cur.isEmpty()) word else "$cur $word"
            if (fm.stringWidth(candidate) <= width) {
                cur = candidate
            } else {
                if (cur.isNotEmpty()) lines.add(cur)
                // A single word wider than the box still starts its own line and is cut by
                // ellipsize at the end.
                cur = word
                // For example, with maxLines 2, when 'A B C D' overflows after 'A B', the lines
                // are 'A B' and 'C D', with the second trimmed to fit.
                if (lines.size == maxLines - 1) {
                    cur = words.drop(i).joinToString(" ")
                    break
                }
            }
        }
        if (cur.isNotEmpty()) lines.add(cur)
        return lines.take(maxLines).map { ellipsize(g, it, font, width) }
    }

    /** Renders one label at true size, with a light outline so white labels stay visible. */
    fun renderPreview(label: LabelContent, opts: LabelOptions, size: LabelSize, pxPerMm: Double = 8.0): BufferedImage {
        // At the default 8 px/mm, a 50 × 30 mm label becomes a 400 × 240 image.
        val wPx = (size.widthMm * pxPerMm).toInt()
        val hPx = (size.heightMm * pxPerMm).toInt()
        val img = BufferedImage(wPx, hPx, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, wPx, hPx)
        // Pixels per point, 8 / 2.835 ≈ 2.822, so drawLabel can work in points as it does on
        // paper.
        val s = pxPerMm / PT_PER_MM
        g.scale(s, s)
        drawLabel(g, label, opts, 0.0, 0.0, size.widthMm * PT_PER_MM, size.heightMm * PT_PER_MM)
        // The identity transform lets the 1 px grey border sit on the image edge in pixels.
        g.transform = AffineTransform()
        g.color = Color(200, 200, 200)
        g.stroke = BasicStroke(1f)
        g.drawRect(0, 0, wPx - 1, hPx - 1)
        g.dispose()
        return img
    }

    /** Installed print services, by name. Empty when none are installed or the lookup fails. */
    fun availablePrinters(): List<String> = try {
        // Each successful lookup also replaces the cache; a failure leaves the old cache as it
        // was.
        PrintServiceLookup.lookupPrintServices(null, null).map { it.name }.also { printerCache = it }
    } catch (e: Exception) {
        emptyList()
    }

    /** Last known printer names: synchronous, instant - for showing a chosen name immediately. */
    fun cachedPrinters(): List<String> = printerCache ?: emptyList()

    /**
     * Volatile because printersAsync writes it from an IO thread while cachedPrinters may read it
     * from another.
     */
    @Volatile
    private var printerCache: List<String>? = null

    /** Looks up the installed print services on the IO dispatcher. */
    suspend fun printersAsync(): List<String> = withContext(Dispatchers.IO) { availablePrinters() }

    /** Is the chosen printer there and accepting jobs? */
    fun isReady(printerName: String): Boolean = try {
        // Matching is case-insensitive and takes the first service with that name.
        if (printerName.isBlank()) false
        else {
            val service = PrintServiceLookup.lookupPrintServices(null, null)
                .firstOrNull { it.name.equals(printerName, ignoreCase = true) }
            // A service that doesn't report the attribute gives null, which differs from
            // NOT_ACCEPTING_JOBS, so it counts as ready.
            service != null &&
                service.getAttribute(PrinterIsAcceptingJobs::class.java) !=
                PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS
        }
    } catch (e: Exception) {
        false
    }

    /**
     * @param printerName the queue to print to; blank uses the system default.
     * @return success flag, and a human-readable error (or label count) for the UI.
     */
    fun print(labels: List<LabelContent>, opts: LabelOptions, size: LabelSize, printerName: String): Pair<Boolean, String> {
        // Empty input fails before any forwarding or printer lookup.
        if (labels.isEmpty()) return false to "No labels"

        // A non-null result from forwarding is returned instead of printing locally.
        RemotePrint.forwardLabels(labels, opts, size)?.let { return it }

        // Any exception from the job is printed and returned as the error text.
        return try {
            val job = PrinterJob.getPrinterJob()
            job.jobName = "GPOS Barcode Labels"

            if (printerName.isNotBlank()) {
                // The `?: return` leaves the whole function with a failure, so an unknown name
                // never falls back to the default printer.
                val service = PrintServiceLookup.lookupPrintServices(null, null)
                    .firstOrNull { it.name.equals(printerName, ignoreCase = true) }
                    ?: return false to "Printer not found: $printerName"
                job.setPrintService(service)
            }

            // Sheets print on A4; single labels on a page of the label's own size.
            val widthMm = if (size.isSheet) A4_W_MM else size.widthMm
            val heightMm = if (size.isSheet) A4_H_MM else size.heightMm
            val paper = Paper()
            paper.setSize(widthMm * PT_PER_MM, heightMm * PT_PER_MM)
            // The imageable area is the whole page with zero margins, so label coordinates start
            // at the paper edge.
            paper.setImageableArea(0.0, 0.0, widthMm * PT_PER_MM, heightMm * PT_PER_MM)
            val pf = PageFormat().apply {
                setPaper(paper)
                orientation = PageFormat.PORTRAIT
            }

            val perPage = if (size.isSheet) SHEET_COLS * SHEET_ROWS else 1
            // For example, 50 labels on a sheet layout become pages of 24, 24 and 2; single labels
            // get one page each.
            val pages = labels.chunked(perPage)

            // Returning NO_SUCH_PAGE for an index past the list ends the job; the printing system
            // may call this more than once per page, and since drawing only reads pages, a repeat
            // draws the same output.
            job.setPrintable(Printable { page, pageFormat, pageIndex ->
                if (pageIndex >= pages.size) return@Printable Printable.NO_SUCH_PAGE
                val g = page as Graphics2D
                g.translate(pageFormat.imageableX, pageFormat.imageableY)
                val lw = size.widthMm * PT_PER_MM
                val lh = size.heightMm * PT_PER_MM
                if (size.isSheet) {
                    // The 3 × 8 grid is centered on A4: with 70 × 37 mm labels, offX is (210 −
                    // 210) / 2 = 0 and offY is (297 − 296) / 2 = 0.5 mm, in points.
                    val offX = (A4_W_MM * PT_PER_MM - SHEET_COLS * lw) / 2
                    val offY = (A4_H_MM * PT_PER_MM - SHEET_ROWS * lh) / 2
                    pages[pageIndex].forEachIndexed { i, label ->
                        val col = i % SHEET_COLS
                        // Index 4 on a page lands at col 1, row 1.
                        val row = i / SHEET_COLS
                        drawLabel(g, label, opts, offX + col * lw, offY + row * lh, lw, lh)
                    }
                } else {
                    drawLabel(g, pages[pageIndex].first(), opts, 0.0, 0.0, lw, lh)
                }
                Printable.PAGE_EXISTS
            }, pf)

            // Media printable area keyed to the chosen paper.
            val attrs = HashPrintRequestAttributeSet().apply {
                // The requested printable area matches the page, so the print service is asked for
                // the same zero-margin area.
                add(MediaPrintableArea(0f, 0f, widthMm.toFloat(), heightMm.toFloat(), MediaPrintableArea.MM))
                add(JobSheets.NONE)
            }
            job.print(attrs)
            // On success the message is the number of labels sent, as text.
            true to labels.size.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            false to (e.localizedMessage ?: e.toString())
        }
    }
}
