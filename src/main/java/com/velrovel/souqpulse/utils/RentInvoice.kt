/*
 * Draws a one-page rental invoice into an in-memory image with Java2D, then turns that image into
 * a PDF file or sends it to a printer. `render` sizes the canvas from the paper name, picks one of
 * three colour styles and hands everything to a `Painter`. The `Painter` draws header, cards, item
 * table, totals, terms and footer in a fixed order, sharing a single vertical cursor `y`.
 * `createPdf` and `print` both render at twice the base resolution and scale the image down to the
 * page size in points.
 */
package com.velrovel.souqpulse.utils

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.print.PrintServiceLookup

/**
 * Printed rental receipt — Customer & Rental cards, a rate/rent/deposit
 * table, totals with a payment-method stamp, terms and signature
 * lines. 3 designs (Classic / Modern / Minimal) x 2 paper sizes
 * (A5, A4), rendered with Java2D.
 */
object RentInvoice {

    /**
     * Display names for the design indexes; the order matches `styles`, so index 0 is Classic, 1
     * Modern and 2 Minimal.
     */
    val DESIGNS = listOf("Classic", "Modern", "Minimal")

    /**
     * Printed by `termsAndSign` only when the invoice's own terms are blank.
     */
    const val DEFAULT_TERMS =
        "1. The item is returned clean and in the same condition.\n" +
        "2. Late return is charged 1.5 × the hourly rate for every extra hour.\n" +
        "3. Damage or loss is paid by the customer.\n" +
        "4. The deposit is given back after the item is checked."

    /**
     * Colour and typeface choices for one design: `accent` for titles, `ink` for main text,
     * `muted` for labels, `line` for rules, `soft` for card fills.
     */
    private class Style(
        val accent: Color, val ink: Color, val muted: Color,
        val line: Color, val soft: Color, val zebra: Boolean, val serif: Boolean
    )

    /**
     * Indexed by the design number after it is clamped to 0..2 in `render`.
     */
    private val styles = listOf(
        // Classic
        Style(Color(0x0F766E), Color(0x0F172A), Color(0x64748B),
            Color(0xCBD5E1), Color(0xF1F5F9), zebra = false, serif = false),
        // Modern
        Style(Color(0x4F46E5), Color(0x1E1B4B), Color(0x64648C),
            Color(0xDDE0F5), Color(0xEEF0FF), zebra = true, serif = false),
        // Minimal
        Style(Color(0x1E1E1E), Color(0x141414), Color(0x6E6E6E),
            Color(0x969696), Color(0xF5F5F5), zebra = false, serif = true)
    )

    /** Serif for Minimal; falls back to a system font that can display the text. */
    private fun fontFor(serif: Boolean, text: String, bold: Boolean, size: Float): Font {
        /**
         * Sizes are rounded down to whole points and never drop below 6.
         */
        val style = if (bold) Font.BOLD else Font.PLAIN
        val base = Font(if (serif) "Serif" else "SansSerif", style, size.toInt().coerceAtLeast(6))
        /**
         * `canDisplayUpTo` returns -1 when every character of the text has a glyph in this font.
         */
        if (base.canDisplayUpTo(text) == -1) return base
        for (name in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(name, style, size.toInt().coerceAtLeast(6))
            // The family check skips names the system does not have, because Java substitutes a
            // different family for an unknown font name.
            if (f.family == name && f.canDisplayUpTo(text) == -1) return f
        }
        /**
         * If no candidate covers the text, the base font is used anyway and missing characters
         * render as the font's fallback glyph.
         */
        return base
    }

    /**
     * Canvas size in base pixels: A5 gives 874×1240, and anything else is treated as A4 at
     * 1240×1754.
     */
    private fun size(paper: String): Pair<Int, Int> =
        if (paper.equals("A5", true)) 874 to 1240 else 1240 to 1754

    fun fileName(number: String) = "Rent $number.pdf"

    // ---------------- canvas ----------------

