/*
 * Turns a list of service jobs into a multi-page PDF made of page images. export splits the jobs
 * into page slices and computes one summary over all of them. It then draws each slice on a
 * fixed-size RGB canvas with Java2D, encodes each canvas as JPEG and passes the list to PdfUtils.
 * Page one also carries the by-branch and by-service boxes, and the last page carries the totals
 * box. Every drawing helper sets the font on the shared Graphics2D just before it measures or
 * draws.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.domain.model.ServiceJob
import com.velrovel.souqpulse.domain.model.ServiceSummary
import com.velrovel.souqpulse.domain.model.SplitPayment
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
import java.util.Locale

/**
 * Renders the Service Charges report (filtered list + by-branch / by-service
 * totals + grand total).
 */
object ServiceReportPdf {

    /**
     * Page size and margin in pixels; all x positions below are offsets from M or from PAGE_W
     * minus M.
     */
    private const val PAGE_W = 1240
    private const val PAGE_H = 1754
    private const val M      = 70
    private const val ROW_H       = 58
    private const val TABLE_TOP_FIRST = 680   // below the by-branch/by-service box
    private const val TABLE_TOP_NEXT  = 300
    /**
     * Lowest y the totals box may reach: 1754 - 110 = 1644, just above the footer rule at 1674.
     */
    private const val BOTTOM      = PAGE_H - 110
    /**
     * Height reserved for the totals block: the 30 px gap plus the tallest 200 px box, rounded up.
     */
    private const val TOTAL_H     = 240

    /**
     * Joins both labels and turns each run of characters outside ASCII letters, digits and the
     * Arabic and Bengali blocks into one underscore. It trims edge underscores, keeps 50
     * characters and falls back to "Report"; for example "Q1 / Main" and "Shop" become
     * "Q1_Main_Shop".
     */
    fun fileName(periodLabel: String, branchLabel: String): String {
        val safe = "${periodLabel}_$branchLabel".replace(Regex("[^A-Za-z0-9\\u0600-\\u06FF\\u0980-\\u09FF]+"), "_")
            .trim('_').take(50).ifBlank { "Report" }
        // LocalDate.now() adds today's ISO date, so the same labels give a different name on
        // another day.
        return "Service_Charges_${safe}_${LocalDate.now()}.pdf"
    }

    /**
     * Returns true when the file is written. Any exception is printed and turned into false and
     * never reaches the caller, so callers must check the result.
     */
    fun export(
        jobs: List<ServiceJob>,
        settings: PosSettings,
        periodLabel: String,
        branchLabel: String,
        branchName: (Long) -> String,
        customerName: (Long?) -> String,
        target: File
    ): Boolean = try {
        // paginate always returns at least one slice, so an empty job list still produces a page.
        val pages = paginate(jobs)
        // The summary covers every job, not one page; each page also gets how many rows came
        // before it, for continuous striping.
        val summary = ServiceCharges.summaryOf(jobs)
        // One JPEG per page, then wrapped into an image-based PDF.
        val jpegs = pages.mapIndexed { i, rows ->
            PdfUtils.encodeJpeg(
                renderPage(
                    rows, settings, periodLabel, branchLabel,
                    branchName, customerName, summary,
                    i, pages.size, pages.take(i).sumOf { it.size }
                )
            )
        }
        // Every JPEG becomes one page of the same PAGE_W by PAGE_H size.
        PdfUtils.writeImagePdf(jpegs, target, PAGE_W, PAGE_H)
        true
    } catch (e: Exception) {
        e.printStackTrace(); false
    }

    // ── Pagination + layout ──────────────────────────────────────────────

    private fun paginate(items: List<ServiceJob>): List<List<ServiceJob>> {
        // Page one fits fewer rows because the summary boxes sit above its table: 680 + 50 + 15 *
        // 58 = 1600, and later pages reach 300 + 50 + 22 * 58 = 1626.
        val first = 15
        val next = 22
        val slices = mutableListOf<List<ServiceJob>>()
        var remaining = items
        var cap = first
        // The do-while runs at least once, so an empty list still yields one empty slice; 40 jobs
        // give slices of 15, 22 and 3.
        do {
            slices += remaining.take(cap)
            remaining = remaining.drop(cap)
            cap = next
        } while (remaining.isNotEmpty())
        // Ensure the combined TOTAL block fits on the last page.
        val lastTop = if (slices.size == 1) TABLE_TOP_FIRST else TABLE_TOP_NEXT
        // Predicts where the totals box would end. With 40 jobs, 300 + 50 + 3 * 58 + 240 = 764
        // fits. A full single page gives 680 + 50 + 870 + 240 = 1840 > 1644.
        val lastBottom = lastTop + 50 + slices.last().size * ROW_H + TOTAL_H
        // The extra empty slice renders as a page holding only the header, the empty table head
        // and the totals box. Its pageIdx is not 0, so no "No service charges" line appears.
        if (lastBottom > BOTTOM) slices.add(emptyList())
        return slices
    }

