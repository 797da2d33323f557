/*
 * Draws a supplier's statement of account as A4 page images and saves them as a PDF. export passes
 * the inputs to renderPages, JPEG-encodes each page through PdfUtils and writes the PDF, returning
 * false on any exception. renderPages takes the summary figures from the records that match the
 * supplier's key and builds a time-ordered history with a running balance from the full lists and
 * the company name. It then splits the rows into 20 for the first page and 27 for each later page,
 * and calls page once per chunk. page draws the banner, title and table on every page, adds the
 * supplier card and KPI row only on page one, and adds the closing total box only on the last
 * page.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.SupplierAccount
import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.domain.model.SupplierEntry
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Prints a supplier's full statement of account on A4 —
 * everything bought, every payment, and what is still owed.
 * Amounts are shown with 3 decimals.
 */
object SupplierStatementPdf {

    /**
     * 1240 by 1754 pixels is A4 at about 150 dpi, and the same size is passed to the PDF writer.
     */
    private const val PAGE_W = 1240
    private const val PAGE_H = 1754
    private const val M = 70
    private const val ROW_H = 46
    /**
     * Table top on page one, below the supplier card and KPI row: 20 rows end at 640 + 20 × 46 =
     * 1560, and the 14 px gap plus the 70 px total box end at 1644.
     */
    private const val TOP_FIRST = 640
    private const val TOP_NEXT = 310
    private const val BOTTOM = 1644

    private val ink = Color(15, 23, 42)
    private val muted = Color(100, 116, 139)
    private val lineC = Color(226, 232, 240)
    private val accent = Color(79, 70, 229)
    private val banner = Color(30, 41, 59)
    private val green = Color(21, 128, 61)
    private val amber = Color(194, 65, 12)
    private val red = Color(185, 28, 28)

    /**
     * Every run of characters outside Latin letters and digits, the Arabic block and the Bengali
     * block becomes one underscore, so "Al Noor & Sons" becomes
     * "Statement_Al_Noor_Sons_<yyyyMMdd_HHmmss>.pdf"; a name with nothing left falls back to
     * "Supplier".
     */
    fun fileName(company: String) = "Statement_" +
        company.replace(Regex("[^A-Za-z0-9\u0600-\u06FF\u0980-\u09FF]+"), "_").trim('_').take(40)
            .ifBlank { "Supplier" } +
        "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".pdf"

