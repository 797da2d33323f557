/*
 * Builds a multi-page report PDF by laying sections out as cards, drawing each page with Java2D
 * and passing the page images to PdfUtils. export first packs every Section into two columns and
 * starts a new page whenever neither column has room above BOTTOM. It then renders each page's
 * card list through renderPage and writes all the JPEGs in one call. renderPage draws the store
 * header and footer on every page, the headline tiles only on page 0, and then the placed cards.
 * The text helpers all share one Graphics2D, so each sets its own font before it measures or
 * draws.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate

/**
 * Compact "All Report" PDF: metric tiles on top, then the sections as dense
 * two-column cards (key/value rows). Overflow continues on extra pages.
 * Renders via Java2D and embeds the pages as JPEGs (reuses
 * [PdfUtils.encodeJpeg] / [PdfUtils.writeImagePdf]); text is drawn via [OmrGlyph].
 */
object AllReportPdf {

    private const val PAGE_W = 1240   // A4 @ 150dpi
    private const val PAGE_H = 1754
    private const val M = 70
    private const val GAP = 20
    /**
     * Lowest y a card may reach; the 110 px below it hold the footer rule and timestamp.
     */
    private const val BOTTOM = PAGE_H - 110

    /**
     * Each line is label, value and a strong flag; strong rows draw the label bold and the value
     * in the section color. argb goes through Color(Int), so its alpha byte is ignored.
     */
    class Section(val title: String, val argb: Int, val lines: List<Triple<String, String, Boolean>>)

    /**
     * A section together with its pixel rectangle on one page, as computed by export's packing
     * loop.
     */
    private class Placed(val section: Section, val x: Int, val y: Int, val w: Int, val h: Int)

    // Card metrics: header height, row height and bottom padding.
    private const val HEAD_H = 66
    private const val LINE_H = 42
    private const val PAD = 18

    /**
     * Runs of characters outside ASCII letters, digits and the Arabic and Bengali blocks collapse
     * to one underscore, so "This Month" and "Main Branch" give "This_Month_Main_Branch". Edge
     * underscores are trimmed, the result is cut to 50 chars, an empty result becomes Report, and
     * today's ISO date is appended.
     */
    fun fileName(periodLabel: String, branchLabel: String): String {
        val raw = "${periodLabel}_${branchLabel}"
        val safe = raw.replace(Regex("[^A-Za-z0-9\\u0600-\\u06FF\\u0980-\\u09FF]+"), "_")
            .trim('_').take(50).ifBlank { "Report" }
        return "All_Report_${safe}_${LocalDate.now()}.pdf"
    }

