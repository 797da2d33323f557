/*
 * Builds the customer ticket for a repair job in two layouts and turns it into a PDF, a print job
 * or ESC/POS bytes. The narrow raster slip is drawn top-down on a tall scratch canvas and then
 * cropped. The full-page sheet has a fixed size and lays everything out in percentages of the page
 * width. The job id becomes a JOB code that parse and find map back to a job when scanned or
 * typed. Each renderer's local helpers share one running y cursor and each advances it by the
 * height it drew, so they must be called in page order; the object keeps no mutable state.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.RepairJob
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import javax.print.PrintServiceLookup

/**
 * Repair/service "job slip" — the ticket the customer is left holding.
 *
 * [render] draws the thermal slip, [renderPage] the full A4/A5 sheet; both feed
 * the PDF export and printing.
 */
object ServiceJobSlip {

    /**
     * A5 sheet width in millimetres, used for PDF page size and print scaling; A5_DOTS is a raster
     * width that render can be given.
     */
    private const val A5_MM = 148.0
    private const val A5_DOTS = 864

    /** The code encoded in the barcode: the internal job id, zero-padded. */
    fun barcodeValue(job: RepairJob): String = "JOB%04d".format(Locale.US, job.id)

    /** Accepts the barcode and hand-typed forms such as JOB0042 or JOB-42. */
    fun parse(code: String): Long? {
        // The optional dash and any leading zeros are consumed before up to nine digits are
        // captured, so JOB-0042 and job42 both give 42. Nine digits always fit a Long. takeIf then
        // rejects zero, so JOB0000 gives null.
        val m = Regex("^JOB-?0*(\\d{1,9})$", RegexOption.IGNORE_CASE).find(code.trim())
        return m?.groupValues?.get(1)?.toLongOrNull()?.takeIf { it > 0 }
    }

    /**
     * Only checks the shape of the code and does not confirm that a job exists. Unlike parse, it
     * also accepts the JBM prefix.
     */
    fun looksLikeJob(code: String): Boolean =
        code.trim().matches(Regex("^(JOB|JBM)-?\\d{1,9}$", RegexOption.IGNORE_CASE))

    /** Resolve a scan/typed code to a job. JOB codes are an exact id lookup;
     *  a JBM code returns the first job whose remote number has the same digits. */
    fun find(code: String, jobs: List<RepairJob>): RepairJob? {
        // A code that parses as a JOB code returns here even when no job has that id, so it never
        // falls through to the JBM match.
        parse(code)?.let { id -> return jobs.find { it.id == id } }

        // Input that is not a JOB code must have the JBM shape or the method returns null. Leading
        // zeros are dropped, so JBM-007 compares as 7.
        val digits = Regex("^JBM-?0*(\\d{1,9})$", RegexOption.IGNORE_CASE)
            .find(code.trim())?.groupValues?.get(1)?.toLongOrNull() ?: return null
        // Each job's remoteNumber is parsed the same way and compared as a number, so JBM-7
        // matches JBM007. Jobs whose remoteNumber lacks the JBM form give null and never match.
        return jobs
            .firstOrNull { Regex("^JBM-?0*(\\d+)$", RegexOption.IGNORE_CASE)
                .find(it.remoteNumber)?.groupValues?.get(1)?.toLongOrNull() == digits }
    }