    fun render(d: RentInvoiceData, design: Int, paper: String, scale: Int = 1): BufferedImage {
        val (w, h) = size(paper)
        // A5 shrinks every measurement and font size to 86% through `Painter.px` and
        // `Painter.font`.
        val fs = if (paper.equals("A5", true)) 0.86f else 1.0f
        val st = styles[design.coerceIn(0, styles.lastIndex)]
        val img = BufferedImage(w * scale, h * scale, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        // Scaling the graphics before painting lets all layout code use unscaled coordinates.
        g.scale(scale.toDouble(), scale.toDouble())
        g.color = Color.WHITE
        // The image starts black for TYPE_INT_RGB, so the page is filled white first.
        g.fillRect(0, 0, w, h)
        Painter(g, w, h, fs, st, d, design).paint()
        g.dispose()
        return img
    }

    /**
     * Holds one render pass; `y` is the top of the next free area and each section both reads and
     * advances it, so the call order in `paint` matters.
     */
    private class Painter(
        val g: Graphics2D,
        val w: Int, val h: Int, val fs: Float,
        val st: Style, val d: RentInvoiceData, val design: Int
    ) {
        /**
         * Page margin, e.g. 62 px on A4 and (62 × 0.86).toInt() = 53 px on A5.
         */
        val m = (62 * fs).toInt()
        val right = w - m
        var y = 0

        /**
         * Converts an A4-based measurement to the current paper, truncating, e.g. px(120) on A5 is
         * 103.
         */
        fun px(v: Int) = (v * fs).toInt()

        fun font(bold: Boolean, size: Int, text: String) =
            fontFor(st.serif, text, bold, size * fs)

        fun text(s: String, x: Int, yy: Int, size: Int = 22, bold: Boolean = false,
                 color: Color = st.ink) {
            g.font = font(bold, size, s)
            g.color = color
            OmrGlyph.draw(g, s, x, yy)
        }

        fun textR(s: String, rx: Int, yy: Int, size: Int = 22, bold: Boolean = false,
                  color: Color = st.ink) {
            g.font = font(bold, size, s)
            g.color = color
            OmrGlyph.draw(g, s, rx - OmrGlyph.width(g, s), yy)
        }

        fun textC(s: String, cx: Int, yy: Int, size: Int = 22, bold: Boolean = false,
                  color: Color = st.ink) {
            g.font = font(bold, size, s)
            g.color = color
            OmrGlyph.draw(g, s, cx - OmrGlyph.width(g, s) / 2, yy)
        }

        /**
         * Shortens the string one character at a time from the end until the text plus an ellipsis
         * fits; if nothing fits, the result is the ellipsis alone.
         */
        fun fit(s: String, maxW: Int, size: Int, bold: Boolean): String {
            g.font = font(bold, size, s)
            val fm = g.fontMetrics
            if (fm.stringWidth(s) <= maxW) return s
            var t = s
            while (t.isNotEmpty() && fm.stringWidth(t + "…") > maxW) t = t.dropLast(1)
            return t + "…"
        }

        /**
         * Greedy word wrap: explicit newlines always start a new line, and a single word wider
         * than `maxW` is kept whole on its own line instead of being broken.
         */
        fun wrap(s: String, maxW: Int, size: Int): List<String> {
            val out = mutableListOf<String>()
            g.font = font(false, size, s)
            val fm = g.fontMetrics
            for (para in s.split("\n")) {
                var cur = ""
                for (word in para.split(" ")) {
                    val t = if (cur.isEmpty()) word else "$cur $word"
                    if (fm.stringWidth(t) > maxW && cur.isNotEmpty()) {
                        out += cur
                        cur = word
                    } else cur = t
                }
                // Each paragraph adds at least one entry, so a blank line in the terms produces an
                // empty printed line.
                out += cur
            }
            return out
        }

        /**
         * Three decimals with US formatting, so the decimal separator is always a dot, e.g. 12.5
         * prints as "12.500" followed by the currency.
         */
        fun money(v: Double) = String.format(Locale.US, "%.3f", v) + " " + d.currency

        fun date(ms: Long) =
            SimpleDateFormat("EEE d MMM yyyy, h:mm a", Locale.ENGLISH).format(Date(ms))

        fun rule(yy: Int, color: Color = st.line, width: Float = 1.5f) {
            g.color = color
            g.stroke = BasicStroke(width)
            g.drawLine(m, yy, right, yy)
        }

        /**
         * Any payment code other than the three listed, including an empty one, is shown as Cash;
         * `stamp` uses the same mapping for its colour.
         */
        fun payLabel(): String = when (d.payMethod) {
            "MOBILE" -> "Mobile transfer"
            "DUE" -> "Due (pay later)"
            "CARD" -> "Card"
            else -> "Cash"
        }

        // ---------------- layout ----------------

        fun paint() {
            // Each header sets `y` to just below itself; an unknown design number falls back to
            // the Classic header.
            when (design) {
                1 -> headerModern()
                2 -> headerMinimal()
                else -> headerClassic()
            }
            y += px(26)
            cards()
            table()
            totals()
            termsAndSign()
            footer()
        }

        /**
         * Fields that are blank are left out, so the joined line has no empty separators.
         */
        fun shopLines(): String = listOfNotNull(
            d.phone.takeIf { it.isNotBlank() }?.let { "Tel $it" },
            d.cr.takeIf { it.isNotBlank() }?.let { "CR $it" },
            d.vatin.takeIf { it.isNotBlank() }?.let { "VAT $it" }
        ).joinToString("   ·   ")

        /**
         * Scales the logo to fit a square box while keeping its aspect ratio, then centres it;
         * e.g. a 300×150 logo in a 120 box gets r = 0.4, is drawn at 120×60 and is offset 30 px
         * down.
         */
        fun logoAt(x: Int, yy: Int, box: Int) {
            val lg = d.logo ?: return
            // fit, letterboxed
            val r = minOf(box.toDouble() / lg.width, box.toDouble() / lg.height)
            val lw = (lg.width * r).toInt()
            val lh = (lg.height * r).toInt()
            g.drawImage(lg, x + (box - lw) / 2, yy + (box - lh) / 2, lw, lh, null)
        }

        fun headerClassic() {
            val box = px(120)
            logoAt(m, px(54), box)
            // Without a logo the shop text moves to the left margin instead of leaving an empty
            // box.
            val tx = if (d.logo != null) m + box + px(22) else m
            // Shop texts are fitted to the width minus 300 scaled px, which keeps them clear of
            // the right-aligned title block.
            text(fit(d.shopName, right - tx - px(300), 38, true), tx, px(104), 38, true, st.accent)
            if (d.shopNameAr.isNotBlank())
                text(fit(d.shopNameAr, right - tx - px(300), 26, false), tx, px(140), 26, color = st.ink)
            text(fit(shopLines(), right - tx - px(300), 19, false), tx, px(176), 19, color = st.muted)
            // right: document title
            textR("RENTAL INVOICE", right, px(100), 34, true, st.ink)
            textR(d.number, right, px(138), 26, true, st.accent)
            textR(date(d.issuedMs), right, px(170), 19, color = st.muted)
            y = px(214)
            rule(y, st.accent, 3f)
        }

        /**
         * Full-width accent band with a translucent white circle partly off the top-right edge;
         * the white rounded square behind the logo keeps dark logos readable on the band.
         */
        fun headerModern() {
            // colored band
            val bh = px(190)
            g.color = st.accent
            g.fillRect(0, 0, w, bh)
            g.color = Color(255, 255, 255, 40)
            g.fillOval(w - px(220), -px(90), px(330), px(330))
            val box = px(112)
            g.color = Color.WHITE
            g.fillRoundRect(m, px(38), box, box, 26, 26)
            // The logo sits 6 px inside the white square on each side, hence the box shrinks by
            // 12.
            logoAt(m + px(6), px(44), box - px(12))
            val tx = m + box + px(22)
            text(fit(d.shopName, right - tx - px(290), 36, true), tx, px(86), 36, true, Color.WHITE)
            if (d.shopNameAr.isNotBlank())
                text(fit(d.shopNameAr, right - tx - px(290), 24, false), tx, px(120), 24, color = Color.WHITE)
            text(fit(shopLines(), right - tx - px(290), 18, false), tx, px(152), 18, color = Color(255, 255, 255, 220))
            textR("RENTAL INVOICE", right, px(80), 30, true, Color.WHITE)
            textR(d.number, right, px(120), 28, true, Color.WHITE)
            textR(date(d.issuedMs), right, px(152), 18, color = Color(255, 255, 255, 220))
            y = bh
        }

        /**
         * Everything here is centred on the page; the text block moves down 112 scaled px only
         * when a logo is drawn.
         */
        fun headerMinimal() {
            val cx = w / 2
            var yy = px(58)
            if (d.logo != null) {
                logoAt(cx - px(50), yy, px(100))
                yy += px(112)
            }
            textC(d.shopName.uppercase(Locale.ROOT), cx, yy + px(30), 34, true, st.ink)
            if (d.shopNameAr.isNotBlank())
                textC(d.shopNameAr, cx, yy + px(66), 24, color = st.ink)
            textC(shopLines(), cx, yy + px(98), 18, color = st.muted)
            yy += px(124)
            // Two ink rules 6 px apart form the double line under the shop details.
            rule(yy, st.ink, 2f)
            rule(yy + px(6), st.ink, 1f)
            textC("RENTAL INVOICE   ·   ${d.number}   ·   ${date(d.issuedMs)}",
                cx, yy + px(42), 21, true, st.ink)
            y = yy + px(62)
        }

        /**
         * Draws a titled label/value box at (x, yy) and returns its height so the caller can place
         * the next content below the taller of two cards.
         */
        fun card(x: Int, yy: Int, cw: Int, title: String,
                 rows: List<Pair<String, String>>): Int {
            val rowH = px(34)
            // Height is a 50 px title area, 34 px per row and 10 px padding, e.g. 5 rows give 230
            // base px.
            val ch = px(50) + rows.size * rowH + px(10)
            // The Minimal design gets an outlined rectangle; the others get a filled rounded box.
            if (design == 2) {
                g.color = st.line
                g.stroke = BasicStroke(1.2f)
                g.drawRect(x, yy, cw, ch)
            } else {
                g.color = st.soft
                g.fillRoundRect(x, yy, cw, ch, 20, 20)
            }
            text(title.uppercase(Locale.ROOT), x + px(16), yy + px(32), 18, true, st.accent)
            var ry = yy + px(50) + px(24)
            for ((k, v) in rows) {
                text(k, x + px(16), ry, 17, color = st.muted)
                val vx = x + px(150)
                // Blank values print as a dash, and values are fitted to the space right of the
                // label column.
                text(fit(v.ifBlank { "—" }, cw - px(166), 20, true), vx, ry, 20, true, st.ink)
                ry += rowH
            }
            return ch
        }

        fun cards() {
            val gap = px(20)
            // Two equal cards side by side, e.g. on A4 (1240 − 124 − 20) / 2 = 548 px wide.
            val cw = (w - 2 * m - gap) / 2
            val c = d.customer
            val a = card(m, y, cw, "Customer", listOf(
                "Name" to c.name, "Phone" to c.phone,
                c.idType to c.idNumber, "Address" to c.address, "Nationality" to c.nationality))
            // Despite its name, `days` holds whole hours between start and due, clamped at 0 when
            // the due time is earlier.
            val days = maxOf(0L, d.dueMs - d.startMs) / 3600000L
            // Builds "N d" plus "M h": 50 hours gives "2 d 2 h", 48 hours gives "2 d" because the
            // hour part is dropped, and 0 hours gives "0 h".
            val dur = (if (days / 24 > 0) "${days / 24} d " else "") + "${days % 24} h".takeIf { days % 24 > 0 || days < 24 }.orEmpty()
            val b = card(m + cw + gap, y, cw, "Rental", listOf(
                "Taken" to date(d.startMs),
                "Return by" to date(d.dueMs),
                "Duration" to dur.trim(),
                "Payment" to payLabel(),
                "Note" to d.note))
            // The cursor moves past whichever card is taller, plus a gap.
            y += maxOf(a, b) + px(24)
        }

        fun table() {
            // column x-positions, shared by header and rows
            val cName = m + px(14)
            val rateR = right - px(300)
            val rentR = right - px(150)
            val cDep = right - px(14)
            // The item name column ends 225 scaled px before the right edge of the rate column,
            // leaving room for the right-aligned rate text.
            val nameMax = rateR - px(225) - cName
            // Header band height; headings are drawn 30 px below the band top.
            val hh = px(44)
            // header band
            if (design == 2) rule(y, st.ink, 1.5f)
            else {
                // Modern uses an accent band and Classic an ink band, both with white headings;
                // Minimal uses only ink rules above and below with ink headings.
                g.color = if (design == 1) st.accent else st.ink
                g.fillRoundRect(m, y, right - m, hh, 12, 12)
            }
            val headColor = if (design == 2) st.ink else Color.WHITE
            text("ITEM", cName, y + px(30), 17, true, headColor)
            textR("RATE", rateR, y + px(30), 17, true, headColor)
            textR("RENT", rentR, y + px(30), 17, true, headColor)
            textR("DEPOSIT", cDep, y + px(30), 17, true, headColor)
            if (design == 2) rule(y + hh, st.ink, 1.5f)
            y += hh

            // A5 canvases (874 px wide) show at most 6 item rows and A4 shows 10, and extra items
            // are counted in a note below the rows.
            val maxRows = if (w < 1000) 6 else 10
            val rows = d.lines.take(maxRows)
            val rh = px(58)
            rows.forEachIndexed { i, l ->
                if (design == 1 && i % 2 == 1) {
                    g.color = st.soft
                    g.fillRect(m, y, right - m, rh)
                }
                text(fit(l.name, nameMax, 21, true), cName, y + px(26), 21, true, st.ink)
                if (l.detail.isNotBlank())
                    text(fit(l.detail, nameMax, 16, false), cName, y + px(48), 16, color = st.muted)
                textR(l.rate, rateR, y + px(34), 17, color = st.muted)
                // Rent and deposit amounts print with three decimals and no currency, while the
                // rate string is printed as stored.
                textR(String.format(Locale.US, "%.3f", l.amount), rentR, y + px(34), 20, true, st.ink)
                textR(String.format(Locale.US, "%.3f", l.deposit), cDep, y + px(34), 18, color = st.muted)
                rule(y + rh, st.line, 1f)
                y += rh
            }
            if (d.lines.size > maxRows) {
                text("+ ${d.lines.size - maxRows} more item(s)", cName, y + px(28), 17, color = st.muted)
                y += px(36)
            }
            y += px(16)
        }

        fun totals() {
            // right-aligned totals box
            val bw = px(420)
            val x = right - bw
            val rows = buildList {
                add("Rent" to money(d.rent))
                // Discount and VAT rows appear only above 0.0005, i.e. when they would not print
                // as 0.000.
                if (d.discount > 0.0005) add("Discount" to "- ${money(d.discount)}")
                if (d.vat > 0.0005) add("VAT 5%" to money(d.vat))
                add("Deposit (given back)" to money(d.deposit))
                add(("Paid (${payLabel()})" to money(d.paid)))
            }
            val rh = px(34)
            // Box height is 34 px per row plus 74 px for the balance row and padding.
            val bh = (rows.size * rh) + px(74)
            g.color = st.soft
            // In the Minimal design the box is outlined in the line colour; the other designs fill
            // it with the soft colour set just above.
            if (design == 2) {
                g.color = Color.WHITE
                g.color = st.line
                g.drawRect(x, y, bw, bh)
            } else g.fillRoundRect(x, y, bw, bh, 20, 20)
            var ry = y + px(30)
            for ((k, v) in rows) {
                text(k, x + px(16), ry, 19, color = st.muted)
                textR(v, x + bw - px(16), ry, 19, true, st.ink)
                ry += rh
            }
            // total row
            ruleBetween(x + px(12), x + bw - px(12), ry - px(14))
            // A balance above 0.0005 is shown in red as BALANCE DUE; otherwise it is green PAID IN
            // FULL.
            val due = d.balance > 0.0005
            text(if (due) "BALANCE DUE" else "PAID IN FULL", x + px(16), ry + px(22), 21, true,
                if (due) Color(0xB91C1C) else Color(0x15803D))
            textR(money(d.balance), x + bw - px(16), ry + px(22), 25, true,
                if (due) Color(0xB91C1C) else Color(0x15803D))

            // payment-method stamp on the left
            stamp(m, y, right - bw - px(24))
            // Advances past the totals box only; the stamp is drawn within the same vertical span.
            y += bh + px(26)
        }

        fun ruleBetween(x1: Int, x2: Int, yy: Int) {
            g.color = st.line
            g.stroke = BasicStroke(1.2f)
            g.drawLine(x1, yy, x2, yy)
        }

        fun stamp(x: Int, yy: Int, mw: Int) {
            val label = payLabel().uppercase(Locale.ROOT)
            val fg = when (d.payMethod) {
                "MOBILE" -> Color(0x7C3AED)
                "DUE" -> Color(0xB91C1C)
                "CARD" -> Color(0x2563EB)
                else -> Color(0x15803D)
            }
            // tinted badge with an outline
            g.font = font(true, 26, label)
            val tw = g.fontMetrics.stringWidth(label)
            // The badge is 50 scaled px wider than the label, but never wider than the space it is
            // given.
            val bw = minOf(mw, tw + px(50))
            // Same hue as the outline at alpha 30, giving a light tint behind the text.
            g.color = Color(fg.red, fg.green, fg.blue, 30)
            g.fillRoundRect(x, yy + px(10), bw, px(64), 18, 18)
            g.color = fg
            g.stroke = BasicStroke(3f)
            g.drawRoundRect(x, yy + px(10), bw, px(64), 18, 18)
            textC(label, x + bw / 2, yy + px(54), 26, true, fg)
            text("Payment method", x, yy + px(100), 16, color = st.muted)
        }

        fun termsAndSign() {
            val terms = d.terms.ifBlank { DEFAULT_TERMS }
            text("TERMS", m, y + px(20), 17, true, st.accent)
            var ty = y + px(46)
            // Terms wrap to the full content width and are cut to 5 lines on A5 or 8 on A4, or
            // fewer when further lines would push the signatures into the footer.
            for (l in wrap(terms, right - m, 17).take(if (w < 1000) 5 else 8)) {
                if (ty + px(22) > h - px(230)) break
                text(l, m, ty, 17, color = st.muted)
                ty += px(25)
            }
            // Signatures go below the terms but never higher than 230 scaled px above the page
            // bottom, so short invoices still sign near the foot.
            y = maxOf(ty + px(22), h - px(230))
            // signature lines
            val sw = (w - 2 * m - px(60)) / 2
            g.color = st.ink
            g.stroke = BasicStroke(1.2f)
            g.drawLine(m, y + px(60), m + sw, y + px(60))
            g.drawLine(right - sw, y + px(60), right, y + px(60))
            text("Customer signature", m, y + px(86), 17, color = st.muted)
            text("Shop signature / stamp", right - sw, y + px(86), 17, color = st.muted)
        }

        fun footer() {
            // The footer is placed from the page bottom, not from `y`, so it stays in the same
            // spot regardless of content height.
            val fy = h - px(54)
            rule(fy - px(22), st.line, 1f)
            textC("Thank you for renting with us  ·  ${d.shopName}", w / 2, fy, 17, color = st.muted)
        }
    }

    // ---------------- output ----------------

    private fun pagePoints(paper: String): Pair<Int, Int> =
        if (paper.equals("A5", true)) 420 to 595 else 595 to 842

    /**
     * Renders at scale 2 and embeds the image as a JPEG at quality 0.93 on a page of A5 (420×595)
     * or A4 (595×842) points; on any exception it prints the stack trace and returns null.
     */
    fun createPdf(d: RentInvoiceData, design: Int, paper: String): File? = try {
        val img = render(d, design, paper, scale = 2)
        val (pw, ph) = pagePoints(paper)
        val file = File(InvoicePdf.invoicesFolder(), fileName(d.number))
        PdfUtils.writeImagePdf(listOf(PdfUtils.encodeJpeg(img, 0.93f)), file,
            img.width, img.height, pw, ph)
        file
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Returns a success flag with either the chosen printer's name or a message suited for showing
     * to the user.
     */
    fun print(d: RentInvoiceData, design: Int, paper: String, printerName: String): Pair<Boolean, String> {
        return try {
            // A null lookup result is treated as no printers.
            val services = PrintServiceLookup.lookupPrintServices(null, null) ?: emptyArray()
            val service = if (printerName.isNotBlank())
                // A non-blank name matches the first service whose name equals it or contains it,
                // both ignoring case; a blank name uses the system default printer.
                services.firstOrNull { it.name.equals(printerName, true) || it.name.contains(printerName, true) }
            else PrintServiceLookup.lookupDefaultPrintService()
            // Refuse virtual/file writers (PDF, XPS, OneNote, fax): they only save files.
            val toFile = Regex("pdf|xps|onenote|fax", RegexOption.IGNORE_CASE)
            when {
                service == null -> false to "no printer found" +
                    (if (printerName.isNotBlank()) " (\"$printerName\")" else "")
                // Printers whose names contain pdf, xps, onenote or fax are refused before any
                // rendering.
                toFile.containsMatchIn(service.name) -> false to
                    "choose your printer in Settings → Printer (\"${service.name}\" only saves files)"
                else -> {
                    val img = render(d, design, paper, scale = 2)
                    val pj = PrinterJob.getPrinterJob()
                    pj.printService = service
                    pj.jobName = "GPOS ${d.number}"
                    val pf = pj.defaultPage()
                    // Only page index 0 exists, so the job prints a single page.
                    pj.setPrintable(Printable { graphics, pageFormat, index ->
                        if (index > 0) return@Printable Printable.NO_SUCH_PAGE
                        // Drawing happens on a copy of the printer graphics so the translation
                        // does not affect the caller's context.
                        val gg = graphics.create() as Graphics2D
                        gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                        val (pw, ph) = pagePoints(paper)
                        // Fits the page size in points into the printable area without enlarging
                        // it; e.g. A4 595×842 in a 540×780 area gives min(0.908, 0.926) ≈ 0.908.
                        val ratio = minOf(
                            pageFormat.imageableWidth / pw,
                            pageFormat.imageableHeight / ph
                        ).coerceAtMost(1.0)
                        val dw = pw * ratio
                        val dh = ph * ratio
                        // The image is placed at the top-left of the printable area, not centred.
                        gg.translate(pageFormat.imageableX, pageFormat.imageableY)
                        gg.drawImage(img, 0, 0, dw.toInt(), dh.toInt(), null)
                        gg.dispose()
                        Printable.PAGE_EXISTS
                    }, pf)
                    // Any exception from printing falls through to the catch below and is returned
                    // as the failure message.
                    pj.print()
                    true to service.name
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false to (e.localizedMessage ?: e.toString())
        }
    }
}