    /**
     * Shared palette used by every page.
     */
    private val ink = Color(15, 23, 42)
    private val muted = Color(100, 116, 139)
    private val line = Color(226, 232, 240)
    private val accent = Color(14, 116, 144)
    private val banner = Color(30, 41, 59)
    private val red = Color(185, 28, 28)

    private fun renderPage(
        rows: List<ServiceJob>, s: PosSettings,
        periodLabel: String, branchLabel: String,
        branchName: (Long) -> String, customerName: (Long?) -> String,
        summary: ServiceSummary, pageIdx: Int, pageCount: Int, startIdx: Int
    ): java.awt.image.BufferedImage {
        // A new canvas for each page; TYPE_INT_RGB pixels start black, hence the white fill before
        // drawing.
        val img = java.awt.image.BufferedImage(PAGE_W, PAGE_H, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.WHITE; g.fillRect(0, 0, PAGE_W, PAGE_H)

        val rightX = PAGE_W - M

        // ── Header banner ────────────────────────────────────────────────
        g.color = banner; g.fillRect(0, 0, PAGE_W, 150)
        g.color = Color.WHITE
        text(g, s.storeNameEn, M, 70, Font.BOLD, 36)
        if (s.storeNameAr.isNotBlank()) {
            textRight(g, s.storeNameAr, rightX, 70, Font.BOLD, 34)
        }
        // Only non-blank shop fields are joined, so missing ones leave no stray separators.
        val shopLine = listOfNotNull(
            s.storePhoneNumber.takeIf { it.isNotBlank() }?.let { "TEL: $it" },
            s.storeVatin.takeIf { it.isNotBlank() }?.let { "VATIN: $it" },
            s.storeCrNumber.takeIf { it.isNotBlank() }?.let { "CR: $it" }
        ).joinToString("  |  ")
        g.color = Color(203, 213, 225)
        text(g, shopLine, M, 115, Font.PLAIN, 20)

        g.color = ink
        text(g, "SERVICE CHARGES REPORT", M, 220, Font.BOLD, 32)
        g.color = accent
        textRight(g, branchLabel, rightX, 220, Font.BOLD, 28)
        g.color = muted
        text(g, "Period: $periodLabel", M, 258, Font.PLAIN, 20)
        textRight(g, "Page ${pageIdx + 1} of $pageCount", rightX, 258, Font.PLAIN, 20)

        // ── By-branch + by-service boxes (page 1 only) ───────────────────
        val tableTop: Int
        // The summary boxes and the taller table offset are used on page one only; other pages
        // start their table at TABLE_TOP_NEXT.
        if (pageIdx == 0) {
            val boxTop = 300; val boxH = 340
            val gap = 30
            // Two equal boxes across the content width: (1240 - 140 - 30) / 2 = 535 px each.
            val boxW = ((PAGE_W - 2 * M) - gap) / 2
            // Branch totals are keyed by id and get their display names through the caller's
            // callback.
            listBox(g, M, boxTop, boxW, boxH, "BY BRANCH",
                summary.byBranch.map { branchName(it.first) to it.second }, s.currencySymbol)
            listBox(g, M + boxW + gap, boxTop, boxW, boxH, "BY SERVICE",
                summary.byService, s.currencySymbol)
            tableTop = TABLE_TOP_FIRST
        } else {
            tableTop = TABLE_TOP_NEXT
        }

        // ── Table: Date | Inv | Branch | Service | Customer | Paid | Amount
        val colDate = M + 12
        // Each text column is as wide as the gap to the next column start minus 14 px padding,
        // which fit uses to cut text.
        val colInv = M + 190
        val colBranch = M + 290
        val colService = M + 430
        val colCust = M + 740
        val colPay = M + 900
        val colAmtR = rightX - 12

        g.color = Color(241, 245, 249)
        g.fillRoundRect(M, tableTop, PAGE_W - 2 * M, 50, 14, 14)
        g.color = Color(51, 65, 85)
        text(g, "Date", colDate, tableTop + 33, Font.BOLD, 18)
        text(g, "Inv #", colInv, tableTop + 33, Font.BOLD, 18)
        text(g, "Branch", colBranch, tableTop + 33, Font.BOLD, 18)
        text(g, "Service / work done", colService, tableTop + 33, Font.BOLD, 18)
        text(g, "Customer", colCust, tableTop + 33, Font.BOLD, 18)
        text(g, "Paid", colPay, tableTop + 33, Font.BOLD, 18)
        textRight(g, "Amount", colAmtR, tableTop + 33, Font.BOLD, 18)

        // Rows start just below the 50 px header strip.
        var y = tableTop + 50

        // The empty-state line appears only on page one; a trailing totals-only page stays blank
        // here.
        if (rows.isEmpty() && pageIdx == 0) {
            g.color = muted
            text(g, "No service charges in this period.", colDate, y + 40, Font.PLAIN, 20)
            y += ROW_H
        }

        // Striping uses the row's index across the whole report, so a page starting at row 15
        // opens with a striped row and the pattern runs across page breaks.
        rows.forEachIndexed { i, j ->
            if ((startIdx + i) % 2 == 1) {
                g.color = Color(248, 250, 252); g.fillRect(M, y, PAGE_W - 2 * M, ROW_H)
            }
            g.color = muted
            text(g, j.timestamp.take(16), colDate, y + 25, Font.PLAIN, 16)
            // Invoice ids are zero-padded to six digits: 42 prints as #000042.
            text(g, "#%06d".format(Locale.US, j.invoiceId), colInv, y + 25, Font.PLAIN, 16)
            g.color = ink
            text(g, fit(g, branchName(j.branchId), colService - colBranch - 14, Font.PLAIN, 17), colBranch, y + 25, Font.PLAIN, 17)
            // Returns get a prefix and are drawn red; the quantity suffix appears only when
            // quantity exceeds one.
            val title = (if (j.isReturn) "RETURN · " else "") + j.service +
                    if (j.quantity > 1) " ×${j.quantity}" else ""
            g.color = if (j.isReturn) red else ink
            text(g, fit(g, title, colCust - colService - 14, Font.BOLD, 18), colService, y + 25, Font.BOLD, 18)
            if (j.details.isNotBlank()) {
                g.color = muted
                // Details sit on a second line at y + 47, still inside the 58 px row.
                text(g, fit(g, j.details, colCust - colService - 14, Font.PLAIN, 15), colService, y + 47, Font.PLAIN, 15)
            }
            g.color = ink
            text(g, fit(g, customerName(j.customerId), colPay - colCust - 14, Font.PLAIN, 17), colCust, y + 25, Font.PLAIN, 17)
            g.color = muted
            // The payment label is cut to 1158 - 100 - 970 = 88 px so it stays clear of the
            // right-aligned amount.
            text(g, fit(g, payLabel(j.paymentMethod), colAmtR - 100 - colPay, Font.PLAIN, 16), colPay, y + 25, Font.PLAIN, 16)
            g.color = if (j.amount < 0) red else ink
            textRight(g, money(j.amount), colAmtR, y + 25, Font.BOLD, 18)
            y += ROW_H
            g.color = line; g.drawLine(M, y, rightX, y)
        }

        // ── TOTAL box (last page only) ───────────────────────────────────
        if (pageIdx == pageCount - 1) {
            // The totals box starts 30 px below the last row or header, matching the gap paginate
            // reserved.
            y += 30
            val boxW = 520; val bx = rightX - boxW
            g.color = Color(236, 254, 255)
            // Costs under 0.0005 count as zero, matching three-decimal rounding; the box then
            // drops the cost and profit lines and shrinks to 120 px.
            g.fillRoundRect(bx, y, boxW, if (summary.cost > 0.0005) 200 else 120, 18, 18)
            g.color = muted
            text(g, "Jobs", bx + 24, y + 42, Font.PLAIN, 20)
            g.color = ink
            textRight(g, summary.count.toString(), rightX - 24, y + 42, Font.BOLD, 20)
            g.color = accent
            text(g, "TOTAL (excl. VAT)", bx + 24, y + 92, Font.BOLD, 22)
            textRight(g, CurrencyUtils.formatAmount(summary.total, s.currencySymbol), rightX - 24, y + 92, Font.BOLD, 28)
            if (summary.cost > 0.0005) {
                g.color = muted
                text(g, "Cost (quick sales)", bx + 24, y + 132, Font.PLAIN, 20)
                textRight(g, "- " + CurrencyUtils.formatAmount(summary.cost, s.currencySymbol), rightX - 24, y + 132, Font.BOLD, 20)
                g.color = if (summary.profit >= 0) Color(21, 128, 61) else red
                text(g, "PROFIT", bx + 24, y + 176, Font.BOLD, 22)
                textRight(g, CurrencyUtils.formatAmount(summary.profit, s.currencySymbol), rightX - 24, y + 176, Font.BOLD, 26)
            }
        }

        // A footer rule and stamp appear on every page.
        g.color = line; g.drawLine(M, PAGE_H - 80, rightX, PAGE_H - 80)
        g.color = muted
        text(g, "Generated by GPOS  •  ${CurrencyUtils.nowTimestamp()}", M, PAGE_H - 48, Font.PLAIN, 16)
        g.dispose()
        return img
    }

    /** Human payment label from the stored `paymentMethod`. */
    private fun payLabel(method: String): String = when {
        // Matching ignores case and order matters: RETURN:DUE must come before RETURN or it would
        // show as "Refund".
        method.startsWith("RETURN:DUE", true) -> "Off due"
        method.startsWith("RETURN", true) -> "Refund"
        method.startsWith("DUE", true) -> "Due"
        method.startsWith("CASH", true) -> "Cash"
        method.startsWith("CARD", true) -> "Card"
        method.startsWith("WALLET", true) -> "Mobile wallet"
        // Split payments are checked only after the fixed prefixes. Any other method keeps the
        // part before its first colon, lowercased with a capital first letter: "bank:x" gives
        // "Bank".
        SplitPayment.isSplit(method) -> "Cash + Card"
        else -> method.substringBefore(':').lowercase().replaceFirstChar { it.uppercase() }
    }

    /**
     * Draws a fixed-size box with a title and one line per label and amount, rows 40 px apart from
     * y + 94.
     */
    private fun listBox(
        g: Graphics2D, x: Int, y: Int, w: Int, h: Int,
        title: String, rows: List<Pair<String, Double>>, currency: String
    ) {
        g.color = Color(248, 250, 252); g.fillRoundRect(x, y, w, h, 22, 22)
        g.color = line; g.stroke = BasicStroke(1.5f); g.drawRoundRect(x, y, w, h, 22, 22)
        g.color = accent
        text(g, title, x + 26, y + 44, Font.BOLD, 20)
        // Show at most maxRows lines; everything past that is rolled into
        // one "Others" line so the box keeps its fixed size.
        val maxRows = 6
        // Nine entries show as the first five plus "Others", the sum of the last four; six lines
        // end at y + 294, inside the 340 px box.
        val shown = if (rows.size > maxRows) {
            val head = rows.take(maxRows - 1)
            val rest = rows.drop(maxRows - 1)
            head + ("Others" to rest.sumOf { it.second })
        } else rows
        var ry = y + 94
        // An empty list shows a single dash instead of leaving the box blank.
        if (shown.isEmpty()) {
            g.color = muted
            text(g, "—", x + 26, ry, Font.PLAIN, 19)
        }
        shown.forEach { (label, value) ->
            g.color = ink
            // Labels are cut 260 px short of the box width to leave room for the right-aligned
            // amount.
            text(g, fit(g, label, w - 260, Font.PLAIN, 19), x + 26, ry, Font.PLAIN, 19)
            textRight(g, CurrencyUtils.formatAmount(value, currency), x + w - 26, ry, Font.BOLD, 19)
            ry += 40
        }
    }

    /**
     * Rounds to three decimals first, then formats with Locale.US so the decimal mark is always a
     * dot.
     */
    private fun money(v: Double): String = "%.3f".format(Locale.US, CurrencyUtils.round3(v))

    /** SansSerif if it can show [text], otherwise the first installed fallback family that can. */
    private fun fontFor(text: String, style: Int, size: Int): Font {
        val base = Font(Font.SANS_SERIF, style, size)
        // canDisplayUpTo returns -1 only when every character of the text has a glyph.
        if (base.canDisplayUpTo(text) == -1) return base
        for (name in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(name, style, size)
            // An unknown font name yields a Font of another family, so the family check confirms
            // the named font exists before it is used.
            if (f.family == name && f.canDisplayUpTo(text) == -1) return f
        }
        return base
    }

    private fun text(g: Graphics2D, s: String, x: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size)
        OmrGlyph.draw(g, s, x, y)
    }

    private fun textRight(g: Graphics2D, s: String, rightX: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size)
        // Right alignment subtracts the width OmrGlyph reports from the right edge, measured with
        // the font just set.
        OmrGlyph.draw(g, s, rightX - OmrGlyph.width(g, s), y)
    }

    /** Truncates [s] with an ellipsis so it fits into [maxWidth] pixels. */
    private fun fit(g: Graphics2D, s: String, maxWidth: Int, style: Int, size: Int): String {
        g.font = fontFor(s, style, size)
        val fm: FontMetrics = g.fontMetrics
        if (fm.stringWidth(s) <= maxWidth) return s
        var t = s
        // Drops one character at a time until the text plus an ellipsis fits; if nothing fits,
        // only "…" is returned.
        while (t.isNotEmpty() && fm.stringWidth(t + "…") > maxWidth) t = t.dropLast(1)
        return t + "…"
    }
}
