/*
 * Renders a list of transactions into a paged sales report and saves it as a PDF. exportSalesToPdf
 * splits the transactions into chunks of 35 rows and computes the totals once. renderPage draws
 * each chunk onto a fixed-size RGB image, and encodeJpeg turns each image into JPEG bytes.
 * writeImagePdf then wraps those bytes in a catalog, a page tree, three objects per page and a
 * cross-reference table. Only the last page carries the summary block. drawDocBarcode, encodeJpeg
 * and writeImagePdf take all their sizes as arguments, so they work without this report's layout.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.domain.model.ServiceSummary
import com.velrovel.souqpulse.domain.model.SplitPayment
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Sales-report PDF exporter — renders each page to a BufferedImage with
 * java.awt.Graphics2D and bundles the JPEGs into a minimal PDF.
 * No native PDF library.
 */
object PdfUtils {

    /**
     * Pixel size of each page image. writeImagePdf stretches it onto a 595 by 842 point media box,
     * and the aspect ratios nearly match (0.7069 against 0.7067).
     */
    private const val PAGE_W = 1240   // A4 @ ~150 DPI (595pt x 842pt)
    private const val PAGE_H = 1754
    private const val MARGIN = 70
    private const val ROW_H = 38
    /**
     * HEADER_H and FOOTER_H feed only the spill check in exportSalesToPdf. renderPage places its
     * blocks at its own fixed y positions.
     */
    private const val HEADER_H = 330
    private const val FOOTER_H = 230