    /**
     * Draws on a white canvas 2000 pixels tall, then crops it to the height used plus 30, capped
     * at 2000, so anything below row 2000 is cut off. widthDots sets only the canvas width; fonts
     * and gaps are fixed pixel sizes, and fit truncates text that is too wide.
     */
    fun render(
        shop: ReceiptData,
        job: RepairJob,
        widthDots: Int = ReceiptPaper.THERMAL_80.widthDots,
    ): BufferedImage {
        val w = widthDots
        val lang = shop.language
        val family = InvoicePdf.fontFamilyFor(lang)
        val margin = 22
        val img = BufferedImage(w, 2000, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, 2000)
        g.color = Color.BLACK
        // Baseline cursor shared by every helper. Each helper adds the font ascent before drawing,
        // then the descent plus a gap after.
        var y = 20

        fun font(style: Int, size: Int): Font = Font(family, style, size)
        // Text with any character in the Arabic Unicode block (U+0600–U+06FF) uses the logical
        // SansSerif font instead of the language's family, whatever the shop language.
        fun fontFor(text: String, style: Int, size: Int): Font =
            if (text.any { it.code in 0x0600..0x06FF }) Font("SansSerif", style, size)
            else font(style, size)

        // Measures with the font currently set on g, so callers set g.font first. Drops one
        // character at a time until the text plus an ellipsis fits; if nothing fits, the result is
        // a lone ellipsis.
        fun fit(text: String, maxW: Int): String {
            if (g.fontMetrics.stringWidth(text) <= maxW) return text
            var s = text
            while (s.isNotEmpty() && g.fontMetrics.stringWidth("$s…") > maxW) s = s.dropLast(1)
            return "$s…"
        }

        // Blank text draws nothing and leaves y unchanged, so optional lines take no space.
        fun centered(text: String, f: Font) {
            if (text.isBlank()) return
            g.font = f
            val line = fit(text, w - 2 * margin)
            y += g.fontMetrics.ascent
            g.drawString(line, (w - g.fontMetrics.stringWidth(line)) / 2, y)
            y += g.fontMetrics.descent + 4
        }

        // Label and value share one baseline. The value starts after the label's width plus two
        // spaces, measured in the label font, and is truncated to the rest of the line. A blank
        // value skips the whole row, label included.
        fun row(label: String, value: String) {
            if (value.isBlank()) return
            g.font = font(Font.PLAIN, 19)
            y += g.fontMetrics.ascent
            g.drawString(label, margin, y)
            val lw = g.fontMetrics.stringWidth("$label  ")
            g.font = fontFor(value, Font.BOLD, 20)
            g.drawString(fit(value, w - 2 * margin - lw), margin + lw, y)
            y += g.fontMetrics.descent + 6
        }

        // The label gets its own line and the wrapped value goes below it; a blank value skips
        // both.
        fun block(label: String, value: String) {
            if (value.isBlank()) return
            g.font = font(Font.PLAIN, 19)
            y += g.fontMetrics.ascent
            g.drawString(label, margin, y)
            y += g.fontMetrics.descent + 2
            g.font = fontFor(value, Font.BOLD, 20)
            // Word-wrap long values; only the last line is truncated
            var line = ""
            for (word in value.split(Regex("\\s+"))) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                // A line is flushed only when the next word overflows and the line already holds a
                // word. A single word wider than the slip therefore sits on a line alone and is
                // truncated only if it is the last line.
                if (g.fontMetrics.stringWidth(candidate) > w - 2 * margin && line.isNotEmpty()) {
                    y += g.fontMetrics.ascent
                    g.drawString(line, margin, y)
                    y += g.fontMetrics.descent + 2
                    line = word
                } else line = candidate
            }
            if (line.isNotEmpty()) {
                y += g.fontMetrics.ascent
                g.drawString(fit(line, w - 2 * margin), margin, y)
                y += g.fontMetrics.descent + 6
            }
        }

        // Adds 8 px above and 10 px below a one-pixel separator spanning the margins.
        fun rule() { y += 8; g.drawLine(margin, y, w - margin, y); y += 10 }

        if (shop.layout.showLogo) StoreLogo.load(shop.logoPath)?.let {
            // Scales the logo into a 180×120 box and keeps its aspect ratio. For example, 600×200
            // gives min(0.3, 0.6) = 0.3, so it is drawn at 180×60. Small logos are scaled up too.
            val sc = minOf(180.0 / it.width, 120.0 / it.height)
            val lw = (it.width * sc).toInt()
            val lh = (it.height * sc).toInt()
            g.drawImage(it, (w - lw) / 2, y, lw, lh, null)
            y += lh + 8
        }
        centered(shop.storeName, fontFor(shop.storeName, Font.BOLD, 30))
        // The second name line is drawn only when it differs from the primary store name.
        if (shop.storeNameAr.isNotBlank() && shop.storeNameAr != shop.storeName)
            centered(shop.storeNameAr, Font("SansSerif", Font.BOLD, 24))
        if (shop.phoneNumber.isNotBlank())
            centered("${tr(lang, "Tel", "هاتف", "ফোন")}: ${shop.phoneNumber}", font(Font.PLAIN, 20))
        rule()

