/*
 * Draws a list of needed items as fixed-size page images and turns them into a PDF with a supplier
 * name and store branding. paginate splits the list into pages first, and both preview and export
 * depend on that split. renderPage then draws one page from the settings, the page's rows and the
 * running row offset, using the text helpers to pick fonts and shorten long text. preview renders
 * only the requested page, while export renders every page, encodes each as JPEG and hands the set
 * to PdfUtils.writeImagePdf.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File

/**
 * Renders a list of [WantedItem]s as a paginated "items needed" document and writes it
 * through the shared image-PDF writer ([PdfUtils]).
 */
object WantedPdf {

    private const val PAGE_W = 1240
    private const val PAGE_H = 1754
    private const val M = 70                 // left/right margin
    private const val ROW_H = 58
    private const val TABLE_TOP_FIRST = 400  // first page has the "To" card above the table
    private const val TABLE_TOP_NEXT = 200
    private const val BOTTOM = 1604

    private val ink = Color(15, 23, 42)
    private val muted = Color(100, 116, 139)
    private val line = Color(226, 232, 240)
    private val accent = Color(79, 70, 229)
    private val banner = Color(30, 41, 59)

    /** Default save location: ~/Documents/GPOS Items Needed (created if missing). */
    fun defaultFolder(): File {
        // If Documents is missing or not a directory, the folder is created under the home
        // directory instead, and the mkdirs result is not checked.
        val docs = File(System.getProperty("user.home"), "Documents")
        val base = if (docs.isDirectory) docs else File(System.getProperty("user.home"))
        return File(base, "GPOS Items Needed").apply { mkdirs() }
    }

    fun fileName(toName: String): String {
        // Runs of characters other than ASCII letters, digits and the Arabic and Bengali Unicode
        // blocks become one underscore; leading and trailing underscores are trimmed and the
        // result is capped at 30 chars, so "Fresh & Co." becomes "Fresh_Co".
        val safe = toName.replace(Regex("[^A-Za-z0-9\\u0600-\\u06FF\\u0980-\\u09FF]+"), "_")
            .trim('_').take(30)
        val who = if (safe.isNotBlank()) "${safe}_" else ""
        // Gives yyyyMMdd_HHmmss. The date and time come from two separate now() calls.
        val stamp = java.time.LocalDate.now().toString().replace("-", "") + "_" +
            java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"))
        return "Items_Needed_$who$stamp.pdf"
    }

    /**
     * Page one holds 19 rows because the "To" card sits above its table, and later pages hold 23.
     * With these counts the last row ends at y=1556 on page one (454 + 19×58) and at y=1588 on
     * later pages (254 + 23×58), both above the footer at 1684.
     */
    private fun paginate(items: List<WantedItem>): List<List<WantedItem>> {
        val first = 19
        val next = 23
        val pages = mutableListOf<List<WantedItem>>()
        var remaining = items
        var cap = first
        // A do-while always yields at least one page, even an empty one for an empty list, so
        // callers can rely on a non-empty result. For example, 50 items split into 19, 23 and 8.
        do {
            pages += remaining.take(cap)
            remaining = remaining.drop(cap)
            cap = next
        } while (remaining.isNotEmpty())
        return pages
    }

    /** Render a single page (for on-screen preview). Returns the page image and the total page count. */
    fun preview(items: List<WantedItem>, settings: PosSettings, toName: String, pageIndex: Int): Pair<BufferedImage, Int> {
        val pages = paginate(items)
        // Out-of-range requests are clamped to the first or last page. pages is never empty, so
        // lastIndex is at least 0.
        val idx = pageIndex.coerceIn(0, pages.lastIndex)
        val pageItems = pages[idx]
        // This is the number of rows on earlier pages, so row numbering continues across pages. On
        // page index 2 it is 19 + 23 = 42, and the first row shows 43.
        val startIndex = pages.take(idx).sumOf { it.size }
        return renderPage(items, settings, toName, pageItems, idx, pages.size, startIndex) to pages.size
    }