    /**
     * Draws a barcode of [value] into [g] with its right edge at
     * [rightX]. Returns the drawn width so the caller can reserve space.
     * [module] controls bar width; [barH] the bar height; [captionSize] the
     * caption font size.
     */
    internal fun drawDocBarcode(
        g: Graphics2D, value: String, rightX: Int, top: Int,
        barH: Int, module: Int, captionSize: Int
    ): Int {
        // Returns one Boolean per module, and each module is drawn `module` pixels wide, so the
        // barcode grows leftward from rightX. For example, 60 modules at 3 px give w = 180 and x0
        // = rightX - 180.
        val bars = BarcodeEncoder.encode(value)
        val w = bars.size * module
        val x0 = rightX - w
        g.color = Color.WHITE
        // Paints a white box 4 px beyond the bars on every side, tall enough to hold the caption
        // as well.
        g.fillRect(x0 - 4, top - 4, w + 8, barH + captionSize + 12)
        g.color = Color.BLACK
        // Antialiasing is turned off while the bars are filled so their edges stay sharp. The
        // previous hint is restored afterwards; if none was set, antialiasing stays off.
        val aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF)
        bars.forEachIndexed { i, on -> if (on) g.fillRect(x0 + i * module, top, module, barH) }
        aa?.let { g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, it) }
        g.font = Font("SansSerif", Font.BOLD, captionSize)
        val tw = g.fontMetrics.stringWidth(value)
        // Centres the caption horizontally under the bars, with its baseline just below them.
        g.drawString(value, x0 + (w - tw) / 2, top + barH + captionSize + 2)
        return w
    }

    /**
     * Returns true once the file is written. Any exception thrown during rendering, encoding or
     * writing is printed and turned into false.
     */
    fun exportSalesToPdf(
        transactions: List<Transaction>,
        settings: PosSettings,
        targetFile: File
    ): Boolean {
        return try {
            val rowsFirstPages = 35
            // Room for rows above the summary is 1754 - 330 - 70 - 230 = 1124 px, which fits 29
            // rows (29 × 38 = 1102). A final chunk of 30 to 35 rows therefore gets an extra empty
            // page that carries only the summary.
            val pages = buildList {
                var remaining: List<Transaction> = transactions
                // The do-while always yields at least one chunk, so an empty list still produces
                // one page with its header and summary.
                do { add(remaining.take(rowsFirstPages)); remaining = remaining.drop(rowsFirstPages) } while (remaining.isNotEmpty())
                // The last chunk may not have room for the summary — spill it.
                if (last().size * ROW_H > PAGE_H - HEADER_H - 70 - FOOTER_H) add(emptyList())
            }
            // Payout amounts are summed as absolute values, so negative stored amounts still give
            // a positive total. Payouts are kept out of the sales count, the sales total and VAT,
            // but service charges are computed over all transactions.
            val sales = transactions.filter { !it.isPayout }
            val payouts = transactions.filter { it.isPayout }
            val summary = Summary(
                salesCount = sales.size,
                salesTotal = CurrencyUtils.round3(sales.sumOf { it.totalAmount }),
                vatTotal = CurrencyUtils.round3(sales.sumOf { it.vatAmount }),
                payoutsTotal = CurrencyUtils.round3(payouts.sumOf { kotlin.math.abs(it.totalAmount) }),
                services = ServiceCharges.summary(transactions)
            )
            // Only the last index receives the summary. Each page is kept only as JPEG bytes once
            // it has been encoded.
            val jpegPages = pages.mapIndexed { index, rows ->
                val image = renderPage(rows, settings, index + 1, pages.size, transactions.size,
                    if (index == pages.lastIndex) summary else null)
                encodeJpeg(image)
            }
            writePdf(jpegPages, targetFile)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Holds the totals computed once over every transaction, so the final page can print them.
     */
    private data class Summary(
        val salesCount: Int,
        val salesTotal: Double,
        val vatTotal: Double,
        val payoutsTotal: Double,
        val services: ServiceSummary
    )

    // --- Page rendering ----------------------------------------------------

    private fun renderPage(
        rows: List<Transaction>, settings: PosSettings,
        pageNo: Int, pageCount: Int, totalRecords: Int, summary: Summary?
    ): BufferedImage {
        /**
         * TYPE_INT_RGB has no alpha channel, which matches the /DeviceRGB colour space that
         * writeImagePdf declares.
         */
        val image = BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.fillRect(0, 0, PAGE_W, PAGE_H)

        // Header band
        g.color = Color(30, 41, 59)
        g.fillRect(0, 0, PAGE_W, 150)
        g.color = Color.WHITE
        g.font = Font("SansSerif", Font.BOLD, 36)
        g.drawString(settings.storeNameEn, MARGIN, 70)
        if (settings.storeNameAr.isNotBlank()) {
            val w = g.fontMetrics.stringWidth(settings.storeNameAr)
            g.drawString(settings.storeNameAr, PAGE_W - MARGIN - w, 70)
        }
        g.font = Font("SansSerif", Font.PLAIN, 20)
        g.drawString(
            "${settings.branchLocation} | TEL: ${settings.storePhoneNumber} | VATIN: ${settings.storeVatin} | CR: ${settings.storeCrNumber}",
            MARGIN, 115
        )

        /**
         * y is the vertical cursor. Every block below advances it, so the table starts under the
         * title lines.
         */
        var y = 215
        g.color = Color(15, 23, 42)
        g.font = Font("SansSerif", Font.BOLD, 30)
        g.drawString("SALES TRANSACTIONS REPORT", MARGIN, y)
        y += 35
        g.font = Font("SansSerif", Font.PLAIN, 20)
        g.drawString(
            "Generated: ${CurrencyUtils.nowTimestamp()}  |  Records: $totalRecords  |  Page $pageNo of $pageCount",
            MARGIN, y
        )
        y += 20

        // Table header
        g.color = Color(241, 245, 249)
        g.fillRect(MARGIN - 10, y, PAGE_W - 2 * MARGIN + 20, 44)
        g.color = Color(51, 65, 85)
        g.font = Font("SansSerif", Font.BOLD, 19)
        /**
         * x positions of the columns. Subtotal values are right-aligned 30 px before cols[5], and
         * Total values are right-aligned at the right margin.
         */
        val cols = intArrayOf(MARGIN, MARGIN + 170, MARGIN + 430, MARGIN + 700, MARGIN + 790, PAGE_W - MARGIN - 140)
        g.drawString("Invoice #", cols[0], y + 29)
        g.drawString("Date & Time", cols[1], y + 29)
        g.drawString("Payment", cols[2], y + 29)
        g.drawString("Items", cols[3], y + 29)
        g.drawString("Subtotal", cols[4], y + 29)
        OmrGlyph.draw(g, "Total (${settings.currencySymbol})", cols[5], y + 29)
        y += 50

        g.font = Font("SansSerif", Font.PLAIN, 18)
        for (tx in rows) {
            // Payout rows are drawn in red, all other rows in slate.
            g.color = if (tx.isPayout) Color(185, 28, 28) else Color(51, 65, 85)
            // Zero-pads the id to six digits, e.g. 42 becomes "INV #000042".
            g.drawString(String.format(Locale.US, "INV #%06d", tx.id), cols[0], y + 25)
            g.drawString(tx.timestamp, cols[1], y + 25)
            // Split payments show as "Cash + Card". The text is cut to the Payment column width
            // less a 15 px gap.
            g.drawString(
                fit(g, if (SplitPayment.isSplit(tx.paymentMethod)) "Cash + Card" else tx.paymentMethod, cols[3] - cols[2] - 15),
                cols[2], y + 25
            )
            // The Items column shows the sum of quantities, not the number of line entries.
            g.drawString(tx.items.sumOf { it.quantity }.toString(), cols[3], y + 25)
            drawRight(g, money(tx.subtotal), cols[5] - 30, y + 25)
            drawRight(g, money(tx.totalAmount), PAGE_W - MARGIN, y + 25)
            y += ROW_H
            g.color = Color(226, 232, 240)
            g.drawLine(MARGIN - 10, y, PAGE_W - MARGIN + 10, y)
        }

        /**
         * The 170 px summary box is what the spill check in exportSalesToPdf makes room for.
         */
        summary?.let {
            y += 30
            g.color = Color(248, 250, 252)
            g.fillRect(MARGIN - 10, y, PAGE_W - 2 * MARGIN + 20, 170)
            g.color = Color(15, 23, 42)
            g.font = Font("SansSerif", Font.BOLD, 22)
            g.drawString("SUMMARY", MARGIN, y + 40)
            g.font = Font("SansSerif", Font.PLAIN, 20)
            OmrGlyph.draw(g, "Sales (${it.salesCount}): ${CurrencyUtils.formatAmount(it.salesTotal, settings.currencySymbol)}", MARGIN, y + 80)
            OmrGlyph.draw(g, "VAT collected: ${CurrencyUtils.formatAmount(it.vatTotal, settings.currencySymbol)}", MARGIN, y + 115)
            OmrGlyph.draw(g, "Cash payouts: ${CurrencyUtils.formatAmount(it.payoutsTotal, settings.currencySymbol)}", MARGIN + 560, y + 80)
            OmrGlyph.draw(g, "Service charges (${it.services.count}, excl. VAT): ${CurrencyUtils.formatAmount(it.services.total, settings.currencySymbol)}", MARGIN, y + 150)
            g.font = Font("SansSerif", Font.BOLD, 20)
            // Net movement is the sales total minus the payouts total, e.g. 120.500 - 20.000 =
            // 100.500.
            OmrGlyph.draw(g, "Net cash movement: ${CurrencyUtils.formatAmount(it.salesTotal - it.payoutsTotal, settings.currencySymbol)}", MARGIN + 560, y + 115)
        }

        g.dispose()
        return image
    }

    /**
     * Rounds with CurrencyUtils.round3, then prints three decimals under Locale.US so the
     * separator is always a dot.
     */
    private fun money(v: Double) = String.format(Locale.US, "%.3f", CurrencyUtils.round3(v))

    /**
     * Measures with OmrGlyph.width, the same helper that draws, so the text ends exactly at
     * rightX.
     */
    private fun drawRight(g: Graphics2D, text: String, rightX: Int, y: Int) =
        OmrGlyph.draw(g, text, rightX - OmrGlyph.width(g, text), y)

    /**
     * Returns the text unchanged if it fits. Otherwise it drops trailing characters until the text
     * plus "…" fits, and can end as a lone "…" that is itself wider than maxWidth.
     */
    private fun fit(g: Graphics2D, text: String, maxWidth: Int): String {
        if (g.fontMetrics.stringWidth(text) <= maxWidth) return text
        var t = text
        while (t.isNotEmpty() && g.fontMetrics.stringWidth("$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }

    // --- JPEG + PDF writers ------------------------------------------------

    internal fun encodeJpeg(image: BufferedImage, quality: Float = 0.90f): ByteArray {
        // Uses the first JPEG writer ImageIO offers. If none exists, next() throws, and
        // exportSalesToPdf reports false.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val out = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(out).use { ios ->
            writer.output = ios
            val param = writer.defaultWriteParam.apply {
                // compressionQuality only takes effect in explicit mode.
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = quality
            }
            // Writes the image with no thumbnails or metadata.
            writer.write(null, IIOImage(image, null, null), param)
            writer.dispose()
        }
        return out.toByteArray()
    }

    private fun writePdf(jpegPages: List<ByteArray>, file: File) =
        writeImagePdf(jpegPages, file, PAGE_W, PAGE_H)

    /** Minimal PDF from pre-encoded JPEG pages. */
    internal fun writeImagePdf(
        jpegPages: List<ByteArray>, file: File, pxW: Int, pxH: Int,
        pageWpt: Int = 595, pageHpt: Int = 842
    ) {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // ISO-8859-1 writes one byte per character, so string lengths equal byte counts. That
        // keeps every /Length value and every offset from out.size() accurate.
        fun writeAscii(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        // Stores the byte offset where object num starts, at index num - 1, for the xref table.
        // Missing slots are padded with 0 if objects start out of order.
        fun beginObject(num: Int) {
            while (offsets.size < num) offsets.add(0)
            offsets[num - 1] = out.size()
            writeAscii("$num 0 obj\n")
        }

        // The second header line uses bytes above 127, following the PDF convention that marks a
        // file as holding binary data.
        writeAscii("%PDF-1.4\n%âãÏÓ\n")
        // Objects: 1 catalog, 2 pages, then per page: page, content, image.
        val pageObjStart = 3
        // Page i uses object 3 + 3i, its content stream 4 + 3i and its image 5 + 3i. For example,
        // two pages give Kids [3 0 R 6 0 R].
        val kids = jpegPages.indices.joinToString(" ") { "${pageObjStart + it * 3} 0 R" }
        beginObject(1); writeAscii("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")
        beginObject(2); writeAscii("<< /Type /Pages /Kids [$kids] /Count ${jpegPages.size} >>\nendobj\n")

        jpegPages.forEachIndexed { i, jpeg ->
            val pageNum = pageObjStart + i * 3
            val contentNum = pageNum + 1
            val imageNum = pageNum + 2
            // The cm matrix scales the unit-square image to the full page in points, and Do paints
            // it. q and Q save and restore the graphics state around this.
            val content = "q $pageWpt 0 0 $pageHpt 0 0 cm /Im0 Do Q\n"
            beginObject(pageNum)
            writeAscii(
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pageWpt $pageHpt] " +
                        "/Resources << /XObject << /Im0 $imageNum 0 R >> >> /Contents $contentNum 0 R >>\nendobj\n"
            )
            beginObject(contentNum)
            // /Length covers the content including its trailing newline. The extra newline before
            // endstream is only the end-of-line marker.
            writeAscii("<< /Length ${content.length} >>\nstream\n$content\nendstream\nendobj\n")
            beginObject(imageNum)
            // Width and Height must match the JPEG's pixel size. DCTDecode lets a reader decode
            // the JPEG bytes directly, so they are embedded unchanged.
            writeAscii(
                "<< /Type /XObject /Subtype /Image /Width $pxW /Height $pxH " +
                        "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode " +
                        "/Length ${jpeg.size} >>\nstream\n"
            )
            out.write(jpeg)
            writeAscii("\nendstream\nendobj\n")
        }

        // startxref in the trailer points to this byte offset.
        val xrefOffset = out.size()
        // Entry 0 is the free-list head with generation 65535. Every entry is exactly 20 bytes, as
        // the xref format requires.
        writeAscii("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { writeAscii(String.format(Locale.US, "%010d 00000 n \n", it)) }
        // /Size counts object 0 as well. The whole PDF is built in memory and written to the file
        // in one call.
        writeAscii("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xrefOffset\n%%EOF\n")
        file.writeBytes(out.toByteArray())
    }
}