    /**
     * Returns true after the PDF is written and false on any Exception, which is printed rather
     * than rethrown.
     */
    fun export(
        headline: List<Pair<String, String>>,
        sections: List<Section>,
        title: String,
        settings: PosSettings,
        periodLabel: String,
        branchLabel: String,
        target: File,
    ): Boolean {
        return try {
            // Two-column packing onto as many pages as needed; the
            // tall metrics row only appears on page 1.
            val colW = (PAGE_W - 2 * M - GAP) / 2
            val firstTop = 240 + 400    // below header + tile row
            // Later pages start cards just below the Period line, since they have no tile row.
            val nextTop = 300
            // The list starts with one page, so an empty sections list still yields a single page
            // with header and tiles.
            val pages = mutableListOf<MutableList<Placed>>(mutableListOf())
            // Next free y for the left and right column; on page 1 both start below the tile row.
            val ys = intArrayOf(firstTop, firstTop)
            for (s in sections) {
                // Card height follows row count, so a 5-line section is 66 + 5*42 + 18 = 294 px.
                val h = HEAD_H + s.lines.size * LINE_H + PAD
                // Prefer the shorter column, with ties going left.
                var col = if (ys[0] <= ys[1]) 0 else 1
                // On overflow, try the other column; if neither fits, open a new page and restart
                // both columns at nextTop.
                if (ys[col] + h > BOTTOM) {
                    val other = 1 - col
                    if (ys[other] + h <= BOTTOM) {
                        col = other
                    } else {
                        pages.add(mutableListOf())
                        ys[0] = nextTop; ys[1] = nextTop; col = 0
                    }
                }
                // x is 70 for the left column and 70 + 540 + 20 = 630 for the right.
                pages.last().add(Placed(s, M + col * (colW + GAP), ys[col], colW, h))
                ys[col] += h + GAP
            }
            // Every page is rendered and encoded before writing; the index and pages.size feed the
            // "Page n of m" label.
            val jpegs = pages.mapIndexed { i, pl ->
                PdfUtils.encodeJpeg(renderPage(pl, headline, title, settings, periodLabel, branchLabel, i, pages.size))
            }
            PdfUtils.writeImagePdf(jpegs, target, PAGE_W, PAGE_H)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // ── rendering (Java2D) ─────────────────────────────────────────────────

    private val ink = Color(15, 23, 42)
    private val muted = Color(100, 116, 139)
    private val lineColor = Color(226, 232, 240)
    private val banner = Color(30, 41, 59)

    private fun renderPage(
        placed: List<Placed>, headline: List<Pair<String, String>>, title: String,
        s: PosSettings, periodLabel: String, branchLabel: String, pageIndex: Int, pageCount: Int,
    ): BufferedImage {
        // RGB without alpha, so the white fill below becomes the JPEG background.
        val img = BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.WHITE; g.fillRect(0, 0, PAGE_W, PAGE_H)
        val right = PAGE_W - M

        // Header
        g.color = banner; g.fillRect(0, 0, PAGE_W, 150)
        g.color = Color.WHITE
        text(g, s.storeNameEn, M, 70, Font.BOLD, 36)
        if (s.storeNameAr.isNotBlank()) textRight(g, s.storeNameAr, right, 70, Font.BOLD, 34)
        // Only non-blank contact fields are joined, so missing ones leave no stray separators.
        val info = listOfNotNull(
            s.storePhoneNumber.takeIf { it.isNotBlank() }?.let { "TEL: $it" },
            s.storeVatin.takeIf { it.isNotBlank() }?.let { "VATIN: $it" },
            s.storeCrNumber.takeIf { it.isNotBlank() }?.let { "CR: $it" },
        ).joinToString("  |  ")
        g.color = Color(203, 213, 225); text(g, info, M, 115, Font.PLAIN, 20)

        g.color = ink; text(g, title, M, 220, Font.BOLD, 32)
        g.color = Color(37, 99, 235); textRight(g, branchLabel, right, 220, Font.BOLD, 28)
        g.color = muted
        text(g, "Period: $periodLabel", M, 258, Font.PLAIN, 20)
        textRight(g, "Page ${pageIndex + 1} of $pageCount", right, 258, Font.PLAIN, 20)

        // Metric tiles (first page only)
        if (pageIndex == 0) {
            val gap = 14
            // At most five tiles in a single row. Tile width is recomputed
            // from the shown count so they spread evenly across the page.
            val shown = headline.take(5)
            // With five tiles, (1240 - 140 - 56) / 5 = 208 px each.
            val w = (PAGE_W - 2 * M - gap * (shown.size - 1)) / shown.size
            shown.forEachIndexed { i, (label, value) ->
                val x = M + i * (w + gap)
                // Loss is matched in the label in English (ignoring case), Arabic or Bengali; only
                // tile index 3 uses the result.
                val isLoss = label.contains("Loss", true) ||
                    label.contains("خسارة") || label.contains("লোকসান")
                val tint = when (i) {
                    0 -> Color(5, 150, 105)
                    1 -> Color(37, 99, 235)
                    2 -> Color(220, 38, 38)
                    3 -> if (isLoss) Color(220, 38, 38) else Color(21, 128, 61) // red when the label marks a loss
                    else -> Color(217, 119, 6)
                }
                g.color = Color(tint.red, tint.green, tint.blue, 25)   // ~10% fill
                g.fillRoundRect(x, 300, w, 150, 22, 22)
                g.color = tint; g.stroke = BasicStroke(2.5f)
                g.drawRoundRect(x, 300, w, 150, 22, 22)
                // Label and value are both ellipsized to the tile width minus 30 px of padding.
                g.color = muted; text(g, fit(g, label, w - 30, Font.PLAIN, 20), x + 20, 350, Font.PLAIN, 20)
                g.color = tint; text(g, fit(g, value, w - 30, Font.BOLD, 30), x + 20, 415, Font.BOLD, 30)
            }
        }

        // Sections — colored border + faint tint of same color, mild corner radius
        for (p in placed) {
            val c = Color(p.section.argb)
            // subtle fill tinted with section color
            g.color = Color(c.red, c.green, c.blue, 18); g.fillRoundRect(p.x, p.y, p.w, p.h, 24, 24)
            // clear colored border
            g.color = Color(c.red, c.green, c.blue, 140); g.stroke = BasicStroke(3f)
            g.drawRoundRect(p.x, p.y, p.w, p.h, 24, 24)
            // header: small dot + bold colored title + underline in section tint
            g.color = c; g.fillOval(p.x + PAD, p.y + 24, 18, 18)
            // The title starts 30 px in, past the 18 px dot, and its width budget shrinks by the
            // same 30.
            text(g, fit(g, p.section.title, p.w - 2 * PAD - 30, Font.BOLD, 24), p.x + PAD + 30, p.y + 42, Font.BOLD, 24)
            g.color = Color(c.red, c.green, c.blue, 90); g.stroke = BasicStroke(1.5f)
            // The underline sits 10 px above the header's bottom, just above the first row.
            g.drawLine(p.x + PAD, p.y + HEAD_H - 10, p.x + p.w - PAD, p.y + HEAD_H - 10)
            // rows: label left, value right
            p.section.lines.forEachIndexed { i, (k, v, strong) ->
                val ly = p.y + HEAD_H + i * LINE_H + 28
                val style = if (strong) Font.BOLD else Font.PLAIN
                // value in section color when strong
                g.color = if (strong) c else ink
                // The value is measured with the font that textRight selects for it, so the label
                // budget below can subtract its width.
                g.font = fontFor(v, Font.BOLD, 20)
                val vw = g.fontMetrics.stringWidth(v)
                textRight(g, v, p.x + p.w - PAD, ly, Font.BOLD, 20)
                // label fills remaining width, truncated so it never draws
                // over the value.
                g.color = ink
                // The label gets the card width minus padding, the value width and a 24 px gap;
                // values are never truncated. A row's baseline is 28 px into its 42 px slot, so
                // row 0 of a card at y=640 draws at 734.
                text(g, fit(g, k, p.w - 2 * PAD - vw - 24, style, 19), p.x + PAD, ly, style, 19)
            }
        }

        // Footer
        g.color = lineColor; g.stroke = BasicStroke(1f); g.drawLine(M, PAGE_H - 80, right, PAGE_H - 80)
        g.color = muted
        // The timestamp is read as each page renders.
        text(g, "Generated by GPOS  •  ${CurrencyUtils.nowTimestamp()}", M, PAGE_H - 48, Font.PLAIN, 16)

        // Releases the graphics context before the image is handed off for encoding.
        g.dispose(); return img
    }

    /**
     * Uses logical SansSerif when it can show every character. Otherwise it tries the named fonts
     * in order, keeping one only if the system resolved that exact family and it covers the whole
     * string. If none qualify, SansSerif is returned anyway.
     */
    private fun fontFor(text: String, style: Int, size: Int): Font {
        val base = Font(Font.SANS_SERIF, style, size)
        if (base.canDisplayUpTo(text) == -1) return base
        for (name in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(name, style, size)
            if (f.family == name && f.canDisplayUpTo(text) == -1) return f
        }
        return base
    }

    /**
     * Picks a font for the string's script, then leaves the drawing at (x, y) to OmrGlyph.
     */
    private fun text(g: Graphics2D, s: String, x: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size)
        OmrGlyph.draw(g, s, x, y)
    }

    /**
     * Right-aligns by subtracting OmrGlyph's measured width from rightX.
     */
    private fun textRight(g: Graphics2D, s: String, rightX: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size)
        OmrGlyph.draw(g, s, rightX - OmrGlyph.width(g, s), y)
    }

    /**
     * Returns s unchanged when it fits; otherwise it drops trailing characters until the text plus
     * an ellipsis fits. If nothing fits, only the ellipsis is returned.
     */
    private fun fit(g: Graphics2D, s: String, maxWidth: Int, style: Int, size: Int): String {
        g.font = fontFor(s, style, size)
        val fm = g.fontMetrics
        if (fm.stringWidth(s) <= maxWidth) return s
        var t = s
        while (t.isNotEmpty() && fm.stringWidth("$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }
}