        centered(
            tr(lang, "SERVICE RECEIPT", "إيصال استلام صيانة", "সার্ভিস রিসিভ স্লিপ"),
            font(Font.BOLD, 26),
        )
        centered(job.number, font(Font.BOLD, 44))

        // Barcode of the internal id, 2–4 px per module, centred.
        val bars = BarcodeEncoder.encode(barcodeValue(job))
        // Module width is the usable width divided by the bar count, clamped to 2–4 px. For
        // example, with w = 576 the usable width is 532; 100 modules gives 5, clamped to 4, so the
        // barcode is 400 px wide and centred.
        val module = ((w - 2 * margin) / bars.size).coerceIn(2, 4)
        val bw = bars.size * module
        val bx = (w - bw) / 2
        y += 6
        // Bars are 90 px tall. y then advances 96 px, leaving a 6 px gap before the human-readable
        // code.
        for (i in bars.indices) if (bars[i]) g.fillRect(bx + i * module, y, module, 90)
        y += 96
        centered(barcodeValue(job), font(Font.PLAIN, 18))
        rule()

        // take(16) keeps at most the first 16 characters of the stored timestamp text.
        row(tr(lang, "Date", "التاريخ", "তারিখ"), job.createdAt.take(16))
        if (job.dueAt.isNotBlank())
            row(tr(lang, "Ready by", "موعد التسليم", "দেওয়ার সময়"), job.dueAt.take(16))
        row(tr(lang, "Customer", "العميل", "কাস্টমার"), job.customerName)
        row(tr(lang, "Phone", "الهاتف", "ফোন"), job.customerPhone)
        row(tr(lang, "Item", "الجهاز", "আইটেম"), job.device)
        row(tr(lang, "Service", "الخدمة", "সার্ভিস"), job.service)
        block(tr(lang, "Problem", "العطل", "সমস্যা"), job.problem)
        block(tr(lang, "Received with", "استُلم مع", "সাথে দিয়েছেন"), job.accessories.joinToString(", "))
        block(tr(lang, "Note", "ملاحظة", "নোট"), job.note)
        // The estimate row appears only for a positive estimate; zero or a negative value hides
        // it.
        if (job.estimate > 0)
            row(tr(lang, "Estimated charge", "التكلفة التقديرية", "আনুমানিক চার্জ"),
                CurrencyUtils.formatAmount(job.estimate, shop.currencySymbol))
        row(tr(lang, "Received by", "استلمه", "রিসিভ করেছেন"), job.receivedBy)
        rule()

        centered(tr(lang, "Please bring this slip to collect your item.",
                    "يرجى إحضار هذا الإيصال لاستلام جهازك.",
                    "আইটেম নিতে এই স্লিপটি নিয়ে আসুন।"), font(Font.PLAIN, 18))
        centered(tr(lang, "Thank you!", "شكراً لك!", "ধন্যবাদ!"), font(Font.BOLD, 20))