    /** Render every page and write the PDF. Returns true on success. */
    fun export(items: List<WantedItem>, settings: PosSettings, toName: String, target: File): Boolean = try {
        val pages = paginate(items)
        var start = 0
        // start is changed inside the lambda. This is correct only because mapIndexed visits pages
        // in order.
        val jpegs = pages.mapIndexed { i, pageItems ->
            val img = renderPage(items, settings, toName, pageItems, i, pages.size, start)
            start += pageItems.size
            PdfUtils.encodeJpeg(img)
        }
        PdfUtils.writeImagePdf(jpegs, target, PAGE_W, PAGE_H)
        true
    } catch (e: Exception) {
        // Any failure in rendering, encoding or writing is printed and reported as false, not
        // thrown.
        e.printStackTrace(); false
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    private fun renderPage(
        all: List<WantedItem>,
        s: PosSettings,
        toName: String,
        rows: List<WantedItem>,
        pageIndex: Int,
        pageCount: Int,
        startIndex: Int
    ): BufferedImage {
        val img = BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        // White canvas + dark header band.
        g.color = Color.WHITE; g.fillRect(0, 0, PAGE_W, PAGE_H)
        g.color = banner; g.fillRect(0, 0, PAGE_W, 150)
        g.color = Color.WHITE
        text(g, s.storeNameEn, M, 70, Font.BOLD, 36)
        if (s.storeNameAr.isNotBlank()) textRight(g, s.storeNameAr, PAGE_W - M, 70, Font.BOLD, 34)
        // Branch + phone line.
        val phone = s.storePhoneNumber.takeIf { it.isNotBlank() }?.let { "TEL: $it" }
        val contact = listOfNotNull(
            s.branchLocation.takeIf { it.isNotBlank() },
            phone
        ).joinToString("  |  ")
        g.color = Color(203, 213, 225)
        text(g, contact, M, 115, Font.PLAIN, 20)

        // Title row + meta.
        g.color = ink
        text(g, "ITEMS NEEDED", M, 225, Font.BOLD, 38)
        g.color = accent
        // The totals use the whole list, not this page's rows, so every page shows the same
        // summary.
        val qtyTotal = all.sumOf { it.qty }
        textRight(g, "${all.size} items · $qtyTotal pcs", PAGE_W - M, 225, Font.BOLD, 26)
        g.color = muted
        text(g, "Date: ${java.time.LocalDate.now()}", M, 268, Font.PLAIN, 22)
        textRight(g, "Page ${pageIndex + 1} of $pageCount", PAGE_W - M, 268, Font.PLAIN, 20)

        // "To" card on the first page only.
        var tableTop = TABLE_TOP_NEXT
        if (pageIndex == 0) {
            tableTop = TABLE_TOP_FIRST
            g.color = Color(248, 250, 252)
            g.fillRoundRect(M, 295, PAGE_W - M * 2, 80, 22, 22)
            g.color = line
            g.stroke = BasicStroke(1.5f)
            g.drawRoundRect(M, 295, PAGE_W - M * 2, 80, 22, 22)
            g.color = muted; text(g, "To", M + 26, 345, Font.PLAIN, 20)
            // The name is cut to 420 px with an ellipsis, and a blank name prints "Supplier".
            g.color = ink; text(g, fit(g, toName.ifBlank { "Supplier" }, 420, Font.BOLD, 26), M + 80, 345, Font.BOLD, 26)
            g.color = muted
            textRight(g, "Please supply the items below and send your price.", PAGE_W - M - 26, 345, Font.PLAIN, 21)
        }

        // Table header.
        val right = PAGE_W - M
        val cNo = M + 14
        val cName = M + 90
        val cBarcode = M + 620
        // Qty is right-aligned to this x, so its header and values line up on their right edge
        // while other columns start at their left x.
        val cQtyR = M + 900          // qty right edge
        val cNote = M + 930
        g.color = Color(241, 245, 249)
        g.fillRoundRect(M, tableTop, PAGE_W - M * 2, 54, 14, 14)
        g.color = Color(51, 65, 85)
        text(g, "#", cNo, tableTop + 36, Font.BOLD, 21)
        text(g, "Item", cName, tableTop + 36, Font.BOLD, 21)
        text(g, "Barcode", cBarcode, tableTop + 36, Font.BOLD, 21)
        textRight(g, "Qty", cQtyR, tableTop + 36, Font.BOLD, 21)
        text(g, "Note", cNote, tableTop + 36, Font.BOLD, 21)

        // Rows.
        var y = tableTop + 54
        rows.forEachIndexed { i, it ->
            if (i % 2 == 1) { g.color = Color(248, 250, 252); g.fillRect(M, y, PAGE_W - M * 2, ROW_H) }
            g.color = muted; text(g, "${startIndex + i + 1}", cNo, y + 38, Font.PLAIN, 21)
            // Name is limited to 510 px, barcode to 190 px and note to 156 px (right 1170 minus
            // cNote 1000 minus 14), so neither column spills into the next.
            g.color = ink; text(g, fit(g, it.name, cBarcode - cName - 20, Font.BOLD, 24), cName, y + 38, Font.BOLD, 24)
            g.color = muted; text(g, fit(g, it.barcode, cQtyR - cBarcode - 90, Font.PLAIN, 19), cBarcode, y + 38, Font.PLAIN, 19)
            g.color = accent; textRight(g, "${it.qty}", cQtyR, y + 38, Font.BOLD, 26)
            g.color = ink; text(g, fit(g, it.note, right - cNote - 14, Font.PLAIN, 20), cNote, y + 38, Font.PLAIN, 20)
            g.color = line; g.drawLine(M, y + ROW_H, right, y + ROW_H)
            y += ROW_H
        }

        // Footer.
        g.color = muted
        // Only the last page gets the thank-you line. Every other page says the list continues.
        val footer = if (pageIndex == pageCount - 1) "Thank you · ${s.storeNameEn}" else "Continued on the next page…"
        text(g, footer, M, PAGE_H - 70, Font.PLAIN, 20)

        g.dispose()
        return img
    }

    // ── Text helpers (script-aware) ──────────────────────────────────────────

    private fun fontFor(text: String, style: Int, size: Int): Font {
        val logical = Font("SansSerif", style, size)
        // canDisplayUpTo returns -1 only when every character has a glyph. Otherwise the listed
        // families are tried in order, and SansSerif is used if none can show all the text.
        if (logical.canDisplayUpTo(text) == -1) return logical
        for (name in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(name, style, size)
            // The family check is needed because Font falls back to a default family when the
            // named one is not installed, and that default would wrongly pass the glyph test.
            if (f.family == name && f.canDisplayUpTo(text) == -1) return f
        }
        return logical
    }

    private fun text(g: Graphics2D, s: String, x: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size); g.drawString(s, x, y)
    }

    private fun textRight(g: Graphics2D, s: String, rightX: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size)
        // The font is set before reading fontMetrics, so the width is measured in the font the
        // text is drawn with.
        g.drawString(s, rightX - g.fontMetrics.stringWidth(s), y)
    }

    private fun fit(g: Graphics2D, s: String, maxWidth: Int, style: Int, size: Int): String {
        g.font = fontFor(s, style, size)
        if (g.fontMetrics.stringWidth(s) <= maxWidth) return s
        var t = s
        // Characters are dropped from the end until the text plus the ellipsis fits. If even "…"
        // alone is too wide, the loop empties t and returns just "…".
        while (t.isNotEmpty() && g.fontMetrics.stringWidth("$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }
}