    /**
     * Any exception during rendering, encoding or writing is printed and turned into false, so
     * callers only need the Boolean.
     */
    fun export(
        company: String,
        purchases: List<Purchase>,
        payments: List<SupplierPayment>,
        returns: List<SupplierReturn>,
        settings: PosSettings,
        target: File
    ): Boolean = try {
        val jpegs = renderPages(company, purchases, payments, returns, settings)
            .map { PdfUtils.encodeJpeg(it) }
        PdfUtils.writeImagePdf(jpegs, target, PAGE_W, PAGE_H)
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * Rounds half up to three decimals before formatting, so 12.3456 prints as "12.346" and 2.5
     * prints as "2.500".
     */
    private fun fixed(v: Double): String =
        String.format(Locale.US, "%.3f", Math.round(v * 1000) / 1000.0)

    private fun fontFor(t: String, style: Int, size: Int): Font =
        if (t.any { it.code in 0x0600..0x06FF || it.code in 0x0980..0x09FF }) Font("SansSerif", style, size)
        else Font("SansSerif", style, size)

    private fun text(g: Graphics2D, t: String, x: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(t, style, size); g.drawString(t, x, y)
    }

    /**
     * The font must be set first so fontMetrics measures this string; the text then ends exactly
     * at rightX.
     */
    private fun right(g: Graphics2D, t: String, rightX: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(t, style, size)
        g.drawString(t, rightX - g.fontMetrics.stringWidth(t), y)
    }

    /**
     * Drops characters from the end until the text fits maxW. It keeps at least one character even
     * if that still overflows, adds no ellipsis and returns an empty string unchanged. As a side
     * effect it leaves g.font set.
     */
    private fun fit(g: Graphics2D, t: String, maxW: Int, style: Int, size: Int): String {
        g.font = fontFor(t, style, size)
        var s = t
        while (s.length > 1 && g.fontMetrics.stringWidth(s) > maxW) s = s.dropLast(1)
        return s
    }

    /**
     * One table line: the entry plus the balance owed after it, already rounded to three decimals.
     */
    internal class Row(val e: SupplierEntry, val balance: Double)

    /** One image per A4 page of this supplier's statement. */
    internal fun renderPages(
        company: String,
        purchases: List<Purchase>,
        payments: List<SupplierPayment>,
        returns: List<SupplierReturn>,
        settings: PosSettings
    ): List<BufferedImage> {
        val key = SupplierBook.key(company)
        val ps = purchases.filter { SupplierBook.key(it.supplierCompany) == key }
        val pays = payments.filter { SupplierBook.key(it.supplierCompany) == key }
        val rets = returns.filter { SupplierBook.key(it.supplierCompany) == key }
        val account = SupplierBook.accounts(ps, pays, rets).firstOrNull()
        val entries = SupplierBook.history(company, purchases, payments, returns)
            .sortedBy { it.timestamp }
        /**
         * Only payments reduce the balance; every other entry adds its amount. Bought 10.000 then
         * paid 4.000 gives rows of 10.000 and 6.000. The running total stays unrounded, so
         * rounding is not compounded from row to row.
         */
        var running = 0.0
        val rows = entries.map { e ->
            running += if (e.isPayment) -e.amount else e.amount
            Row(e, Math.round(running * 1000) / 1000.0)
        }
        val first = 20; val next = 27
        val chunks = mutableListOf<List<Row>>()
        var rest = rows
        var cap = first
        /**
         * The do-while always adds at least one chunk, so an empty history still gives one page
         * with the empty message and the total box. With 50 rows the chunks are 20, 27 and 3, so
         * there are 3 pages.
         */
        do { chunks.add(rest.take(cap)); rest = rest.drop(cap); cap = next } while (rest.isNotEmpty())
        /**
         * Seller and phone fall back to empty strings when no account matched, and blank values
         * are filtered out on the card.
         */
        return chunks.mapIndexed { i, part ->
            page(company, account?.sellerName ?: "", account?.phone ?: "",
                account, settings, part, i, chunks.size, i == chunks.lastIndex)
        }
    }

    internal fun page(
        company: String, seller: String, phone: String,
        a: SupplierAccount?, s: PosSettings,
        rows: List<Row>, index: Int, count: Int, last: Boolean
    ): BufferedImage {
        // The image is RGB with no alpha, so it is filled white before anything is drawn; this
        // matches the JPEG encoding.
        val img = BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.WHITE; g.fillRect(0, 0, PAGE_W, PAGE_H)
        // A blank currency symbol falls back to "OMR" in both the "Amounts in" note and the
        // closing total.
        val cur = s.currencySymbol.ifBlank { "OMR" }

        // Store banner
        g.color = banner; g.fillRect(0, 0, PAGE_W, 150)
        g.color = Color.WHITE
        text(g, s.storeNameEn, M, 70, Font.BOLD, 36)
        if (s.storeNameAr.isNotBlank()) right(g, s.storeNameAr, PAGE_W - M, 70, Font.BOLD, 34)
        g.color = Color(203, 213, 225)
        // Blank location or phone parts are dropped before joining, so no stray separator is
        // drawn.
        text(g, listOf(s.branchLocation,
            if (s.storePhoneNumber.isNotBlank()) "TEL: ${s.storePhoneNumber}" else null)
            .filter { !it.isNullOrBlank() }.joinToString("  |  "), M, 115, Font.PLAIN, 20)

        g.color = ink
        text(g, "SUPPLIER STATEMENT", M, 220, Font.BOLD, 32)
        g.color = muted
        text(g, "Date: ${CurrencyUtils.nowTimestamp().take(16)}", M, 258, Font.PLAIN, 20)
        right(g, "Page ${index + 1} of $count", PAGE_W - M, 258, Font.PLAIN, 20)

        // y starts as the top of the table: its header sits just above it
        var y = TOP_NEXT
        val width = PAGE_W - 2 * M

        if (index == 0) {
            y = 290
            g.color = Color(248, 250, 252)
            g.fillRoundRect(M, y, width, 130, 20, 20)
            g.color = ink
            text(g, fit(g, company, width - 40, Font.BOLD, 34), M + 24, y + 55, Font.BOLD, 34)
            g.color = muted
            text(g, listOf(seller, phone).filter { it.isNotBlank() }.joinToString("   •   "),
                M + 24, y + 100, Font.PLAIN, 22)
            y += 160
            // KPI row
            val kpis = listOf(
                Triple("BOUGHT", a?.bought ?: 0.0, ink),
                Triple("PAID", a?.paid ?: 0.0, green),
                Triple("SENT BACK", a?.returned ?: 0.0, red),
                Triple("STILL OWED", a?.balance ?: 0.0,
                    if ((a?.balance ?: 0.0) > 0.0005) amber else green)
            )
            // Four cards share the 1100 px width with three 18 px gaps: (1100 − 54) / 4 = 261 px
            // each.
            val cw = (width - 3 * 18) / 4
            kpis.forEachIndexed { i, (label, v, c) ->
                val x = M + i * (cw + 18)
                g.color = lineC; g.drawRoundRect(x, y, cw, 120, 18, 18)
                g.color = muted; text(g, label, x + 20, y + 40, Font.BOLD, 18)
                g.color = c; text(g, fixed(v), x + 20, y + 90, Font.BOLD, 34)
            }
            y += 120 + 22
            g.color = muted
            text(g, "Amounts in $cur", M, y, Font.PLAIN, 18)
            // y is reset to TOP_FIRST, so the table starts at the same place however the card
            // above ends.
            y = TOP_FIRST
        }

        // Table head
        val cDate = M; val cType = M + 190; val cRef = M + 330
        // The two amount columns are right-aligned 90 px past their start. The OWED column ends at
        // M + 1092, just inside the table's right edge.
        val cInfo = M + 500; val cDebit = M + 700; val cCredit = M + 890; val cBal = M + 1100
        g.color = banner; g.fillRect(M, y - 40, width, 42)
        g.color = Color.WHITE
        text(g, "DATE", cDate + 12, y - 10, Font.BOLD, 18)
        text(g, "TYPE", cType, y - 10, Font.BOLD, 18)
        text(g, "REFERENCE", cRef, y - 10, Font.BOLD, 18)
        text(g, "DETAILS", cInfo, y - 10, Font.BOLD, 18)
        right(g, "BOUGHT +", cDebit + 90, y - 10, Font.BOLD, 18)
        right(g, "PAID \u2212", cCredit + 90, y - 10, Font.BOLD, 18)
        right(g, "OWED", cBal - 8, y - 10, Font.BOLD, 18)

        // Odd rows get a light band; each row's text sits on baseline y + 32 with a 1 px rule
        // underneath.
        rows.forEachIndexed { idx, r ->
            if (idx % 2 == 1) { g.color = Color(248, 250, 252); g.fillRect(M, y + 2, width, ROW_H) }
            val e = r.e
            // Returns are checked before payments, so the label follows that order. A return is
            // not a payment, so its amount goes in the BOUGHT + column.
            val (t, tc) = when {
                e.isReturn -> "Sent back" to red
                e.isPayment -> "Paid" to green
                else -> "Bought" to ink
            }
            g.color = ink
            text(g, e.timestamp.take(16), cDate + 12, y + 32, Font.PLAIN, 19)
            g.color = tc; text(g, t, cType, y + 32, Font.BOLD, 19)
            g.color = muted
            // A purchase id is zero-padded to five digits, so 42 shows as "PUR #00042"; with no id
            // the cell stays empty.
            text(g, e.purchaseId?.let { String.format(Locale.US, "PUR #%05d", it) } ?: "",
                cRef, y + 32, Font.PLAIN, 19)
            // The note is cut to 180 px so it stays clear of the BOUGHT + column.
            text(g, fit(g, e.note, cDebit - 20 - cInfo, Font.PLAIN, 18), cInfo, y + 32, Font.PLAIN, 18)
            if (!e.isPayment) {
                g.color = ink; right(g, fixed(e.amount), cDebit + 90, y + 32, Font.BOLD, 20)
            } else {
                g.color = tc; right(g, fixed(e.amount), cCredit + 90, y + 32, Font.BOLD, 20)
            }
            g.color = if (r.balance > 0.0005) amber else green
            right(g, fixed(r.balance), cBal - 8, y + 32, Font.BOLD, 20)
            g.color = lineC; g.fillRect(M, y + ROW_H + 2, width, 1)
            y += ROW_H
        }
        if (rows.isEmpty()) {
            g.color = muted; text(g, "No bills or payments yet.", M + 12, y + 32, Font.PLAIN, 20)
        }

        if (last) {
            y += 14
            // The closing total uses the account balance, not the last row's running balance, and
            // it is 0 when no account matched.
            val owed = a?.balance ?: 0.0
            g.color = if (owed > 0.0005) Color(255, 237, 213) else Color(220, 252, 231)
            g.fillRoundRect(M, y, width, 70, 16, 16)
            g.color = if (owed > 0.0005) amber else green
            text(g, if (owed > 0.0005) "TOTAL STILL OWED" else "ALL PAID \u2014 NOTHING OWED",
                M + 24, y + 45, Font.BOLD, 26)
            right(g, "${fixed(owed)} $cur", PAGE_W - M - 24, y + 45, Font.BOLD, 30)
        }

        g.color = muted
        // The footer is drawn on every page, and the graphics context is released before the image
        // is returned.
        right(g, "Generated by GPOS", PAGE_W - M, PAGE_H - 50, Font.PLAIN, 16)
        g.dispose()
        return img
    }
}