        g.dispose()
        // The crop height is y + 30, capped at the canvas height. getSubimage shares the canvas's
        // pixel data rather than copying it.
        return img.getSubimage(0, 0, w, (y + 30).coerceAtMost(2000))
    }

    /** Full-page A4/A5 sheet: accent bands, job number and barcode box,
     *  detail card, estimate and signature lines. */
    fun renderPage(shop: ReceiptData, job: RepairJob, paper: ReceiptPaper): BufferedImage {
        // A4 is 1240×1754 px. Every other paper value gets the 874×1240 A5 size.
        val a4 = paper == ReceiptPaper.A4
        val w = if (a4) 1240 else 874          // 148mm @ 150dpi
        val h = if (a4) 1754 else 1240
        val u = w / 100.0                       // 1% of the page width
        val lang = shop.language
        val family = InvoicePdf.fontFamilyFor(lang)
        val ink = Color(17, 24, 39)
        val muted = Color(100, 116, 139)
        val accent = Color(37, 59, 125)
        val soft = Color(226, 232, 240)
        val tint = Color(238, 242, 255)

        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)

        // Converts a percentage of page width into pixels, so every size scales between A4 and A5.
        // For example, px(7.0) is 86 on A4 (86.8 truncated) and 61 on A5 (61.18 truncated); fonts
        // are sized the same way.
        fun px(v: Double) = (v * u).toInt()
        fun font(style: Int, size: Double) = Font(family, style, px(size))
        fun fontFor(text: String, style: Int, size: Double) =
            if (text.any { it.code in 0x0600..0x06FF }) Font("SansSerif", style, px(size))
            else font(style, size)
        fun fit(text: String, maxW: Int): String {
            if (g.fontMetrics.stringWidth(text) <= maxW) return text
            var s = text
            while (s.isNotEmpty() && g.fontMetrics.stringWidth("$s…") > maxW) s = s.dropLast(1)
            return "$s…"
        }

        // The side margin is 7% of the width; cw is the content width between the two margins.
        val m = px(7.0)
        val cw = w - 2 * m
        var y = 0

        fun centred(text: String, f: Font, color: Color = ink, gap: Double = 0.8) {
            if (text.isBlank()) return
            g.font = f; g.color = color
            val line = fit(text, cw)
            y += g.fontMetrics.ascent
            g.drawString(line, (w - g.fontMetrics.stringWidth(line)) / 2, y)
            y += g.fontMetrics.descent + px(gap)
        }

        // Word-wrap a value into at most [maxLines]; the last line is ellipsised.
        fun wrap(text: String, f: Font, maxW: Int, maxLines: Int): List<String> {
            g.font = f
            val out = mutableListOf<String>()
            var cur = ""
            // Newlines become spaces and empty tokens are skipped, so blank text yields an empty
            // list.
            for (word in text.replace("\n", " ").split(Regex("\\s+"))) {
                if (word.isEmpty()) continue
                val candidate = if (cur.isEmpty()) word else "$cur $word"
                if (g.fontMetrics.stringWidth(candidate) > maxW && cur.isNotEmpty()) {
                    out += cur; cur = word
                } else cur = candidate
            }
            if (cur.isNotEmpty()) out += cur
            // When there are too many lines, an ellipsis is appended to the last kept line and fit
            // trims it back to width. Otherwise each line is only fit-trimmed, which shortens a
            // single overlong word.
            if (out.size > maxLines) {
                val keep = out.take(maxLines).toMutableList()
                keep[maxLines - 1] = fit("${keep[maxLines - 1]}…", maxW)
                return keep
            }
            return out.map { fit(it, maxW) }
        }

        // Accent stripe across the very top
        g.color = accent; g.fillRect(0, 0, w, px(1.6))
        // Leaves 4.2% of the width below the top stripe before the logo or store name.
        y += px(4.2)

        if (shop.layout.showLogo) StoreLogo.load(shop.logoPath)?.let {
            // The logo fits a box 30% by 10% of the page width and keeps its aspect ratio.
            val sc = minOf(px(30.0).toDouble() / it.width, px(10.0).toDouble() / it.height)
            val lw = (it.width * sc).toInt()
            val lh = (it.height * sc).toInt()
            g.drawImage(it, (w - lw) / 2, y, lw, lh, null)
            y += lh + px(1.6)
        }
        centred(shop.storeName, fontFor(shop.storeName, Font.BOLD, 3.6), gap = 0.4)
        if (shop.storeNameAr.isNotBlank() && shop.storeNameAr != shop.storeName)
            centred(shop.storeNameAr, Font("SansSerif", Font.BOLD, px(3.0)), gap = 0.4)

        // Branch and phone share one muted line. If both are blank, the joined string is empty and
        // centred skips it.
        listOfNotNull(
            shop.storeBranch.takeIf { it.isNotBlank() },
            shop.phoneNumber.takeIf { it.isNotBlank() }?.let { "${tr(lang, "Tel", "هاتف", "ফোন")}: $it" },
        ).joinToString("   •   ").let { centred(it, font(Font.PLAIN, 2.0), muted, gap = 1.2) }

        // ---- Title band ------------------------------------------------
        g.color = accent; g.fillRect(m, y, cw, 3); y += px(2.6)
        centred(
            tr(lang, "SERVICE RECEIPT", "إيصال استلام صيانة", "সার্ভিস রিসিভ স্লিপ"),
            font(Font.BOLD, 2.8), accent, gap = 1.0,
        )

        // ---- Hero job number + barcode ---------------------------------
        run {
            // The hero box is 54% by 21% of the page width, centred horizontally at the current y.
            val boxW = px(54.0)
            val boxH = px(21.0)
            val boxX = (w - boxW) / 2
            g.color = tint; g.fillRoundRect(boxX, y, boxW, boxH, px(2.0), px(2.0))
            g.color = soft; g.stroke = BasicStroke(2f)
            g.drawRoundRect(boxX, y, boxW, boxH, px(2.0), px(2.0))
            // saveY lets the box contents use the shared cursor. y is then reset to 2.4% below the
            // box whatever the contents used, so the layout after the box is fixed.
            val saveY = y
            y += px(1.2)
            centred(job.number, font(Font.BOLD, 6.0), ink, gap = 0.6)
            // barcode of the internal id
            val bars = BarcodeEncoder.encode(barcodeValue(job))
            // Only a 1 px floor applies here, unlike the slip's 2–4 clamp. The width is the box
            // minus 6%: on A4, 669 − 74 = 595 px, so 100 modules gives 5 px each.
            val module = ((boxW - px(6.0)) / bars.size).coerceAtLeast(1)
            val bx = (w - bars.size * module) / 2
            g.color = Color.BLACK
            bars.forEachIndexed { i, bit -> if (bit) g.fillRect(bx + i * module, y, module, px(7.5)) }
            y += px(7.5) + px(0.6)
            centred(barcodeValue(job), font(Font.PLAIN, 1.8), muted, gap = 0.4)
            y = saveY + boxH + px(2.4)
        }

        // ---- Detail card -----------------------------------------------
        val cardX = m; val cardW = cw
        val pad = px(2.2)
        // Two columns with pad on the left, between and right: (cardW − 3·pad) / 2.
        val colW = (cardW - 3 * pad) / 2
        val labelF = font(Font.PLAIN, 1.7)
        @Suppress("UNUSED_VARIABLE") val valueF = font(Font.BOLD, 2.3)

        // Draw one LABEL/value cell inside a column; returns the height it used.
        fun cell(x: Int, top: Int, label: String, value: String,
                 maxLines: Int = 1, valueFont: Font? = null, width: Int = colW): Int {
            // Returns the height used, including a trailing 1.4% gap. A blank value is drawn as an
            // em dash, so every two-column cell takes space.
            var yy = top
            g.font = labelF; g.color = muted
            yy += g.fontMetrics.ascent
            g.drawString(label, x, yy)
            yy += g.fontMetrics.descent + px(0.4)
            // With no explicit font, a value containing Arabic switches to SansSerif through
            // fontFor.
            val vf = valueFont ?: fontFor(value, Font.BOLD, 2.3)
            g.color = ink
            val lines = wrap(value.ifBlank { "—" }, vf, width, maxLines)
            for (ln in lines) {
                g.font = vf
                yy += g.fontMetrics.ascent
                g.drawString(ln, x, yy)
                yy += g.fontMetrics.descent + px(0.3)
            }
            return (yy - top) + px(1.4)
        }

        // Two-column cells first (heights vary, so measure before drawing the card)
        val startY = y
        // Pass cell() absolute coordinates so we lay out against the real y
        val rows = mutableListOf<Pair<Pair<String, String>, Pair<String, String>?>>()
        // Each entry pairs a left cell with a nullable right cell; all three rows here supply
        // both.
        rows += (tr(lang, "Date", "التاريخ", "তারিখ") to job.createdAt.take(16)) to
                (tr(lang, "Ready by", "موعد التسليم", "দেওয়ার সময়") to job.dueAt.take(16))
        rows += (tr(lang, "Customer", "العميل", "কাস্টমার") to job.customerName) to
                (tr(lang, "Phone", "الهاتف", "ফোন") to job.customerPhone)
        rows += (tr(lang, "Item", "الجهاز", "আইটেম") to job.device) to
                (tr(lang, "Service", "الخدمة", "সার্ভিস") to job.service)
        // Full-width entries are added only when non-empty, so they never show the em-dash
        // placeholder.
        val wide = mutableListOf<Pair<String, String>>()
        if (job.problem.isNotBlank()) wide += tr(lang, "Problem / work to do", "العطل / العمل المطلوب", "সমস্যা / কাজ") to job.problem
        if (job.accessories.isNotEmpty()) wide += tr(lang, "Received with the item", "استُلم مع الجهاز", "আইটেমের সাথে যা দিয়েছেন") to job.accessories.joinToString(", ")
        if (job.note.isNotBlank()) wide += tr(lang, "Note", "ملاحظة", "নোট") to job.note

        // Estimate the total card height, then we can position everything.
        @Suppress("UNUSED_VARIABLE") val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
        // The card background is drawn before its cells, so its height comes from fixed
        // allowances, not measurement. Each row gets 5.2%; each wide entry gets 5% plus 3% per
        // estimated line. The line count is length/50 + 1, clamped to 1–3; a 120-character problem
        // counts as 3 lines.
        var contentH = pad
        for (r in rows) {
            contentH += px(5.2) // generous two-column row
        }
        for (wv in wide) {
            // roughly 50 characters per line, 1 to 3 lines
            val lines = minOf(3, maxOf(1, wv.second.length / 50 + 1))
            contentH += px(5.0) + lines * px(3.0)
        }
        contentH += pad + px(1.0)
        // White fill and soft outline are painted first so the cells drawn afterwards sit on top
        // of them.
        g.color = Color.WHITE; g.fillRoundRect(cardX, startY, cardW, contentH, px(2.0), px(2.0))
        g.color = soft; g.drawRoundRect(cardX, startY, cardW, contentH, px(2.0), px(2.0))
        y = startY + pad

        // Row cells use the default single line. Only the left cell's height is measured, and each
        // row advances by at least 5.2%, matching the estimate.
        for ((l, r) in rows) {
            val (lab, vv) = l
            val a = cell(cardX + pad, y, lab, vv)
            if (r != null) cell(cardX + 2 * pad + colW, y, r.first, r.second)
            y += maxOf(a, px(5.2))
        }
        for ((lab, vv) in wide) {
            // A 2 px divider sits 0.7% above each wide entry, inset by the card padding on both
            // sides.
            g.color = soft; g.fillRect(cardX + pad, y - px(0.7), cardW - 2 * pad, 2)
            y += px(0.4)
            val used = cell(cardX + pad, y, lab, vv, maxLines = 3, width = cardW - 2 * pad)
            y += maxOf(used, px(4.0))
        }
        // Taking the larger of the drawn bottom and the estimated card bottom keeps later sections
        // below both.
        y = maxOf(y, startY + contentH) + px(2.4)

        // ---- Estimate ----------------------------------------------------
        if (job.estimate > 0) {
            // The band is 8% of the width tall and spans the card width.
            val eh = px(8.0)
            g.color = tint; g.fillRoundRect(cardX, y, cardW, eh, px(2.0), px(2.0))
            g.color = accent; g.font = font(Font.BOLD, 2.4)
            // Adding ascent minus descent to the band height and halving it centres the glyph box
            // vertically in the band.
            val baseY = y + (eh + g.fontMetrics.ascent - g.fontMetrics.descent) / 2
            g.drawString(
                tr(lang, "Estimated charge", "التكلفة التقديرية", "আনুমানিক চার্জ"),
                cardX + pad, baseY,
            )
            // The amount uses a larger font. Its width is measured in that font, so the right edge
            // lands exactly at the card padding.
            g.font = font(Font.BOLD, 3.4)
            val amount = CurrencyUtils.formatAmount(job.estimate, shop.currencySymbol)
            g.drawString(
                amount,
                cardX + cardW - pad - g.fontMetrics.stringWidth(amount),
                y + (eh + g.fontMetrics.ascent - g.fontMetrics.descent) / 2,
            )
            y += eh + px(2.0)
        }

        // ---- Received by line -------------------------------------------
        if (job.receivedBy.isNotBlank()) {
            // The line is centred on the page and not truncated by fit.
            g.font = font(Font.PLAIN, 1.9); g.color = muted
            val txt = "${tr(lang, "Received by", "استلمه", "রিসিভ করেছেন")}: ${job.receivedBy}"
            y += g.fontMetrics.ascent
            g.drawString(txt, (w - g.fontMetrics.stringWidth(txt)) / 2, y)
            y += g.fontMetrics.descent + px(1.0)
        }

        // ---- Bottom block: thank-you, microcopy, signature lines --------
        val bottomY = h - px(5.5)
        // The footer is anchored to the page bottom and built upward with fy, independent of y, so
        // its position never depends on the content above.
        var fy = bottomY
        g.font = font(Font.BOLD, 2.2); g.color = accent
        val thanks = tr(lang, "Thank you!", "شكراً لك!", "ধন্যবাদ!")
        g.drawString(thanks, (w - g.fontMetrics.stringWidth(thanks)) / 2, fy)

        // The microcopy baseline sits 3.6% above the thank-you line, and the signature lines sit
        // 7% above that.
        fy -= px(3.6)
        g.font = font(Font.PLAIN, 1.8); g.color = muted
        val bring = tr(lang,
            "Please bring this slip to collect your item.",
            "يرجى إحضار هذا الإيصال لاستلام جهازك.",
            "আইটেম নিতে এই স্লিপটি নিয়ে আসুন।")
        g.drawString(bring, (w - g.fontMetrics.stringWidth(bring)) / 2, fy)

        // Signature lines (customer · received by)
        fy -= px(7.0)
        // Each signature line is 30% of the width, inset 4% inside the margins. Its label is
        // centred under it, 2.6% below.
        val lineW = px(30.0)
        g.color = muted
        g.fillRect(m + px(4.0), fy, lineW, 2)
        g.fillRect(w - m - px(4.0) - lineW, fy, lineW, 2)
        g.font = font(Font.PLAIN, 1.7)
        val s1 = tr(lang, "Customer signature", "توقيع العميل", "কাস্টমারের সই")
        val s2 = tr(lang, "Received by", "استلمه", "রিসিভ করেছেন")
        g.drawString(s1, m + px(4.0) + (lineW - g.fontMetrics.stringWidth(s1)) / 2, fy + px(2.6))
        g.drawString(s2,
            w - m - px(4.0) - lineW + (lineW - g.fontMetrics.stringWidth(s2)) / 2,
            fy + px(2.6))

        // Bottom accent stripe
        g.color = accent; g.fillRect(0, h - px(1.0), w, px(1.0))

        // Unlike render, the full fixed-size page is returned without cropping.
        g.dispose()
        return img
    }

    /**
     * Any exception prints a stack trace and returns null, so callers learn of failure only
     * through the null. The file is named after the job number inside the invoices folder.
     */
    fun createPdf(shop: ReceiptData, job: RepairJob, a5: Boolean = false): File? = try {
        val file = File(InvoicePdf.invoicesFolder(), "Service ${job.number}.pdf")
        // Page-mode paper gets the full sheet; otherwise A5 when asked, else the thermal slip.
        val printPaper = when {
            // A page-mode paper setting takes priority over the a5 flag.
            shop.layout.paper.isPage -> shop.layout.paper
            a5 -> ReceiptPaper.A5
            else -> null
        }
        if (printPaper != null) {
            val page = renderPage(shop, job, printPaper)
            // PDF page size in points: A4 is 595×842 and A5 is 420×595, and the rendered image
            // fills the page.
            val w = if (printPaper == ReceiptPaper.A4) 595 else 420 // points
            val h = if (printPaper == ReceiptPaper.A4) 842 else 595
            PdfUtils.writeImagePdf(listOf(PdfUtils.encodeJpeg(page, 0.95f)), file,
                page.width, page.height, w, h)
        } else {
            val slip = render(shop, job, if (a5) A5_DOTS else ReceiptPaper.THERMAL_80.widthDots)
            // The slip gets a 24 px white border and is then doubled in both dimensions. For
            // example, a 576×1000 slip becomes a 1248×2096 page.
            val pad = 24
            val page = BufferedImage(
                (slip.width + pad * 2) * 2,
                (slip.height + pad * 2) * 2,
                BufferedImage.TYPE_INT_RGB,
            )
            val pg = page.createGraphics()
            pg.color = Color.WHITE
            pg.fillRect(0, 0, page.width, page.height)
            pg.drawImage(slip, pad * 2, pad * 2, slip.width * 2, slip.height * 2, null)
            pg.dispose()
            // 80 mm in points is 80 / 25.4 × 72 ≈ 226. The height keeps the image's aspect ratio,
            // so the PDF page is as long as the slip.
            val pageW = ((if (a5) A5_MM else 80.0) / 25.4 * 72).toInt()
            PdfUtils.writeImagePdf(
                listOf(PdfUtils.encodeJpeg(page, 0.95f)),
                file,
                page.width,
                page.height,
                pageW,
                (pageW.toDouble() * page.height / page.width).toInt(),
            )
        }
        file
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** Print the full-page A5 (or A4) sheet on a regular printer. Returns
     *  true and the printer name, or false and the reason it failed. */
    fun printOnPage(shop: ReceiptData, job: RepairJob, printerName: String): Pair<Boolean, String> = try {
        // A null lookup result is treated as no services.
        val services = PrintServiceLookup.lookupPrintServices(null, null) ?: emptyArray()
        // A non-blank name matches case-insensitively by equality or substring, taking the first
        // service in lookup order. A blank name uses the system default.
        val service = if (printerName.isNotBlank())
            services.firstOrNull {
                it.name.equals(printerName, true) ||
                    it.name.contains(printerName, true)
            }
        else PrintServiceLookup.lookupDefaultPrintService()
        // A service whose name contains any of these words is refused rather than printed to. The
        // message tells the user where to choose another printer.
        val virtual = Regex("pdf|xps|onenote|fax", RegexOption.IGNORE_CASE)
        if (service == null) false to "no printer found" +
            (if (printerName.isNotBlank()) " (\"$printerName\")" else "")
        else if (virtual.containsMatchIn(service.name)) false to
            "choose your printer in Settings → Printer (\"${service.name}\" only saves files)"
        else {
            // Any paper setting other than A4, including thermal, prints the A5 sheet.
            val paper = if (shop.layout.paper == ReceiptPaper.A4) ReceiptPaper.A4 else ReceiptPaper.A5
            val page = renderPage(shop, job, paper)
            // Physical page width in points.
            val physicalWidthPt = (if (paper == ReceiptPaper.A4) 210.0 else A5_MM) / 25.4 * 72
            val pj = PrinterJob.getPrinterJob()
            pj.printService = service
            pj.jobName = "GPOS ${job.number}"
            val pf = pj.defaultPage()
            // The printing system may call the Printable more than once for index 0. It redraws
            // from the already rendered image each time and reports no page beyond the first.
            pj.setPrintable({ graphics, pageFormat, index ->
                if (index > 0) Printable.NO_SUCH_PAGE
                else {
                    // Drawing on a copy keeps the translate and scale out of the graphics passed
                    // in.
                    val gp = graphics.create() as Graphics2D
                    gp.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                    // Never print wider than the physical sheet, and never wider
                    // than the driver's imageable area.
                    val targetW = minOf(pageFormat.imageableWidth, physicalWidthPt)
                    // The scale fits the image to the smaller of the imageable width and the
                    // physical sheet width, and also to the imageable height. For A5, 419.5 pt /
                    // 874 px ≈ 0.48.
                    val scale = minOf(
                        targetW / page.width,
                        pageFormat.imageableHeight / page.height,
                    )
                    // Centred horizontally within the imageable area and aligned to its top.
                    gp.translate(
                        pageFormat.imageableX + (pageFormat.imageableWidth - page.width * scale) / 2,
                        pageFormat.imageableY,
                    )
                    gp.scale(scale, scale)
                    gp.drawImage(page, 0, 0, null)
                    gp.dispose()
                    Printable.PAGE_EXISTS
                }
            }, pf)
            // print runs synchronously. A PrinterException or any other exception is caught below
            // and returned as the failure reason.
            pj.print()
            true to service.name
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false to (e.localizedMessage ?: e.toString())
    }

    /** ESC/POS bytes: init, raster image, feed, partial cut. */
    fun escPosBytes(shop: ReceiptData, job: RepairJob, widthDots: Int): ByteArray {
        // The slip is rasterised at the given widthDots, so the image width follows what the
        // caller passes.
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40)) // ESC @ init
        out.write(EscPosReceiptFormatter.convertImageToEscPosRasterBytes(render(shop, job, widthDots)))
        // Four line feeds advance the paper past the image before the partial cut command.
        out.write("\n\n\n\n".toByteArray())
        out.write(byteArrayOf(0x1D, 0x56, 0x01)) // GS V partial cut
        return out.toByteArray()
    }
}
