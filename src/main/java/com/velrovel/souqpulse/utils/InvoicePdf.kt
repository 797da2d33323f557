/*
 * Lays out sales invoices on A4 pages of 1654×2339 pixels with Java 2D, then hands the pages to
 * PdfUtils as JPEGs for an image-only PDF. Both create and the preview entry points first call
 * paginate. paginate measures every row through rows, rowHeight and density; renderPage is then
 * called once per page with that page's rows. renderPage recomputes the same rows, heights and
 * density, so its drawing matches the budget paginate made. The header, cards, table, totals and
 * footer sit at fixed pixel offsets tied to HEADER_BOTTOM, TABLE_HEAD_H, TOTALS_H and FOOTER_H, so
 * changing a drawn height means changing the matching budget. Text measurement shares the one
 * lazily made scratch graphics under a lock.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.RefundMix
import com.velrovel.souqpulse.domain.model.SplitPayment
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Renders A4 invoices as page images and writes them into an image-only PDF.
 */
object InvoicePdf {

    /** Accent colour presets. */
    val PRESET_COLORS = listOf(
        0x4F46E5, // indigo
        0x2563EB, // blue
        0x1E3A8A, // navy
        0x0D9488, // teal
        0x059669, // emerald
        0x65A30D, // lime-green
        0xB45309, // amber
        0xEA580C, // orange
        0xDC2626, // red
        0x9F1239, // rose
        0xDB2777, // pink
        0x7C3AED, // violet
        0x334155, // slate
        0x111827, // charcoal
    )

    /** A4 @ 200 dpi. */
    private const val W = 1654
    /**
     * 297 mm / 25.4 × 200 gives 2338.6, rounded to 2339; W is 210 mm worked out the same way,
     * 1653.5 rounded to 1654. create passes W and H to PdfUtils.writeImagePdf as the page size.
     */
    private const val H = 2339
    /**
     * Left and right edge of all content; the usable width W - 2 * M is 1434 px, which the table,
     * rules and footer picture all use.
     */
    private const val M = 110            // page margin
    /**
     * Used both by drawBorder and as the inset of the template background fills; renderPage uses 0
     * instead when the border style is NONE, so bands then reach the page edge.
     */
    private const val FRAME = 44         // inset of the decorative border
    // Ink: near-black.
    private val INK = Color(0x0F172A)
    private val MUTED = Color(0x475569)
    private val LINE = Color(0xCBD5E1)
    private val ZEBRA = Color(0xF8FAFC)
    private val NOTE = Color(0x92400E)   // amber — serial and note lines

    /**
     * The info cards start at y 450 and are 200 px tall, ending at 650, so the table header begins
     * 70 px below them.
     */
    private const val HEADER_BOTTOM = 720  // where the items table starts without a letterhead
    /**
     * Must equal the 70 px header strip renderPage draws before the first row, because paginate
     * and density subtract it from the page.
     */
    private const val TABLE_HEAD_H = 70
    /**
     * Space kept on the last page for the totals block; totalsHeight adds 190 when there is an
     * exchange, for its extra label/value pairs.
     */
    private const val TOTALS_H = 460
    /**
     * Matches footTop = hEff - 170 in renderPage, below which the thank-you notes and barcode sit.
     */
    private const val FOOTER_H = 170

    /** Marks the exchange header and rows added by [rows]. */
    private const val EXM = "\u0001"

    /** Cheap graphics context for text measurement. */
    private val scratch by lazy { BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics() }

    /** Installed font families; empty when they cannot be listed. */
    private val installedFonts: Set<String> by lazy {
        // Listing font families can throw; the empty set then makes firstInstalled return null, so
        // fontFamily falls back to the logical SansSerif and Serif families.
        try {
            GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toSet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * Prefers a Documents folder under the user's home, falls back to the home folder itself, and
     * creates the fixed subfolder there; the Boolean result of mkdirs is ignored.
     */
    fun invoicesFolder(): File {
        val base = File(System.getProperty("user.home"), "Documents")
        val dir = File(if (base.isDirectory) base else File(System.getProperty("user.home")), "GPOS Invoices")
        dir.mkdirs()
        return dir
    }

    /**
     * Saved sales get a six-digit zero-padded number, e.g. transaction 42 gives
     * Invoice-000042.pdf; an id of 0 or below gets a preview name built from the current time in
     * milliseconds.
     */
    fun fileNameFor(r: ReceiptData): String =
        if (r.transactionId > 0) String.format(Locale.US, "Invoice-%06d.pdf", r.transactionId)
        else "Invoice-preview-${System.currentTimeMillis()}.pdf"

    /** Build and save the A4 invoice. Returns the written file, or null on failure. */
    fun create(r: ReceiptData, target: File = File(invoicesFolder(), fileNameFor(r))): File? {
        // The default target is evaluated on each call, so it calls invoicesFolder and with it
        // mkdirs every time. Any exception from paging, rendering, encoding or writing is printed
        // and turned into null, so callers must check the result instead of catching.
        return try {
            val pages = paginate(r)
            // Each page is rendered in full and then encoded at quality 0.92. Only the last page
            // gets isLast = true, and with it the totals, stamp, footer picture and footer lines.
            val jpegs = pages.mapIndexed { i, items ->
                PdfUtils.encodeJpeg(renderPage(r, items, i + 1, pages.size, i == pages.lastIndex), 0.92f)
            }
            PdfUtils.writeImagePdf(jpegs, target, W, H)
            target
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // --- Pagination --------------------------------------------------------

    private fun mmToPx(mm: Int): Int = (mm.coerceIn(0, 120) / 25.4 * 200).toInt()

    /** Space a letterhead keeps free at the bottom of the page. */
    private fun bottomShift(r: ReceiptData): Int =
        if (r.layout.invoiceStyle.template == InvoiceTemplate.LETTERHEAD)
            /**
             * The free space is the configured bottom margin less 30 px, never negative. mmToPx
             * clamps millimetres to 0..120 and converts them at 200 dpi, so 20 mm gives 157 px and
             * a shift of 127, while 3 mm gives 23 px and a shift of 0.
             */
            max(0, mmToPx(r.layout.letterheadBottomMm) - 30) else 0

    private fun headerBottom(r: ReceiptData): Int =
        if (r.layout.invoiceStyle.template == InvoiceTemplate.LETTERHEAD)
            /**
             * With a letterhead the table starts 340 px below the artwork's header height. The
             * cards there start at topPx + 110 and are 200 tall, which leaves 30 px. Example: 40
             * mm gives 314 px, so the table starts at 654.
             */
            mmToPx(r.layout.letterheadTopMm) + 340 else HEADER_BOTTOM

    /**
     * How big the footer image draws — the footer text stack and the stamp
     * have to clear it.
     */
    private fun footerPictureSize(pic: BufferedImage): Pair<Int, Int> {
        // The scale is the smallest of three limits: fit the 1434 px content width, fit a 220 px
        // height, and enlarge at most 1.5×. Example: an 800×100 image gets min(1.79, 2.2, 1.5) =
        // 1.5 and draws at 1200×150.
        val scale = min((W - 2 * M).toDouble() / pic.width, min(220.0 / pic.height, 1.5))
        return (pic.width * scale).toInt() to (pic.height * scale).toInt()
    }

    private fun footerPictureHeight(r: ReceiptData): Int {
        // Zero when StoreLogo.load gives no image. Otherwise it is the drawn height plus a 16 px
        // gap, which paginate, density and the stamp's floor all reserve.
        val pic = StoreLogo.load(r.layout.footerImagePath) ?: return 0
        return footerPictureSize(pic).second + 16
    }

    /**
     * Scale factor for the row heights, so that all rows and the totals block
     * fit the space of one page when they can.
     */
    private fun density(r: ReceiptData): Double {
        // Room for rows on a single page that also holds the totals. Example with no letterhead,
        // footer picture, footer lines or exchange: 2339 - 720 - 70 - 170 - 460 = 919 px.
        val avail = H - bottomShift(r) - headerBottom(r) - TABLE_HEAD_H - FOOTER_H - footerPictureHeight(r) -
            r.layout.footerLines.size * 42 - totalsHeight(r)
        var need = 0
        for (it in rows(r)) need += rowHeight(r, it)
        // When the rows overflow, they shrink by avail / need. With 919 px free and 1200 px of
        // rows the scale is 0.766, so all rows and the totals share one page; 2000 px of rows
        // would give 0.46, raised to 0.66, and the rest spills onto further pages.
        if (need > 0 && need > avail) {
            // Never cramp below ~2/3 — past that an absurdly long invoice simply
            // carries to another page rather than becoming illegible.
            return (avail.toDouble() / need).coerceIn(0.66, 1.0)
        }
        // Rows that already fit, or no rows at all, keep full size.
        return 1.0
    }

    /**
     * Pages never split mid-row, and the header is repeated on each. Row heights
     * are scaled by [density].
     */
    private fun paginate(r: ReceiptData): List<List<CartItem>> {
        // Unlike density, the totals are not subtracted here. Every page gets the full table
        // height, and the totals are checked only once, after the last row.
        val available = H - bottomShift(r) - headerBottom(r) - TABLE_HEAD_H - FOOTER_H - footerPictureHeight(r) -
            r.layout.footerLines.size * 42
        val pages = mutableListOf(mutableListOf<CartItem>())
        var used = 0
        // The same density the renderer applies, so a row's budgeted height here equals the height
        // it is drawn with.
        val scale = density(r)
        for (item in rows(r)) {
            val h = (rowHeight(r, item) * scale).toInt()
            // A row that does not fit starts a new page, unless the current page is still empty; a
            // single row taller than the space then stays alone on its page rather than leaving an
            // empty one before it.
            if (used + h > available && pages.last().isNotEmpty()) {
                pages.add(mutableListOf()); used = 0
            }
            pages.last().add(item)
            used += h
        }
        // The totals go to a page of their own when they do not fit under the last row.
        if (used + totalsHeight(r) > available) pages.add(mutableListOf())
        // Always at least one page. An extra empty last page carries only the header, cards, an
        // empty table header and the totals.
        return pages
    }

    /**
     * The rows an invoice will print: the line items and any exchange block,
     * exactly as the renderer lays them out. Paging and drawing walk this
     * same list.
     */
    private fun rows(r: ReceiptData): List<CartItem> {
        // Without an exchange the receipt's own item list is returned as is, so rows(r) is the
        // same list object as r.items.
        if (r.exchangeReturned.isEmpty() && r.exchangeNew.isEmpty()) return r.items
        // This local t picks by language only; unlike the member t that renderPage uses, it does
        // not consult the layout's label overrides.
        fun t(lang: AppLanguage, en: String, ar: String, bn: String): String = when (lang) {
            AppLanguage.ARABIC -> ar
            AppLanguage.BENGALI -> bn
            else -> en
        }
        // Exchange rows are appended after the sale's items, so on paper they always follow the
        // numbered lines.
        val all = r.items.toMutableList()
        val lang = r.language
        if (r.exchangeReturned.isNotEmpty()) {
            // Header row for the returned goods, with quantity 0 and price 0; when exchangeFor is
            // set it names the original invoice in #000001 form. Its note is EXM followed by HR,
            // which rowHeight and renderPage treat as a red header line.
            all.add(cartRow(t(lang, "RETURNED BY THE CUSTOMER",
                "\u0623\u0639\u0627\u062f\u0647 \u0627\u0644\u0639\u0645\u064a\u0644",
                "\u0995\u09be\u09b8\u09cd\u099f\u09ae\u09be\u09b0 \u09ab\u09c7\u09b0\u09a4 \u09a6\u09bf\u09af\u09bc\u09c7\u099b\u09c7") +
                (if (r.exchangeFor > 0) "  (" + t(lang, "invoice", "\u0641\u0627\u062a\u0648\u0631\u0629",
                    "\u0987\u09a8\u09ad\u09af\u09bc\u09c7\u09b8") + " " + inv(r.exchangeFor) + ")" else ""),
                0, 0.0, "\u0001HR"))
            // Each returned line becomes a synthetic row keeping the product name, quantity and
            // unit price; its note EXM + R marks it as returned, drawn red with a minus on the
            // amount.
            r.exchangeReturned.forEach { all.add(cartRow(it.product.name, it.quantity, it.unitPrice, "\u0001R")) }
        }
        if (r.exchangeNew.isNotEmpty()) {
            // Header for the goods taken instead, listing every id in exchangeNewIds. Unlike the
            // returned header, the bracketed invoice part is always added, even when that list is
            // empty.
            all.add(cartRow(t(lang, "TAKEN INSTEAD",
                "\u0623\u064f\u062e\u0630 \u0628\u062f\u0644\u0627\u064b \u0645\u0646\u0647",
                "\u09ac\u09a6\u09b2\u09c7 \u09a8\u09bf\u09af\u09bc\u09c7\u099b\u09c7") +
                "  (" + t(lang, "invoice", "\u0641\u0627\u062a\u0648\u0631\u0629",
                    "\u0987\u09a8\u09ad\u09af\u09bc\u09c7\u09b8") + " " +
                r.exchangeNewIds.joinToString(", ") { inv(it) } + ")", 0, 0.0, "\u0001HN"))
            // New goods get the N mark and are drawn in green with an unsigned amount.
            r.exchangeNew.forEach { all.add(cartRow(it.product.name, it.quantity, it.unitPrice, "\u0001N")) }
        }
        return all
    }

    private fun hasExchange(r: ReceiptData): Boolean =
        r.exchangeReturned.isNotEmpty() || r.exchangeNew.isNotEmpty()

    /**
     * The extra 190 px covers the exchange pairs drawn under the total; it counts both in density
     * and in the last-page check in paginate.
     */
    private fun totalsHeight(r: ReceiptData): Int =
        max(TOTALS_H, totalsDrawnHeight(r)) + (if (hasExchange(r)) 190 else 0)

    /** Height of the totals block as renderPage draws it, before any exchange pairs. */
    private fun totalsDrawnHeight(r: ReceiptData): Int {
        var pairs = 1
        if (r.discountAmount > 0) pairs++
        if (r.enableVat) pairs++
        if (r.layout.showPaymentDetails && r.paymentMethod.equals("CASH", true) && r.tenderedAmount > 0) pairs += 2
        if (SplitPayment.isSplit(r.paymentMethod)) {
            pairs += 2
            if (SplitPayment.wallet(r.paymentMethod) > 0.0005) pairs++
            if (r.changeDue > 0) pairs++
        }
        if (r.paymentMethod.equals("DUE", true))
            pairs += 1 + (if (r.duePaid.isNotEmpty()) r.duePaid.size else if (r.tenderedAmount > 0) 1 else 0)
        if (r.pointsEarned > 0) pairs++
        val classic = if (r.layout.invoiceStyle.template == InvoiceTemplate.CLASSIC) 10 else 0
        return 50 + 34 + 110 + classic + 54 * pairs
    }

    /**
     * Unscaled height of one table row: its wrapped name, barcode, serials,
     * note and returned-quantity lines each add a line.
     */
    private fun rowHeight(r: ReceiptData, item: CartItem): Int {
        // Exchange headers and rows are a single line.
        if (item.note.startsWith(EXM)) return if (item.note.startsWith(EXM + "H")) 70 else 62
        // SerialNotes.split separates the note into serials and free text. Each serial takes its
        // own line below the name, and so does a non-blank remainder when notes are shown.
        val (serials, noteText) = SerialNotes.split(item.note)
        // A one-line name gets a base of 74 px, plus 34 px per further name line and 38 px per
        // sub-line. Example: a two-line name with a barcode, one serial and a note is 74 + 34 + 38
        // + 38 × 2 = 222 px.
        var h = 74 +
            34 * (nameLines(r, item).size - 1) +
            (if (r.layout.showItemBarcode && item.product.barcode.isNotBlank()) 38 else 0) +
            38 * (serials.size + (if (r.layout.showItemNotes && noteText.isNotBlank()) 1 else 0))
        // A line with any quantity returned against it gets one more 38 px line for the red
        // returned note, making the example 260 px.
        if ((r.returnedQty[item.id] ?: 0) > 0) h += 38
        return h
    }

    /** An invoice number as `#000001`. */
    private fun inv(id: Long): String = "#%06d".format(Locale.US, id)

    /**
     * Synthetic rows have id -1, zero cost and a blank barcode. rowHeight and renderPage recognise
     * them only by the EXM prefix of the note, not by the id.
     */
    private fun cartRow(name: String, qty: Int, price: Double, note: String) = CartItem(
        id = -1, product = Product(barcode = "", name = name, price = price, costPrice = 0.0), quantity = qty,
        unitPrice = price, note = note,
    )

    // --- Layout model ------------------------------------------------------

    private const val COL_ITEM = 210
    /**
     * Centre of the quantity column. Exchange names, serials and notes are cut to 944 - 210 - 60 =
     * 674 px so they stay clear of it.
     */
    private const val COL_QTY = 944
    /**
     * The name block spans x 210 to 824, and the Arabic part of a name is right-aligned to that
     * 824 edge.
     */
    private const val NAME_W = 614   // wrap width of the item name column
    /**
     * Only nameLines puts this marker into a line. renderPage splits on it to draw the English
     * part at the left and the Arabic part at the right of the same line.
     */
    private const val NAME_SPLIT = "\u0000"  // joins an English and an Arabic part sharing one line

    /** Wrap an item's name to [NAME_W]. The full name is always printed. */
    private fun nameLines(r: ReceiptData, item: CartItem): List<String> {
        // Names are measured at their unscaled sizes, bold 32 for the English part and bold 30 for
        // a shared Arabic part, the sizes renderPage draws at density 1.
        val (en, ar) = nameParts(item)
        val style = r.layout.invoiceStyle
        val fam = fontFamily(r.language, style.font)
        // scratch is one shared Graphics2D whose font is changed while measuring; the lock keeps
        // concurrent calls from measuring with each other's font.
        synchronized(scratch) {
            val lines = mutableListOf<String>()
            var enWidth = 0
            if (en.isNotBlank()) {
                // An English part that itself contains Arabic is measured in SansSerif, matching
                // what pageFontFor picks when the part is drawn.
                scratch.font = Font(if (containsArabic(en)) "SansSerif" else fam, Font.BOLD, 32)
                lines.addAll(wrap(scratch, en, NAME_W))
                // The English width is recorded only when the part fits on one line, because only
                // then can the Arabic part join it.
                if (lines.size == 1) enWidth = scratch.fontMetrics.stringWidth(lines[0])
            }
            if (ar.isNotBlank()) {
                // When the Arabic part fits on the same line to the right of its
                // English part, both share one line.
                scratch.font = Font("SansSerif", Font.BOLD, 32)
                val arLines = wrap(scratch, ar, NAME_W)
                // Shared-line example: an English width of 300 px and an Arabic width of 250 px at
                // size 30 give 300 + 36 + 250 = 586 ≤ 614, so one combined line is returned. A 300
                // px Arabic part would make 636, and it then goes on its own line.
                if (lines.size == 1 && arLines.size == 1) {
                    scratch.font = Font("SansSerif", Font.BOLD, 30)
                    val ww = scratch.fontMetrics.stringWidth(arLines[0])
                    if (enWidth + 36 + ww <= NAME_W) return listOf(lines[0] + NAME_SPLIT + arLines[0])
                }
                lines.addAll(arLines)
            }
            // A name whose parts are both blank still yields one empty line, so rowHeight counts a
            // base row for it.
            return lines.ifEmpty { listOf("") }
        }
    }

    /**
     * Split the English and Arabic halves of an item name.
     *
     * The name is split where its Arabic script starts. A name without Arabic
     * gets the product's Arabic name, or else a translation.
     */
    private fun nameParts(item: CartItem): Pair<String, String> {
        val raw = item.product.name.trim()
        // Index of the first Arabic character: -1 when there is none, 0 when the name begins with
        // Arabic.
        val start = raw.indexOfFirst { containsArabic(it.toString()) }
        // For a mixed name such as a Latin label, a slash and Arabic text, the Latin prefix
        // becomes the English part with trailing separators and spaces stripped. The rest, from
        // the first Arabic character on, becomes the Arabic part.
        if (start > 0) {
            // Drop the separator ("/", "-") the stored name joins the two with.
            val en = raw.substring(0, start).trim().trimEnd('/', '-', '|', ' ').trim()
            // If only separators come before the Arabic, en is blank and the code falls through.
            // With start > 0 neither later branch applies, so the whole raw name is returned as
            // one part.
            if (en.isNotBlank()) return en to raw.substring(start).trim()
        }
        // Only for names with no Arabic at all: the product's own Arabic name is used when it is
        // set and differs from the name.
        item.product.nameAr.trim().takeIf { start < 0 && it.isNotBlank() && it != raw }?.let {
            return raw to it
        }
        // Last resort for Latin-only names is whatever ArabicTranslator.forInvoice returns, when
        // it is not blank. A name that starts with Arabic (start == 0) skips both branches and is
        // printed as a single part.
        if (start < 0) ArabicTranslator.forInvoice(raw).takeIf { it.isNotBlank() }?.let {
            return raw to it
        }
        return raw to ""
    }

    /**
     * Greedy word wrap by pixel width, using the font currently set on g; callers set the font
     * first, because the widths come from g.fontMetrics.
     */
    private fun wrap(g: Graphics2D, text: String, maxWidth: Int): List<String> {
        val fm = g.fontMetrics
        val out = mutableListOf<String>()
        val line = StringBuilder()
        // Words are split on any run of whitespace, so tabs and repeated spaces in a name collapse
        // to single spaces.
        for (word in text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (fm.stringWidth(candidate) <= maxWidth) {
                line.setLength(0); line.append(candidate)
            } else {
                // The line built so far is flushed before the non-fitting word is handled, which
                // keeps the word order.
                if (line.isNotEmpty()) out.add(line.toString())
                // A single word can be wider than the line (a long serial).
                line.setLength(0)
                var w = word
                // A word wider than the line is cut into the longest prefixes that fit, each on
                // its own line. The remainder then starts the next line and can take more words. A
                // single character wider than maxWidth is kept whole.
                while (fm.stringWidth(w) > maxWidth && w.length > 1) {
                    var cut = w.length
                    while (cut > 1 && fm.stringWidth(w.substring(0, cut)) > maxWidth) cut--
                    out.add(w.substring(0, cut)); w = w.substring(cut)
                }
                line.append(w)
            }
        }
        if (line.isNotEmpty()) out.add(line.toString())
        // Blank text gives one empty line rather than none.
        return out.ifEmpty { listOf("") }
    }

    // --- Rendering ---------------------------------------------------------

    fun renderPages(r: ReceiptData): List<BufferedImage> {
        // The same paging and rendering as create, but without encoding; the images come back as
        // they are.
        val pages = paginate(r)
        return pages.mapIndexed { i, items ->
            renderPage(r, items, i + 1, pages.size, i == pages.lastIndex)
        }
    }

    fun renderPreviewPage(r: ReceiptData): BufferedImage = renderFirstPageForPreview(r)

    /**
     * MODERN maps to SansSerif, so every language except Bengali gets SansSerif here; Bengali
     * still gets its own script face.
     */
    internal fun fontFamilyFor(lang: AppLanguage): String = fontFamily(lang, InvoiceFont.MODERN)

    /**
     * Matches exact family names against installedFonts; when listing failed the set is empty and
     * this returns null.
     */
    private fun firstInstalled(names: List<String>): String? =
        names.firstOrNull { it in installedFonts }

    /**
     * The face for the chosen invoice font. Bengali always needs its own
     * script font; the others take the first installed face of their list.
     */
    private fun fontFamily(lang: AppLanguage, font: InvoiceFont): String {
        // Bengali ignores the chosen invoice font and takes the first installed face from its own
        // list of three, falling back to SansSerif.
        if (lang == AppLanguage.BENGALI) {
            return firstInstalled(listOf("Nirmala UI", "Vrinda", "Noto Sans Bengali")) ?: "SansSerif"
        }
        return when (font) {
            InvoiceFont.MODERN -> "SansSerif"
            InvoiceFont.CLASSIC -> firstInstalled(listOf("Georgia", "Cambria", "Times New Roman")) ?: "Serif"
            InvoiceFont.CLEAN -> firstInstalled(listOf("Segoe UI", "Calibri", "Arial")) ?: "SansSerif"
        }
    }

    /** Linear blend between two colours, [t] 0..1. */
    private fun mix(a: Color, b: Color, t: Double): Color = Color(
        (a.red + (b.red - a.red) * t).toInt().coerceIn(0, 255),
        (a.green + (b.green - a.green) * t).toInt().coerceIn(0, 255),
        (a.blue + (b.blue - a.blue) * t).toInt().coerceIn(0, 255),
    )

    /**
     * True for a blank header note or for one of two standard spellings: the bilingual default,
     * compared with all spaces removed and ignoring case, or the English words alone.
     */
    private fun ReceiptData.isDefaultTitle(): Boolean {
        val custom = headerNote.trim()
        return custom.isEmpty() ||
            custom.replace(" ", "").equals("TAXINVOICE/\u0641\u0627\u062a\u0648\u0631\u0629\u0636\u0631\u064a\u0628\u064a\u0629", true) ||
            custom.equals("TAX INVOICE", true)
    }

    /** A custom title keeps the " / " part in the invoice language's script. */
    private fun ReceiptData.headerTitle(): String {
        val custom = headerNote.trim()
        // A custom bilingual title split by " / " keeps only the part whose script matches the
        // language: the non-Arabic part for English or Bengali, the Arabic part for Arabic. When
        // no part matches, the whole custom text is kept.
        if (!isDefaultTitle()) {
            return custom.split(" / ").firstOrNull { part ->
                containsArabic(part) == (language == AppLanguage.ARABIC)
            } ?: custom
        }
        // A default title is replaced by the standard title, whose three language versions are
        // passed to tr.
        return tr(language, "TAX INVOICE", "\u0641\u0627\u062a\u0648\u0631\u0629 \u0636\u0631\u064a\u0628\u064a\u0629",
            "\u099f\u09cd\u09af\u09be\u0995\u09cd\u09b8 \u0987\u09a8\u09ad\u09af\u09bc\u09c7\u09b8")
    }

    /**
     * Draws one page from scratch. items are this page's rows from paginate; pageNo and pageCount
     * feed the page numbering, and isLast adds the totals, stamp, footer picture and footer lines.
     * The drawing order is background, watermark, header, cards, table, totals, footer, and the
     * frame last.
     */
    private fun renderPage(
        r: ReceiptData, items: List<CartItem>, pageNo: Int, pageCount: Int, isLast: Boolean,
    ): BufferedImage {
        val lang = r.language
        val layout = r.layout
        val style = layout.invoiceStyle
        val tpl = style.template
        // Only the RGB bits of the stored accent are kept, so any alpha in the setting is dropped
        // and the colour is opaque.
        val accent = Color(style.accent and 0xFFFFFF)
        // All tints derive from the one accent setting. mix with 0.9 keeps a tenth of the accent,
        // e.g. a red channel of 100 becomes 100 + 155 × 0.9 = 239.
        val accentPale = mix(accent, Color.WHITE, 0.9)   // faint fills
        val accentSoft = mix(accent, Color.WHITE, 0.96)  // page washes
        val accentDark = mix(accent, Color.BLACK, 0.35)  // shadows / emphasis
        val fam = fontFamily(lang, style.font)
        val letterhead = tpl == InvoiceTemplate.LETTERHEAD
        // Height of the letterhead artwork's own header.
        val topPx = mmToPx(layout.letterheadTopMm)
        // Page height above the space a letterhead keeps free at the bottom.
        val hEff = H - bottomShift(r)
        // edge also insets the band fills below, so the backgrounds stop inside the frame, or
        // reach the page edge when there is none.
        val edge = if (style.border == InvoiceBorder.NONE) 0 else FRAME
        // The whole page image. It is filled white first because a new TYPE_INT_RGB image starts
        // out black.
        val border = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = border.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            color = Color.WHITE; fillRect(0, 0, W, H)
        }
        // Totals go through CurrencyUtils.formatAmount with the receipt's own currency symbol,
        // while table prices use a fixed %.3f with Locale.US.
        fun Double.money(): String = CurrencyUtils.formatAmount(this, r.currencySymbol)
        // The three-box masthead is not used with a letterhead.
        val boxes = layout.hasBoxes && tpl != InvoiceTemplate.LETTERHEAD
        // The masthead with boxes needs a 440 px band instead of 400; the BOLD and ELEGANT header
        // fills take their height from this.
        val bandH = if (boxes) 440 else 400

        // --- Decorative background per template ---
        when (tpl) {
            InvoiceTemplate.MODERN -> {
                g.color = accent
                // A 26 px accent strip runs across the top, inside the frame.
                g.fillRect(edge, edge, W - 2 * edge, 26)
            }
            InvoiceTemplate.BOLD -> {
                g.color = accent
                // BOLD fills the header band from the frame down to bandH, and the header text
                // colours below switch to white for it.
                g.fillRect(edge, edge, W - 2 * edge, bandH - edge)
                // The band's texture, clipped to it.
                val clip = g.clip
                // The clip keeps the translucent circles, which extend above and to the right of
                // the band, inside the band rectangle; the previous clip is restored right after.
                g.clip = Rectangle2D.Double(edge.toDouble(), edge.toDouble(),
                    (W - 2 * edge).toDouble(), (bandH - edge).toDouble())
                g.color = Color(255, 255, 255, 22)
                g.fillOval(W - 520, -260, 640, 640)
                g.fillOval(W - 300, 180, 380, 380)
                g.clip = clip
                val footH = 170
                g.color = accent
                // A matching accent band at the foot, from H - 170 down to the frame, lies behind
                // the footer notes, which BOLD draws in white. It uses H rather than hEff, since
                // BOLD is never a letterhead.
                g.fillRect(edge, H - footH, W - 2 * edge, footH - edge)
            }
            InvoiceTemplate.ELEGANT -> {
                g.color = accentSoft
                // ELEGANT lays a pale wash over the header and then a 36 px accent rail down the
                // full left side.
                g.fillRect(edge, edge, W - 2 * edge, bandH - edge)
                g.color = accent
                g.fillRect(edge, edge, 36, H - 2 * edge) // side rail
            }
            InvoiceTemplate.CLASSIC, InvoiceTemplate.MINIMAL -> Unit
            InvoiceTemplate.LETTERHEAD -> {
                // The letterhead artwork covers the whole page, keeping its aspect.
                val bg = StoreLogo.load(layout.letterheadPath)
                if (bg != null) {
                    // Cover scaling: the larger of the two ratios fills the page both ways, and
                    // centring crops the overflow. Example: a 1000×1500 image gets max(1.654,
                    // 1.559) = 1.654, is drawn at 1654×2481 and is shifted up 71 px.
                    val s = max(W.toDouble() / bg.width, H.toDouble() / bg.height)
                    val w = (bg.width * s).toInt(); val h = (bg.height * s).toInt()
                    g.drawImage(bg, (W - w) / 2, (H - h) / 2, w, h, null)
                }
            }
        }

        if (style.watermark)
            // The watermark comes after the backgrounds so it shows on them, and before any text
            // so the text stays on top.
            drawWatermark(g, r, accent, pageFontFor(fam, r.storeName, Font.BOLD, 150))

        // Header text sits on the band on the BOLD template.
        val onBand = tpl == InvoiceTemplate.BOLD
        // hp and hpMuted are the header's main and secondary text colours: white and 215-alpha
        // white on the BOLD band, ink and muted grey elsewhere.
        val hp = if (onBand) Color.WHITE else INK
        val hpMuted = if (onBand) Color(255, 255, 255, 215) else MUTED
        val titleCol = when (tpl) {
            InvoiceTemplate.BOLD -> Color.WHITE
            InvoiceTemplate.MINIMAL -> INK
            else -> accent
        }
        // left and right are the content edges at 110 and 1544; right-aligned header text ends at
        // right.
        val left = M
        val right = W - M

        // --- Header ---  (a letterhead's own artwork carries the store identity)
        val invNo = if (r.transactionId > 0) "#%06d".format(Locale.US, r.transactionId)
        else t(layout, lang, "Preview", "\u0645\u0639\u0627\u064a\u0646\u0629", "\u09aa\u09cd\u09b0\u09bf\u09ad\u09bf\u0989")
        // The title, invoice number and detail lines are worked out per page from the receipt,
        // before any masthead is chosen.
        val title = r.headerTitle()
        // Detail lines under the store name, each included only when its layout switch is on and
        // its value is not blank, followed by the layout's free header lines.
        val details = listOfNotNull(
            if (layout.showAddress && r.storeBranch.isNotBlank()) r.storeBranch else null,
            r.phoneNumber.takeIf { layout.showPhone && it.isNotBlank() }?.let {
                t(layout, lang, "Tel", "\u0647\u0627\u062a\u0641", "\u09ab\u09cb\u09a8") + ": $it"
            },
            r.vatin.takeIf { layout.showVatin && it.isNotBlank() }?.let { "VATIN: $it" },
            r.crNumber.takeIf { layout.showCr && it.isNotBlank() }?.let { "CR: $it" },
        ) + layout.headerLines
        // logo is null when the layout hides it or when StoreLogo.load gives no image; every
        // masthead below handles both cases.
        val logo = StoreLogo.load(r.logoPath)?.takeIf { layout.showLogo }
        // A letterhead draws only the title, the invoice number and the date, placed just under
        // the artwork's header at topPx.
        if (letterhead) {
            if (layout.showTitle) {
                g.color = accent; g.font = pageFont(fam, Font.BOLD, 56)
                // The title is cut to 914 px with an ellipsis so it ends before the right-aligned
                // invoice number.
                g.drawString(fit(g, title, 914), left, topPx + 64)
            }
            g.color = INK; g.font = pageFont(fam, Font.BOLD, 34)
            drawRight(g, t(layout, lang, "Invoice", "\u0641\u0627\u062a\u0648\u0631\u0629",
                "\u0987\u09a8\u09ad\u09af\u09bc\u09c7\u09b8") + " " + invNo, right, topPx + 38)
            g.color = MUTED; g.font = pageFont(fam, Font.PLAIN, 28)
            // On multi-page invoices the date is followed by page/count, e.g. 2/3.
            drawRight(g, r.dateTime + if (pageCount > 1) "  ·  $pageNo/$pageCount" else "", right, topPx + 78)
        } else if (boxes) {
            // Three-column masthead: the two text boxes beside the centred store identity.
            val boxW = 490
            // The centre column is what remains after two 490 px boxes and two 20 px gaps: 1434 -
            // 980 - 40 = 414 px, centred at x 827.
            val midW = W - 2 * M - 2 * boxW - 40
            val c = W / 2
            // hy is the running baseline down the centre column; a logo, when present, takes its
            // 140 px box plus 12 px of spacing.
            var hy = 52
            if (logo != null) {
                val box = 140
                val s = min(box.toDouble() / logo.width, box.toDouble() / logo.height)
                val lw = (logo.width * s).toInt(); val lh = (logo.height * s).toInt()
                if (onBand) {
                    g.color = Color.WHITE
                    // On the BOLD band the logo sits on a white rounded tile 24 px wider and 16 px
                    // taller than its box.
                    g.fill(RoundRectangle2D.Double((c - box / 2 - 12).toDouble(), (hy - 8).toDouble(), (box + 24).toDouble(), (box + 16).toDouble(), 28.0, 28.0))
                }
                g.drawImage(logo, c - lw / 2, hy + (box - lh) / 2, lw, lh, null)
                hy += box + 12
            }
            // The store name shrinks until it wraps to at most two lines, down to 30px.
            var size = 46
            var nameLines: List<String> = emptyList()
            // The sizes tried are 46, 42, 38, 34 and 30; at 30 the loop stops even if the name
            // still needs three or more lines.
            while (true) {
                g.font = pageFontFor(fam, r.storeName, Font.BOLD, size)
                nameLines = wrap(g, r.storeName, midW)
                if (nameLines.size <= 2 || size <= 30) break
                size -= 4
            }
            g.color = hp
            // At most three name lines are drawn, each also cut to 414 px. Each line advances hy
            // by the font size plus 8.
            nameLines.take(3).forEach { line ->
                hy += size + 8
                drawCenter(g, fit(g, line, midW), c, hy)
            }

            // The English box is left-aligned at the margin and the Arabic box right-aligned to
            // right. Both start at y 96 and draw up to six lines, ending above the rule at 376.
            drawBox(g, hp, onBand, boxW, right, fam, layout.boxEn, false)
            drawBox(g, hp, onBand, boxW, right, fam, layout.boxAr, true)
            // Double rule under the masthead.
            g.color = if (onBand) Color.WHITE else accent
            g.stroke = BasicStroke(4f)
            g.drawLine(M, 376, W - M, 376)
            g.stroke = BasicStroke(1.5f)
            g.drawLine(M, 385, W - M, 385)

            g.font = pageFont(fam, Font.BOLD, 40); g.color = titleCol
            // The title is centred at 428, between the double rule and the grey line at 442, while
            // the invoice number sits left and the date right at 426.
            if (layout.showTitle) drawCenter(g, title, c, 428)

            // Invoice number and date across the band beneath the boxes.
            g.color = hp; g.font = pageFont(fam, Font.BOLD, 30)
            g.drawString(t(layout, lang, "Invoice", "\u0641\u0627\u062a\u0648\u0631\u0629",
                "\u0987\u09a8\u09ad\u09af\u09bc\u09c7\u09b8") + " " + invNo, M, 426)
            g.color = hpMuted; g.font = pageFont(fam, Font.PLAIN, 27)
            drawRight(g, r.dateTime + if (pageCount > 1) "  ·  $pageNo/$pageCount" else "", right, 426)
            // The grey separator is skipped on the BOLD band, whose fill already ends at 440.
            if (!onBand) {
                g.color = LINE
                g.stroke = BasicStroke(1.5f)
                g.drawLine(M, 442, W - M, 442)
            }
            g.stroke = BasicStroke(1f)
        } else if (tpl == InvoiceTemplate.CLASSIC) {
            // CLASSIC centres everything: the logo in a 110 px box from y 50, then the store name,
            // an optional second store name, and up to two lines of three details each.
            var hy = 70
            if (logo != null) {
                val box = 110
                val s = min(box.toDouble() / logo.width, box.toDouble() / logo.height)
                val w = (logo.width * s).toInt(); val h = (logo.height * s).toInt()
                g.drawImage(logo, W / 2 - w / 2, 50 + (box - h) / 2, w, h, null)
                // After a logo the store name's baseline moves from 120 to 215.
                hy += 95
            }
            g.color = INK
            // shrinkFont leaves its font set on g as well as returning it; fit then trims anything
            // still too wide at the smallest size.
            g.font = shrinkFont(fam, g, r.storeName, Font.BOLD, 56, W - 2 * M)
            hy += 50
            drawCenter(g, fit(g, r.storeName, W - 2 * M), W / 2, hy)
            // The second store name is shown only when it is enabled, non-blank and different from
            // the main name.
            if (layout.showStoreNameAr && r.storeNameAr.isNotBlank() && r.storeNameAr != r.storeName) {
                g.font = shrinkFont(fam, g, r.storeNameAr, Font.BOLD, 36, W - 2 * M)
                hy += 44
                drawCenter(g, fit(g, r.storeNameAr, W - 2 * M), W / 2, hy)
            }
            g.color = MUTED
            // Details are grouped three to a line, joined by bullets; this template prints at most
            // six details.
            for (line in details.chunked(3).take(2)) {
                val t = line.joinToString("   •   ")
                g.font = shrinkFont(fam, g, t, Font.PLAIN, 27, W - 2 * M, minFraction = 0.6)
                hy += 40
                drawCenter(g, fit(g, t, W - 2 * M), W / 2, hy)
            }
            // Double-rule band.
            g.color = accent
            g.stroke = BasicStroke(4f)
            // With a logo, both names and two detail lines, the last detail baseline is 70 + 95 +
            // 50 + 44 + 40 + 40 = 339, above these rules at 362 and 371.
            g.drawLine(M, 362, right, 362)
            g.stroke = BasicStroke(1.5f)
            g.drawLine(M, 371, right, 371)

            g.font = pageFont(fam, Font.BOLD, 40)
            // The title is centred at 418 in the accent colour still set from the rules; the
            // invoice number on the left and the date on the right share the 416 baseline.
            if (layout.showTitle) drawCenter(g, title, W / 2, 418)
            g.color = INK; g.font = pageFont(fam, Font.BOLD, 30)
            g.drawString(t(layout, lang, "Invoice", "\u0641\u0627\u062a\u0648\u0631\u0629",
                "\u0987\u09a8\u09ad\u09af\u09bc\u09c7\u09b8") + " " + invNo, left, 416)
            g.color = MUTED; g.font = pageFont(fam, Font.PLAIN, 27)
            drawRight(g, r.dateTime + if (pageCount > 1) "  ·  $pageNo/$pageCount" else "", right, 416)
            g.color = LINE
            g.stroke = BasicStroke(1.5f)
            g.drawLine(M, 436, W - M, 436)
        } else {
            // The store logo leads the masthead.
            var x = M
            // Used by MODERN, BOLD, ELEGANT and MINIMAL without boxes: the logo at the left, store
            // text beside it, and the title and invoice data right-aligned.
            if (logo != null) {
                // The logo box is 190 px on the band, where a white tile adds 16 px on each side,
                // and 230 px elsewhere; x then moves past it by 56 or 40 px.
                val box = if (onBand) 190 else 230
                val s = min(box.toDouble() / logo.width, box.toDouble() / logo.height)
                val w = (logo.width * s).toInt(); val h = (logo.height * s).toInt()
                val top = if (onBand) 100 else 90
                if (onBand) {
                    g.color = Color.WHITE
                    g.fill(RoundRectangle2D.Double((x - 16).toDouble(), (top - 16).toDouble(), (box + 32).toDouble(), (box + 32).toDouble(), 36.0, 36.0))
                }
                g.drawImage(logo, x + (box - w) / 2, top + (box - h) / 2, w, h, null)
                x += box + if (onBand) 56 else 40
            }
            g.color = hp
            // Store text is limited to 760 px so it stays clear of the right-aligned title block.
            g.font = shrinkFont(fam, g, r.storeName, Font.BOLD, 58, 760)
            g.drawString(fit(g, r.storeName, 760), x, 160)
            var y = 160
            if (layout.showStoreNameAr && r.storeNameAr.isNotBlank() && r.storeNameAr != r.storeName) {
                g.font = shrinkFont(fam, g, r.storeNameAr, Font.BOLD, 40, 760)
                y += 56
                g.drawString(fit(g, r.storeNameAr, 760), x, y)
            }
            g.color = hpMuted
            // Detail lines beyond the room left are joined onto the last one.
            val room = if (y > 160) 3 else 4
            // room is four detail lines, or three when a second store name took a line. With six
            // details and room 4, the first three print alone and the other three are joined by
            // bullets on the fourth line.
            val shown = if (details.size > room)
                details.take(room - 1) + details.drop(room - 1).joinToString("   •   ")
            else details
            shown.forEach { line ->
                y += 44
                g.font = shrinkFont(fam, g, line, Font.PLAIN, 30, 760, minFraction = 0.6)
                g.drawString(fit(g, line, 760), x, y)
            }

            g.color = titleCol; g.font = pageFont(fam, Font.BOLD, 72)
            // The title is drawn at 72 px without shrinking or cutting; only its right edge is
            // fixed.
            if (layout.showTitle) drawRight(g, title, right, 170)
            if (layout.showTitle) {
                // MINIMAL gets a 160 px accent dash under the title instead of a subtitle.
                if (tpl == InvoiceTemplate.MINIMAL) {
                    g.color = accent
                    g.fillRect(right - 160, 190, 160, 8) // small accent dash
                } else if (lang != AppLanguage.ARABIC) {
                    // The Arabic subtitle goes only under the default title.
                    if (!containsArabic(title) && r.isDefaultTitle()) {
                        // The Arabic subtitle is always SansSerif. It only accompanies a
                        // non-Arabic default title on a non-Arabic invoice, so it never repeats an
                        // Arabic title.
                        g.font = Font("SansSerif", Font.BOLD, 36)
                        drawRight(g, "\u0641\u0627\u062a\u0648\u0631\u0629 \u0636\u0631\u064a\u0628\u064a\u0629", right, 225)
                    }
                }
            }
            g.color = hp; g.font = pageFont(fam, Font.BOLD, 34)
            drawRight(g, t(layout, lang, "Invoice", "\u0641\u0627\u062a\u0648\u0631\u0629",
                "\u0987\u09a8\u09ad\u09af\u09bc\u09c7\u09b8") + " " + invNo, right, 300)
            g.color = hpMuted; g.font = pageFont(fam, Font.PLAIN, 30)
            drawRight(g, r.dateTime, right, 345)
            // Only this masthead writes the page number as its own line, at y 390; the other
            // mastheads append it to the date.
            if (pageCount > 1) drawRight(g, t(layout, lang, "Page", "\u0635\u0641\u062d\u0629",
                "\u09aa\u09c3\u09b7\u09cd\u09a0\u09be") + " $pageNo / $pageCount", right, 390)
        }

        // --- Bill to / invoice info cards ---
        val cardTop = if (letterhead) topPx + 110 else 450
        // Two cards sit side by side, each (1434 - 40) / 2 = 697 px wide with a 40 px gap. They
        // start at 450, or at topPx + 110 on a letterhead, which headerBottom relies on.
        val cardW = (W - 2 * M - 40) / 2
        val card = CardStyle(tpl, accent, accentPale)
        val cardFont = pageFont(fam, Font.BOLD, 26)
        val cardBody = pageFont(fam, Font.PLAIN, 32)
        // With showCustomer off, the bill-to card shows only the walk-in label. With it on, a
        // missing name falls back to that label, and a missing phone becomes an empty line that
        // infoCard skips.
        infoCard(g, card, left, cardTop, cardW, 200, cardFont, cardBody,
            t(layout, lang, "BILLED TO", "\u0641\u0627\u062a\u0648\u0631\u0629 \u0625\u0644\u0649",
                "\u0997\u09cd\u09b0\u09be\u09b9\u0995"),
            if (layout.showCustomer)
                listOf(
                    r.customerName?.takeIf { it.isNotBlank() } ?: t(layout, lang, "Walk-in Customer",
                        "\u0639\u0645\u064a\u0644 \u0639\u0627\u062f\u064a",
                        "\u09b8\u09be\u09a7\u09be\u09b0\u09a3 \u0997\u09cd\u09b0\u09be\u09b9\u0995"),
                    r.customerPhone?.takeIf { it.isNotBlank() } ?: "",
                )
            else listOf(t(layout, lang, "Walk-in Customer", "\u0639\u0645\u064a\u0644 \u0639\u0627\u062f\u064a",
                "\u09b8\u09be\u09a7\u09be\u09b0\u09a3 \u0997\u09cd\u09b0\u09be\u09b9\u0995")))
        // Maps the stored payment method, compared upper-cased, to a display label. Refund mixes
        // are checked before split payments, and anything unrecognised is printed as stored.
        val paid = when (r.paymentMethod.uppercase()) {
            "CARD" -> t(layout, lang, "Card", "\u0628\u0637\u0627\u0642\u0629", "\u0995\u09be\u09b0\u09cd\u09a1")
            "CASH" -> t(layout, lang, "Cash", "\u0646\u0642\u062f\u0627\u064b", "\u09a8\u0997\u09a6")
            "WALLET" -> t(layout, lang, "Mobile wallet",
                "\u0627\u0644\u0645\u062d\u0641\u0638\u0629 \u0627\u0644\u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a\u0629",
                "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u0993\u09af\u09bc\u09be\u09b2\u09c7\u099f")
            "DUE" -> t(layout, lang, "Due (credit)", "\u0622\u062c\u0644", "\u09ac\u09be\u0995\u09bf")
            "RETURN" -> t(layout, lang, "Refund (cash)", "\u0627\u0633\u062a\u0631\u062f\u0627\u062f \u0646\u0642\u062f\u064a",
                "\u09a8\u0997\u09a6 \u09ab\u09c7\u09b0\u09a4")
            "RETURN:CARD" -> t(layout, lang, "Refund (card)",
                "\u0627\u0633\u062a\u0631\u062f\u0627\u062f \u0625\u0644\u0649 \u0627\u0644\u0628\u0637\u0627\u0642\u0629",
                "\u0995\u09be\u09b0\u09cd\u09a1\u09c7 \u09ab\u09c7\u09b0\u09a4")
            "RETURN:WALLET" -> t(layout, lang, "Refund (mobile wallet)",
                "\u0627\u0633\u062a\u0631\u062f\u0627\u062f \u0625\u0644\u0649 \u0627\u0644\u0645\u062d\u0641\u0638\u0629",
                "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u0993\u09af\u09bc\u09be\u09b2\u09c7\u099f\u09c7 \u09ab\u09c7\u09b0\u09a4")
            "RETURN:DUE" -> t(layout, lang, "Taken off due", "\u062e\u0635\u0645 \u0645\u0646 \u0627\u0644\u062f\u064a\u0646",
                "\u09ac\u09be\u0995\u09bf \u09a5\u09c7\u0995\u09c7 \u0995\u09be\u099f\u09be")
            else -> if (RefundMix.isMix(r.paymentMethod)) RefundMix.describe(r.paymentMethod, r.totalAmount,
                { it.money() },
                t(layout, lang, "Refund", "\u0627\u0633\u062a\u0631\u062f\u0627\u062f", "\u09ab\u09c7\u09b0\u09a4")) { w ->
                when (w) {
                    "cash" -> t(layout, lang, "Cash", "\u0646\u0642\u062f\u0627\u064b", "\u09a8\u0997\u09a6")
                    "card" -> t(layout, lang, "Card", "\u0628\u0637\u0627\u0642\u0629", "\u0995\u09be\u09b0\u09cd\u09a1")
                    "wallet" -> t(layout, lang, "Wallet", "\u0627\u0644\u0645\u062d\u0641\u0638\u0629",
                        "\u0993\u09af\u09bc\u09be\u09b2\u09c7\u099f")
                    else -> t(layout, lang, "Due", "\u0622\u062c\u0644", "\u09ac\u09be\u0995\u09bf")
                }
            }
            else if (SplitPayment.isSplit(r.paymentMethod)) t(layout, lang, "Cash + Card",
                "\u0646\u0642\u062f + \u0628\u0637\u0627\u0642\u0629",
                "\u0995\u09cd\u09af\u09be\u09b6 + \u0995\u09be\u09b0\u09cd\u09a1")
            else r.paymentMethod
        }
        // The details card combines the optional cashier line with the payment line; when shown,
        // the station id is appended to the payment line after a bullet.
        infoCard(g, card, left + cardW + 40, cardTop, cardW, 200, cardFont, cardBody,
            t(layout, lang, "DETAILS", "\u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644",
                "\u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4"),
            listOfNotNull(
                if (layout.showCashier && r.cashierName.isNotBlank()) t(layout, lang, "Cashier",
                    "\u0623\u0645\u064a\u0646 \u0627\u0644\u0635\u0646\u062f\u0648\u0642",
                    "\u0995\u09cd\u09af\u09be\u09b6\u09bf\u09af\u09bc\u09be\u09b0") + ": " + r.cashierName else null,
                t(layout, lang, "Payment", "\u0627\u0644\u062f\u0641\u0639", "\u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f") + ": " + paid +
                    if (layout.showStation && r.stationId.isNotBlank()) "   •   ${r.stationId}" else "",
            ))

        // --- Items table ---
        // The table starts where paginate() budgeted it.
        var y = headerBottom(r)
        // Column anchors: # at 134, the item name from 210, the quantity centred at 944, the unit
        // price right-aligned at colUnit + 80 = 1324, and the amount right-aligned at 1520.
        val colNo = M + 24
        val colItem = COL_ITEM
        val colQty = COL_QTY
        val colUnit = M + 1134
        val colAmt = right - 24
        val tableW = W - 2 * M
        // --- Table header (per template) ---
        val headTextCol = when (tpl) {
            // Each template draws its own 70 px header strip and returns the text colour that
            // reads on it.
            InvoiceTemplate.MODERN -> {
                g.color = accent; g.fill(RoundRectangle2D.Double(M.toDouble(), y.toDouble(), tableW.toDouble(), 70.0, 24.0, 24.0))
                Color.WHITE
            }
            InvoiceTemplate.BOLD -> { g.color = accentDark; g.fill(RoundRectangle2D.Double(M.toDouble(), y.toDouble(), tableW.toDouble(), 70.0, 12.0, 12.0)); Color.WHITE }
            InvoiceTemplate.ELEGANT -> {
                g.color = accentPale; g.fill(RoundRectangle2D.Double(M.toDouble(), y.toDouble(), tableW.toDouble(), 70.0, 24.0, 24.0))
                accentDark
            }
            InvoiceTemplate.CLASSIC -> {
                // CLASSIC uses an accent rule at the top and a grey rule at the bottom of the
                // header instead of a fill.
                g.color = accent; g.stroke = BasicStroke(3f); g.drawLine(M, y, right, y)
                g.color = LINE; g.stroke = BasicStroke(2f); g.drawLine(M, y + 70, right, y + 70)
                accent
            }
            InvoiceTemplate.MINIMAL, InvoiceTemplate.LETTERHEAD -> {
                g.color = INK; g.stroke = BasicStroke(3f)
                g.drawLine(M, y + 70, right, y + 70)
                INK
            }
        }
        // The stroke is reset because the CLASSIC, MINIMAL and LETTERHEAD branches leave thicker
        // strokes on g.
        g.stroke = BasicStroke(1f)
        g.color = headTextCol; g.font = pageFont(fam, Font.BOLD, 28)
        // Header labels sit 46 px into the 70 px strip, and UNIT PRICE aligns to colUnit + 80 like
        // the row values.
        val headY = y + 46
        g.drawString("#", colNo, headY)
        g.drawString(t(layout, lang, "ITEM", "\u0627\u0644\u0635\u0646\u0641", "\u09aa\u09a3\u09cd\u09af"), colItem, headY)
        drawCenter(g, t(layout, lang, "QTY", "\u0627\u0644\u0643\u0645\u064a\u0629",
            "\u09aa\u09b0\u09bf\u09ae\u09be\u09a3"), colQty, headY)
        drawRight(g, t(layout, lang, "UNIT PRICE", "\u0633\u0639\u0631 \u0627\u0644\u0648\u062d\u062f\u0629",
            "\u098f\u0995\u0995 \u09a6\u09be\u09ae"), colUnit + 80, headY)
        drawRight(g, t(layout, lang, "AMOUNT", "\u0627\u0644\u0645\u0628\u0644\u063a", "\u09ae\u09cb\u099f"), colAmt, headY)

        // y now points at the first row, exactly headerBottom + TABLE_HEAD_H, as paginate assumed.
        y += 70
        // Row striping per template.
        val zebra = when (tpl) {
            // Only the filled templates stripe their rows; CLASSIC, MINIMAL and LETTERHEAD stay
            // plain.
            InvoiceTemplate.MODERN, InvoiceTemplate.BOLD -> ZEBRA
            InvoiceTemplate.ELEGANT -> accentSoft
            else -> null
        }

        // A continuation page numbers its rows on from the previous page.
        val startIndex = paginateIndexOffset(r, items)
        // Recomputed from r rather than passed in; it matches paginate's scale because both derive
        // it from the same receipt.
        val scale = density(r)
        items.forEachIndexed { i, item ->
            val h = (rowHeight(r, item) * scale).toInt()
            // Odd positions within this page are striped, so the striping restarts on each page.
            if (zebra != null && i % 2 == 1) {
                g.color = zebra; g.fillRect(M, y, W - 2 * M, h)
            }
            // The row's first baseline is 50 px into the row, scaled; a density of 0.8 gives 40.
            val rowY = y + (50 * scale).toInt()

            // Exchange headers and rows carry their own marks, in red or green.
            if (item.note.startsWith(EXM)) {
                // kind is HR, HN, R or N. Ending in R means returned and draws red, otherwise new
                // and green; starting with H means a header line.
                val kind = item.note.removePrefix(EXM)
                val ink = if (kind.endsWith("R")) Color(0xB91C1C) else Color(0x047857)
                if (kind.startsWith("H")) {
                    // Headers get a strong tint of their ink, inset 6 px at top and bottom, with
                    // the text cut to the table width less 40.
                    g.color = mix(ink, Color.WHITE, 0.88); g.fillRect(M, y + 6, W - 2 * M, h - 12)
                    g.color = ink; g.font = pageFontFor(fam, item.product.name, Font.BOLD, (28 * scale).toInt())
                    g.drawString(fit(g, item.product.name, W - 2 * M - 40), colNo, y + (46 * scale).toInt())
                } else {
                    g.color = ink; g.font = pageFontFor(fam, item.product.name, Font.PLAIN, (30 * scale).toInt())
                    // Exchange rows carry a marker glyph in the number column instead of a running
                    // number, and their names are cut to one line.
                    g.drawString("\u21A9", colNo, rowY - 2)
                    g.drawString(fit(g, item.product.name, colQty - colItem - 60), colItem, rowY - 2)
                    g.font = pageFont(fam, Font.PLAIN, (30 * scale).toInt())
                    drawCenter(g, item.quantity.toString(), colQty, rowY - 2)
                    drawRight(g, "%.3f".format(Locale.US, item.unitPrice), colUnit + 80, rowY - 2)
                    g.font = pageFont(fam, Font.BOLD, (30 * scale).toInt())
                    // Only returned rows show a leading minus on the amount; the unit price is
                    // printed unsigned.
                    drawRight(g, (if (kind == "R") "-" else "") + "%.3f".format(Locale.US, item.totalPrice), colAmt, rowY - 2)
                }
                y += h
                g.color = LINE; g.drawLine(M, y, W - M, y)
                // Exchange rows skip the number, the name wrapping, the sub-lines and the returned
                // note, matching rowHeight's single-line height for them.
                return@forEachIndexed
            }
            g.color = MUTED; g.font = pageFont(fam, Font.PLAIN, (30 * scale).toInt())
            // The running number continues from earlier pages through startIndex; if page 1 held
            // 18 rows, the first row on page 2 prints 19.
            g.drawString((startIndex + i + 1).toString(), colNo, rowY)
            g.color = INK

            // Item name: English on the left, Arabic right-aligned in the column —
            // the two on one line when they fit.
            val names = nameLines(r, item)
            // Each name line moves down 34 px, scaled. A combined line draws its English part at
            // the left and its Arabic part right-aligned to colItem + NAME_W.
            names.forEachIndexed { n, line ->
                if (line.contains(NAME_SPLIT)) {
                    val (en, ar) = line.split(NAME_SPLIT, limit = 2)
                    g.color = INK; g.font = pageFontFor(fam, en, Font.BOLD, (32 * scale).toInt())
                    g.drawString(en, colItem, rowY + scaled(scale, 34) * n)
                    g.color = Color(0x334155); g.font = Font("SansSerif", Font.BOLD, (30 * scale).toInt())
                    drawRight(g, ar, colItem + NAME_W, rowY + scaled(scale, 34) * n)
                } else if (containsArabic(line)) {
                    g.color = Color(0x334155); g.font = Font("SansSerif", Font.BOLD, (30 * scale).toInt())
                    drawRight(g, line, colItem + NAME_W, rowY + scaled(scale, 34) * n)
                } else {
                    g.color = INK; g.font = pageFontFor(fam, line, Font.BOLD, (32 * scale).toInt())
                    g.drawString(line, colItem, rowY + scaled(scale, 34) * n)
                }
            }
            // The extra height of the name lines after the first, so sub-lines start under the
            // last name line.
            val nameExtra = scaled(scale, 34) * (names.size - 1)
            g.font = pageFont(fam, Font.PLAIN, (32 * scale).toInt())
            drawCenter(g, item.quantity.toString(), colQty, rowY)
            // Quantity, unit price and amount use the first name line's baseline. Prices always
            // show three decimals, e.g. 2.5 prints as 2.500.
            drawRight(g, "%.3f".format(Locale.US, item.unitPrice), colUnit + 80, rowY)
            g.font = pageFont(fam, Font.BOLD, (32 * scale).toInt())
            drawRight(g, "%.3f".format(Locale.US, item.totalPrice), colAmt, rowY)

            // Barcode, serials, note and returns each take a line under the name.
            var sub = rowY + nameExtra
            // Each sub-line moves sub down 38 px, scaled, before drawing, so the lines stack in
            // the order barcode, serials, note, returned.
            if (r.layout.showItemBarcode && item.product.barcode.isNotBlank()) {
                sub += (38 * scale).toInt(); g.color = INK
                g.font = Font(Font.MONOSPACED, Font.BOLD, (28 * scale).toInt())
                g.drawString(item.product.barcode, colItem, sub)
            }
            val (serials, noteText) = SerialNotes.split(item.note)
            serials.forEach { sn ->
                sub += (38 * scale).toInt(); g.color = NOTE
                g.font = Font(Font.MONOSPACED, Font.BOLD, (28 * scale).toInt())
                // Serials are labelled IMEI and cut to 674 px; they are drawn whether or not
                // showItemNotes is on.
                g.drawString(fit(g, "IMEI: $sn", colQty - colItem - 60), colItem, sub)
            }
            if (layout.showItemNotes && noteText.isNotBlank()) {
                sub += (38 * scale).toInt(); g.color = NOTE
                g.font = pageFontFor(fam, noteText, Font.BOLD or Font.ITALIC, (28 * scale).toInt())
                g.drawString("• " + fit(g, noteText, colQty - colItem - 60), colItem, sub)
            }
            // What came back against this line.
            val back = r.returnedQty[item.id] ?: 0
            if (back > 0) {
                val red = Color(0xB91C1C)
                // A fully returned line is struck through.
                if (back >= item.quantity) {
                    g.color = red
                    g.stroke = BasicStroke(3f)
                    // The strike line runs 11 px above the row's baseline, from just left of the
                    // name to the amount's right edge.
                    g.drawLine(colItem - 8, rowY - 11, colAmt, rowY - 11)
                    g.stroke = BasicStroke(1f)
                }
                sub += (38 * scale).toInt(); g.color = red
                // The line ends with the returned count, e.g. Returned 2 on a line of 5, with no
                // strike-through since 2 < 5.
                val note = t(layout, lang, "Returned", "\u0645\u0631\u062a\u062c\u0639", "\u09ab\u09c7\u09b0\u09a4")
                g.font = pageFontFor(fam, note, Font.BOLD, (28 * scale).toInt())
                g.drawString("↩ $note $back", colItem, sub)
            }
            // A row advances by its scaled height even when its content drew shorter, which keeps
            // the page in step with paginate.
            y += h
            g.color = LINE; g.drawLine(M, y, W - M, y)
        }
        // Only the last page gets totals; paginate has already kept totalsHeight free below the
        // last row.
        if (isLast) {
            y += 50

            // --- Totals (right-aligned block) ---
            val totalsTop = y
            // The totals block is 720 px wide at the right, with labels at x 860 and values
            // right-aligned at 1508.
            val tw = 720
            val tbx = right - tw
            val lx = tbx + 36
            val rx = right - 36
            g.font = pageFont(fam, Font.PLAIN, 32)
            // Each drawPair puts its baseline 54 px below the y it is given and returns that
            // baseline, so consecutive pairs are 54 px apart.
            y = drawPair(g, y, lx, rx, t(layout, lang, "Subtotal",
                "\u0627\u0644\u0645\u062c\u0645\u0648\u0639 \u0627\u0644\u0641\u0631\u0639\u064a",
                "\u0989\u09aa\u09ae\u09cb\u099f"), r.subtotal.money())
            // A discount is shown only when positive, in green with a minus sign.
            if (r.discountAmount > 0) y = drawPair(g, y, lx, rx, t(layout, lang, "Discount",
                "\u0627\u0644\u062e\u0635\u0645", "\u099b\u09be\u09a1\u09bc"), "-" + r.discountAmount.money(), Color(0x059669))

            if (r.enableVat) {
                // Whole rates print without decimals, so 15.0 becomes 15%, while 7.5 stays 7.5%.
                val rate = if (r.vatRatePercent % 1.0 == 0.0) "${r.vatRatePercent.toInt()}%" else "${r.vatRatePercent}%"
                y = drawPair(g, y, lx, rx, t(layout, lang, "VAT", "\u0627\u0644\u0636\u0631\u064a\u0628\u0629",
                    "\u09ad\u09cd\u09af\u09be\u099f") + " $rate", r.vatAmount.money())
            }
            y += 34

            // Total banner.
            val totalColors = when (tpl) {
                // The total banner is 110 px tall. The filled templates print white text on it,
                // CLASSIC frames it with accent rules, and MINIMAL and LETTERHEAD use one ink rule
                // with the amount in the accent colour.
                InvoiceTemplate.MODERN, InvoiceTemplate.ELEGANT -> {
                    g.color = accent; g.fill(RoundRectangle2D.Double(tbx.toDouble(), y.toDouble(), tw.toDouble(), 110.0, 28.0, 28.0))
                    Color.WHITE to Color.WHITE
                }
                InvoiceTemplate.BOLD -> { g.color = accent; g.fill(RoundRectangle2D.Double(tbx.toDouble(), y.toDouble(), tw.toDouble(), 110.0, 12.0, 12.0)); Color.WHITE to Color.WHITE }
                InvoiceTemplate.CLASSIC -> {
                    g.color = accent
                    g.stroke = BasicStroke(3f); g.drawLine(tbx, y, right, y); g.drawLine(tbx, y + 110, right, y + 110)
                    g.stroke = BasicStroke(1.5f); g.drawLine(tbx, y + 118, right, y + 118); g.stroke = BasicStroke(1f)
                    accent to accent
                }
                InvoiceTemplate.MINIMAL, InvoiceTemplate.LETTERHEAD -> {
                    g.color = INK; g.stroke = BasicStroke(3f); g.drawLine(tbx, y, right, y); g.stroke = BasicStroke(1f)
                    INK to accent
                }
            }
            g.color = totalColors.first; g.font = pageFont(fam, Font.BOLD, 36)
            g.drawString(t(layout, lang, "TOTAL", "\u0627\u0644\u0625\u062c\u0645\u0627\u0644\u064a", "\u09ae\u09cb\u099f"), lx, y + 70)
            g.color = totalColors.second; g.font = pageFont(fam, Font.BOLD, 50)
            drawRight(g, r.totalAmount.money(), rx, y + 74)
            // CLASSIC adds 10 px for its third rule at y + 118.
            y += 110 + if (tpl == InvoiceTemplate.CLASSIC) 10 else 0

            g.font = pageFont(fam, Font.PLAIN, 30)
            // Paid and change appear only for a plain cash sale with a tendered amount; split
            // payments list their own parts below.
            if (layout.showPaymentDetails && r.paymentMethod.equals("CASH", true) && r.tenderedAmount > 0) {
                y = drawPair(g, y, lx, rx, t(layout, lang, "Paid", "\u0627\u0644\u0645\u062f\u0641\u0648\u0639",
                    "\u09aa\u09cd\u09b0\u09a6\u09a4\u09cd\u09a4"), r.tenderedAmount.money())
                y = drawPair(g, y, lx, rx, t(layout, lang, "Change", "\u0627\u0644\u0628\u0627\u0642\u064a",
                    "\u09ab\u09c7\u09b0\u09a4"), r.changeDue.money())
            }
            // A split payment lists the card part, a wallet part only above half a thousandth,
            // then the cash part from SplitPayment.cash with the total; change appears only when
            // positive.
            if (SplitPayment.isSplit(r.paymentMethod)) {
                y = drawPair(g, y, lx, rx, t(layout, lang, "Card", "\u0628\u0637\u0627\u0642\u0629", "\u0995\u09be\u09b0\u09cd\u09a1"),
                    SplitPayment.card(r.paymentMethod).money())
                val wallet = SplitPayment.wallet(r.paymentMethod)
                if (wallet > 0.0005) y = drawPair(g, y, lx, rx,
                    t(layout, lang, "Mobile wallet", "\u0627\u0644\u0645\u062d\u0641\u0638\u0629",
                        "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u0993\u09af\u09bc\u09be\u09b2\u09c7\u099f"), wallet.money())
                y = drawPair(g, y, lx, rx, t(layout, lang, "Cash", "\u0646\u0642\u062f\u0627\u064b", "\u0995\u09cd\u09af\u09be\u09b6"),
                    SplitPayment.cash(r.paymentMethod, r.totalAmount).money())
                if (r.changeDue > 0) y = drawPair(g, y, lx, rx, t(layout, lang, "Change", "\u0627\u0644\u0628\u0627\u0642\u064a",
                    "\u09ab\u09c7\u09b0\u09a4"), r.changeDue.money())
            }
            // Due sales list the recorded part payments by method when there are any, otherwise
            // the amount tendered now. They always end with the outstanding balance in amber.
            if (r.paymentMethod.equals("DUE", true)) {
                if (r.duePaid.isNotEmpty()) {
                    for ((way, a) in r.duePaid)
                        y = drawPair(g, y, lx, rx, "${t(layout, lang, "Paid", "\u0627\u0644\u0645\u062f\u0641\u0648\u0639",
                            "\u09aa\u09b0\u09bf\u09b6\u09cb\u09a7")} · $way", a.money())
                } else if (r.tenderedAmount > 0)
                    y = drawPair(g, y, lx, rx, t(layout, lang, "Paid now",
                        "\u0627\u0644\u0645\u062f\u0641\u0648\u0639 \u0627\u0644\u0622\u0646",
                        "\u098f\u0996\u09a8 \u09aa\u09b0\u09bf\u09b6\u09cb\u09a7"), r.tenderedAmount.money())
                // What is left owing.
                y = drawPair(g, y, lx, rx, t(layout, lang, "Total due",
                    "\u0625\u062c\u0645\u0627\u0644\u064a \u0627\u0644\u0645\u0633\u062a\u062d\u0642",
                    "\u09ae\u09cb\u099f \u09ac\u09be\u0995\u09bf"),
                    r.dueBalance.money(), Color(0xD97706))
            }
            if (r.pointsEarned > 0)
                y = drawPair(g, y, lx, rx, t(layout, lang, "Points earned",
                    "\u0627\u0644\u0646\u0642\u0627\u0637 \u0627\u0644\u0645\u0643\u062a\u0633\u0628\u0629",
                    "\u0985\u09b0\u09cd\u099c\u09bf\u09a4 \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f"), "+${r.pointsEarned}", Color(0x059669))

            // An exchange shows the goods returned, what was taken instead and
            // the difference that was paid or given back.
            if (hasExchange(r)) {
                val red = Color(0xB91C1C)
                val green = Color(0x047857)
                // When exchangeFor is set, the returned goods are shown as a credit against that
                // invoice, and this total less the credit as the amount paid.
                if (r.exchangeFor > 0) {
                    y = drawPair(g, y, lx, rx,
                        t(layout, lang, "Credit: goods returned",
                            "\u0631\u0635\u064a\u062f: \u0623\u0635\u0646\u0627\u0641 \u0645\u0631\u062a\u062c\u0639\u0629",
                            "\u099c\u09ae\u09be: \u09ab\u09c7\u09b0\u09a4 \u0986\u0987\u099f\u09c7\u09ae") +
                            " " + inv(r.exchangeFor),
                        "-" + r.exchangeReturnedTotal.money(), red)
                    y = drawPair(g, y, lx, rx,
                        t(layout, lang, "Paid for the difference", "\u0627\u0644\u0645\u062f\u0641\u0648\u0639 \u0644\u0644\u0641\u0631\u0642",
                            "\u09aa\u09be\u09b0\u09cd\u09a5\u0995\u09cd\u09af \u09aa\u09b0\u09bf\u09b6\u09cb\u09a7"),
                        (r.totalAmount - r.exchangeReturnedTotal).money(), green)
                } else {
                    // Otherwise the returned and new totals are listed separately, each only when
                    // its list is not empty, followed by a single difference line.
                    if (r.exchangeReturned.isNotEmpty())
                        y = drawPair(g, y, lx, rx, t(layout, lang, "Returned", "\u0627\u0644\u0645\u0631\u062a\u062c\u0639",
                            "\u09ab\u09c7\u09b0\u09a4"),
                            "-" + r.exchangeReturnedTotal.money(), red)
                    if (r.exchangeNew.isNotEmpty())
                        y = drawPair(g, y, lx, rx, t(layout, lang, "Taken instead",
                            "\u0627\u0644\u0645\u0623\u062e\u0648\u0630 \u0628\u062f\u0644\u0627\u064b",
                            "\u09ac\u09a6\u09b2\u09c7 \u09a8\u09bf\u09af\u09bc\u09c7\u099b\u09c7"),
                            "+" + r.exchangeNewTotal.money(), green)
                    // One line for the money, with the direction in the words.
                    val diff = r.exchangeNewTotal - r.exchangeReturnedTotal
                    // A zero difference reads as paid by the customer, in green. Example: new
                    // 30.000 against returned 45.000 gives diff -15.000, which prints as 15.000
                    // given back, in red.
                    val label = if (diff >= 0)
                        t(layout, lang, "Customer paid the difference",
                            "\u062f\u0641\u0639 \u0627\u0644\u0639\u0645\u064a\u0644 \u0627\u0644\u0641\u0631\u0642",
                            "\u0995\u09be\u09b8\u09cd\u099f\u09ae\u09be\u09b0 \u09aa\u09be\u09b0\u09cd\u09a5\u0995\u09cd\u09af \u09a6\u09bf\u09af\u09bc\u09c7\u099b\u09c7")
                    else t(layout, lang, "Given back to the customer",
                        "\u0623\u064f\u0639\u064a\u062f \u0644\u0644\u0639\u0645\u064a\u0644",
                        "\u0995\u09be\u09b8\u09cd\u099f\u09ae\u09be\u09b0\u0995\u09c7 \u09ab\u09c7\u09b0\u09a4 \u09a6\u09c7\u0993\u09af\u09bc\u09be")
                    y = drawPair(g, y, lx, rx, label, abs(diff).money(),
                        if (diff >= 0) green else red)
                }
            }

            // --- Stamp / signature, to the left of the totals block ---
            val stamp = StoreLogo.load(layout.stampPath)
            // Stamp size is a percentage of 480 px, so stampSize 50 gives a 240 px box, and the
            // image is fitted into it keeping its aspect.
            if (stamp != null) {
                val sb = 480 * layout.stampSize / 100
                val s = min(sb.toDouble() / stamp.width, sb.toDouble() / stamp.height)
                val w = (stamp.width * s).toInt(); val h = (stamp.height * s).toInt()
                val caption = layout.stampCaption.isNotBlank()
                val capH = if (caption) 44 else 0
                // It must clear the footer text stack and the footer picture.
                val floor = hEff - 170 - 30 - layout.footerLines.size * 42 -
                    footerPictureHeight(r) - h - capH
                // The stamp starts level with the top of the totals, unless that would reach into
                // the footer: floor is the lowest top that keeps the stamp and its caption above
                // the footer picture and footer lines. Example: hEff 2339, two footer lines, no
                // picture, a 240 px stamp and a caption give 2339 - 200 - 84 - 240 - 44 = 1771.
                val by = min(totalsTop, floor)
                g.drawImage(stamp, M + 40, by, w, h, null)
                if (caption) {
                    g.color = INK; g.font = pageFontFor(fam, layout.stampCaption, Font.BOLD, 28)
                    // The caption is centred under the stamp, 34 px below its bottom.
                    drawCenter(g, layout.stampCaption.trim(), M + 40 + w / 2, by + h + 34)
                }
            }
        }

        // --- Footer picture, centred above the footer lines ---
        if (isLast) {
            // The picture's bottom sits one 42 px step above the first footer line's baseline, so
            // picture and lines stack upward from hEff - 200.
            StoreLogo.load(r.layout.footerImagePath)?.let { pic ->
                val (fw, fh) = footerPictureSize(pic)
                val baseline = hEff - 170 - 30 - r.layout.footerLines.size * 42
                g.drawImage(pic, (W - fw) / 2, baseline - fh, fw, fh, null)
            }
        }
        // --- The page's own footer lines ---
        if (isLast && r.layout.footerLines.isNotEmpty()) {
            // The last footer line lands on hEff - 200, and earlier lines stack upward 42 px
            // apart; with three lines the first is at hEff - 284.
            var fy = hEff - 170 - 30 - (r.layout.footerLines.size - 1) * 42
            r.layout.footerLines.forEach { line ->
                g.color = MUTED; g.font = pageFontFor(fam, line, Font.PLAIN, 28)
                drawCenter(g, line, W / 2, fy); fy += 42
            }
        }
        // footTop moves up by a letterhead's bottom space, which keeps the thank-you notes and
        // barcode above the artwork's own footer.
        val footTop = hEff - 170
        when (tpl) {
            InvoiceTemplate.BOLD, InvoiceTemplate.LETTERHEAD -> Unit // band colour or baked into the art
            InvoiceTemplate.ELEGANT -> {
                g.color = LINE; g.stroke = BasicStroke(2f); g.drawLine(M, footTop, right, footTop)
                g.color = accent; g.fillRect((W - 180) / 2, footTop - 3, 180, 6)
            }
            InvoiceTemplate.CLASSIC -> {
                g.color = accent; g.stroke = BasicStroke(1.5f); g.drawLine(M, footTop - 8, right, footTop - 8)
                g.stroke = BasicStroke(4f); g.drawLine(M, footTop, right, footTop)
            }
            else -> {
                g.color = LINE; g.stroke = BasicStroke(2f); g.drawLine(M, footTop, right, footTop)
            }
        }
        g.stroke = BasicStroke(1f)
        // White only on BOLD, where the foot band lies behind these notes.
        g.color = if (onBand) Color.WHITE else INK
        // Without a frame the footer notes sit lower.
        val (thanksY, arY) = if (edge == 0) (footTop + 62) to (footTop + 108) else (footTop + 48) to (footTop + 88)
        // A blank English note falls back to the translated thank-you line; the Arabic note is
        // drawn only when it is set, always in SansSerif.
        g.font = pageFontFor(fam, r.footerNoteEn, Font.BOLD, 34)
        drawCenter(g, r.footerNoteEn.ifBlank {
            t(layout, lang, "Thank you for shopping with us!",
                "\u0634\u0643\u0631\u0627\u064b \u0644\u062a\u0633\u0648\u0642\u0643\u0645 \u0645\u0639\u0646\u0627!",
                "\u0986\u09ae\u09be\u09a6\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u0995\u09c7\u09a8\u09be\u0995\u09be\u099f\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09a7\u09a8\u09cd\u09af\u09ac\u09be\u09a6!")
        }, W / 2, thanksY)
        if (r.footerNoteAr.isNotBlank()) {
            g.font = Font("SansSerif", Font.BOLD, 30)
            drawCenter(g, r.footerNoteAr, W / 2, arY)
        }

        // A small fixed mark is printed 30 px above the bottom edge, only when there is no frame
        // and no letterhead.
        if (edge == 0 && !letterhead) {
            g.color = if (onBand) Color(255, 255, 255, 190) else MUTED
            g.font = pageFont(fam, Font.PLAIN, 22)
            drawCenter(g, "GPOS", W / 2, H - 30)
        }
        // Saved invoices get the code from ReceiptRenderer.invoiceCode, drawn by
        // PdfUtils.drawDocBarcode at the right margin, 34 px under the footer rule; previews have
        // no id and so no code.
        r.transactionId.takeIf { it > 0 }?.let {
            PdfUtils.drawDocBarcode(g, ReceiptRenderer.invoiceCode(it), right, footTop + 34, 64, 3, 22)
        }

        // --- The page's frame, last, so no fill can paint over it ---
        drawBorder(g, style.border, accent, mix(accent, Color.WHITE, 0.55))
        // Only the graphics context is disposed; the returned image stays usable.
        g.dispose()
        return border
    }

    /**
     * A faint store logo in the middle of the page, or the store name set
     * diagonally when there is no logo.
     */
    private fun drawWatermark(g: Graphics2D, r: ReceiptData, accent: Color, f: Font) {
        // The composite and transform are saved first and restored at the end, because the 6%
        // opacity and the rotation would otherwise apply to everything drawn later.
        val prevC = g.composite; val prevT = g.transform
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.06f)
        val logo = StoreLogo.load(r.logoPath)
        if (logo != null) {
            // The logo is fitted into a 900 px box and centred 120 px below the middle of the
            // page.
            val box = 900
            val s = min(box.toDouble() / logo.width, box.toDouble() / logo.height)
            val w = (logo.width * s).toInt(); val h = (logo.height * s).toInt()
            g.drawImage(logo, W / 2 - w / 2, H / 2 - h / 2 + 120, w, h, null)
        } else {
            g.color = accent; g.font = f
            // Without a logo the store name is rotated -30 degrees about the page centre; a blank
            // name falls back to a fixed word.
            g.rotate(Math.toRadians(-30.0), W / 2.0, H / 2.0)
            drawCenter(g, r.storeName.ifBlank { "GPOS" }, W / 2, H / 2 + 60)
        }
        g.transform = prevT; g.composite = prevC
    }

    /**
     * Draws the frame FRAME px in from each edge; accentPale is used only by CORNERS.
     */
    private fun drawBorder(g: Graphics2D, style: InvoiceBorder, accent: Color, accentPale: Color) {
        val inset = FRAME.toDouble()
        val ww = (W - 2 * FRAME).toDouble()
        val hh = (H - 2 * FRAME).toDouble()
        when (style) {
            InvoiceBorder.NONE -> Unit
            InvoiceBorder.THIN -> {
                g.color = accent
                g.stroke = BasicStroke(3f)
                g.draw(Rectangle2D.Double(inset, inset, ww, hh))
            }
            InvoiceBorder.DOUBLE -> {
                g.color = accent
                g.stroke = BasicStroke(6f)
                g.draw(Rectangle2D.Double(inset, inset, ww, hh))
                g.stroke = BasicStroke(2f)
                // DOUBLE's inner line runs 16 px inside the outer one.
                g.draw(Rectangle2D.Double(inset + 16, inset + 16, ww - 32, hh - 32))
            }
            InvoiceBorder.ROUNDED -> {
                g.color = accent
                g.stroke = BasicStroke(5f)
                g.draw(RoundRectangle2D.Double(inset, inset, ww, hh, 70.0, 70.0))
            }
            InvoiceBorder.CORNERS -> {
                g.color = accentPale
                g.stroke = BasicStroke(2f)
                g.draw(Rectangle2D.Double(inset, inset, ww, hh))
                g.color = accent
                // Each corner is an L-shaped bracket 150 px long: every triple of points runs
                // along one edge, to the corner, then along the other edge.
                g.stroke = BasicStroke(9f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER)
                val len = 150.0
                val x1 = inset; val y1 = inset; val x2 = inset + ww; val y2 = inset + hh
                listOf(
                    doubleArrayOf(x1, y1 + len, x1, y1, x1 + len, y1),
                    doubleArrayOf(x2 - len, y1, x2, y1, x2, y1 + len),
                    doubleArrayOf(x1, y2 - len, x1, y2, x1 + len, y2),
                    doubleArrayOf(x2 - len, y2, x2, y2, x2, y2 - len),
                ).forEach { c ->
                    g.draw(Path2D.Double().apply {
                        moveTo(c[0], c[1]); lineTo(c[2], c[3]); lineTo(c[4], c[5])
                    })
                }
                // A diamond at each corner anchors the brackets.
                listOf(x1 + 30 to y1 + 30, x2 - 30 to y1 + 30, x1 + 30 to y2 - 30, x2 - 30 to y2 - 30)
                    .forEach { (cx, cy) -> diamond(g, cx, cy, 11.0) }
            }
            InvoiceBorder.DECORATIVE -> {
                // Outer frame, a quieter inner frame, diamond ornaments along
                // the edges and solid squares at the four corners.
                g.color = accent
                g.stroke = BasicStroke(3f)
                g.draw(Rectangle2D.Double(inset, inset, ww, hh))
                g.stroke = BasicStroke(1.5f)
                // The 26 px gap between the two frames is the band that the edge diamonds and
                // corner squares fill.
                g.draw(Rectangle2D.Double(inset + 26, inset + 26, ww - 52, hh - 52))

                val y1 = inset; val y2 = inset + hh
                val x1 = inset; val x2 = inset + ww
                val step = 36.0
                var p = x1 + 40
                // Diamonds are spaced every 36 px along the top and bottom, starting 40 px in and
                // stopping 30 px before the far corner. They are centred 13 px in, halfway across
                // the gap; the second loop does the same down the sides.
                while (p < x2 - 30) { diamond(g, p, y1 + 13, 6.0); diamond(g, p, y2 - 13, 6.0); p += step }
                p = y1 + 40
                while (p < y2 - 30) { diamond(g, x1 + 13, p, 6.0); diamond(g, x2 - 13, p, 6.0); p += step }

                // Solid 26 px squares cover the corners of the gap, and the white diamonds drawn
                // next sit on their centres.
                g.fill(Rectangle2D.Double(x1, y1, 26.0, 26.0))
                g.fill(Rectangle2D.Double(x2 - 26, y1, 26.0, 26.0))
                g.fill(Rectangle2D.Double(x1, y2 - 26, 26.0, 26.0))
                g.fill(Rectangle2D.Double(x2 - 26, y2 - 26, 26.0, 26.0))
                g.color = Color.WHITE
                listOf(x1 + 13 to y1 + 13, x2 - 13 to y1 + 13, x1 + 13 to y2 - 13, x2 - 13 to y2 - 13)
                    .forEach { (cx, cy) -> diamond(g, cx, cy, 6.0) }
            }
        }
        g.stroke = BasicStroke(1f)
    }

    /**
     * A filled diamond whose four points lie r away from the centre along the axes.
     */
    private fun diamond(g: Graphics2D, cx: Double, cy: Double, r: Double) {
        val path = Path2D.Double()
        path.moveTo(cx, cy - r); path.lineTo(cx + r, cy)
        path.lineTo(cx, cy + r); path.lineTo(cx - r, cy); path.closePath()
        g.fill(path)
    }

    /** First item index printed on [pageItems] — used to continue the `#` column. */
    private fun paginateIndexOffset(r: ReceiptData, pageItems: List<CartItem>): Int {
        // Finds the page's first row in the full row list. An empty page, which only the
        // totals-only last page can be, returns the total row count.
        val all = rows(r)
        val first = pageItems.firstOrNull() ?: return all.size
        // indexOf relies on CartItem equality; coerceAtLeast(0) turns a miss into 0.
        return all.indexOf(first).coerceAtLeast(0)
    }

    // --- Drawing helpers ---------------------------------------------------

    private class CardStyle(val template: InvoiceTemplate, val accent: Color, val light: Color)

    private fun infoCard(
        g: Graphics2D, s: CardStyle, x: Int, y: Int, w: Int, h: Int,
        labelFont: Font, valueFont: Font, label: String, lines: List<String>,
    ) {
        // Card chrome per template.
        when (s.template) {
            InvoiceTemplate.MODERN, InvoiceTemplate.BOLD -> {
                g.color = s.light; g.fill(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble(), 30.0, 30.0))
            }
            InvoiceTemplate.ELEGANT -> {
                g.color = s.light; g.fill(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble(), 30.0, 30.0))
                // ELEGANT adds a 10 px accent bar on the card's left, inset 24 px at top and
                // bottom.
                g.color = s.accent; g.fill(RoundRectangle2D.Double(x.toDouble(), y.toDouble() + 24, 10.0, h - 48.0, 10.0, 10.0))
            }
            InvoiceTemplate.CLASSIC -> {
                g.color = LINE; g.stroke = BasicStroke(2f)
                g.draw(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble(), 10.0, 10.0))
                g.stroke = BasicStroke(1f)
            }
            InvoiceTemplate.MINIMAL, InvoiceTemplate.LETTERHEAD -> {
                g.color = LINE; g.stroke = BasicStroke(2f); g.drawLine(x, y, x + w, y); g.stroke = BasicStroke(1f)
            }
        }
        /**
         * The label is accent-coloured except on MINIMAL, which uses muted grey.
         */
        g.color = if (s.template == InvoiceTemplate.MINIMAL) MUTED else s.accent
        g.font = labelFont
        g.drawString(label, x + 34, y + 52)
        g.color = INK
        var ly = y + 52
        lines.filter { it.isNotBlank() }.forEach { line ->
            ly += 50
            // Arabic lines switch to SansSerif at the same style and size, and every line is cut
            // to the card width less 68 px of padding.
            g.font = if (containsArabic(line)) Font("SansSerif", valueFont.style, valueFont.size) else valueFont
            g.drawString(fit(g, line, w - 68), x + 34, ly)
        }
    }

    private fun drawRight(g: Graphics2D, text: String, rightX: Int, y: Int) {
        // Both the width and the drawing go through OmrGlyph, so the alignment uses the same
        // measurement as the drawn text.
        OmrGlyph.draw(g, text, rightX - OmrGlyph.width(g, text), y)
    }

    private fun drawCenter(g: Graphics2D, text: String, cx: Int, y: Int) {
        OmrGlyph.draw(g, text, cx - OmrGlyph.width(g, text) / 2, y)
    }

    /**
     * Drops characters from the end until the shortened text plus an ellipsis fits; if nothing
     * fits, only the ellipsis remains.
     */
    private fun fit(g: Graphics2D, text: String, maxWidth: Int): String {
        if (g.fontMetrics.stringWidth(text) <= maxWidth) return text
        var t = text
        while (t.isNotEmpty() && g.fontMetrics.stringWidth("$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }

    // --- Preview rendering ---------------------------------------------------

    /** The first page, as [create] renders it. */
    internal fun renderFirstPageForPreview(r: ReceiptData): BufferedImage {
        // All pages are computed, so the page count and the isLast flag match what create would
        // produce for page 1.
        val pages = paginate(r)
        return renderPage(r, pages.first(), 1, pages.size, pages.size == 1)
    }

    /** A label in the invoice language, unless the layout overrides it by its English text. */
    private fun t(layout: ReceiptLayout, lang: AppLanguage, en: String, ar: String, bn: String): String {
        // Overrides are keyed by the English label, and a blank override is ignored; without an
        // override the three language versions go to tr.
        val custom = layout.labels[en]?.takeIf { it.isNotBlank() }
        if (custom != null) return custom
        return tr(lang, en, ar, bn)
    }

    /** Draws one label/value line of the totals block; returns the new baseline Y. */
    private fun drawPair(
        g: Graphics2D, y: Int, labelX: Int, valueX: Int, label: String, value: String, color: Color = INK,
    ): Int {
        // The label is drawn in muted grey at the left and the value right-aligned in its colour;
        // both use the font already set on g.
        val lineY = y + 54
        g.color = MUTED
        g.drawString(label, labelX, lineY)
        g.color = color
        drawRight(g, value, valueX, lineY)
        return lineY
    }

    /**
     * One masthead text box, up to six lines; the first line is larger.
     * [rtl] aligns it to the right margin.
     */
    private fun drawBox(
        g: Graphics2D, hp: Color, onBand: Boolean, blockW: Int, right: Int,
        family: String, lines: List<String>, rtl: Boolean,
    ) {
        // Starts at baseline 96; six lines at 54 px end at 366, above the masthead rule at 376.
        var by = 96
        lines.take(6).forEachIndexed { i, line ->
            g.color = if (i == 0) hp else (if (onBand) Color(255, 255, 255, 245) else Color(0x1E293B))
            g.font = shrinkFont(family, g, line, Font.BOLD, if (i == 0) 44 else 36,
                blockW, minFraction = 0.55)
            val t = fit(g, line, blockW)
            if (rtl) drawRight(g, t, right, by) else g.drawString(t, M, by)
            by += 54
        }
    }

    /** Shrinks the font in 2px steps until [text] fits [maxWidth], down to [minFraction] of [size]. */
    private fun shrinkFont(family: String, g: Graphics2D, text: String, style: Int, size: Int, maxWidth: Int, minFraction: Double = 0.45): Font {
        // floor is the smallest size the loop continues from. With 56 and the default 0.45, floor
        // is 25, and since sizes step down by 2 from 56 the smallest reached is 24. The font left
        // on g at return is the one returned.
        val floor = (size * minFraction).toInt()
        var s = size
        var f = pageFontFor(family, text, style, s); g.font = f
        while (s > floor && g.fontMetrics.stringWidth(text) > maxWidth) {
            s -= 2; f = pageFontFor(family, text, style, s); g.font = f
        }
        return f
    }

    /** Scales a row measure by the page density [k]. */
    private fun scaled(k: Double, v: Int) = (v * k).toInt()

    /**
     * Every PLAIN request becomes BOLD, so all text drawn through pageFont is at least bold; other
     * styles pass through unchanged.
     */
    private fun pageFont(family: String, style: Int, size: Int) =
        Font(family, if (style == Font.PLAIN) Font.BOLD else style, size)

    /** Arabic text always uses SansSerif. */
    private fun pageFontFor(family: String, text: String, style: Int, size: Int): Font {
        // Arabic text gets SansSerif instead of the page family, with the same PLAIN-to-BOLD rule
        // as pageFont.
        if (containsArabic(text)) return Font("SansSerif", if (style == Font.PLAIN) Font.BOLD else style, size)
        return pageFont(family, style, size)
    }

    /**
     * Checks for any character in the Unicode Arabic block U+0600 to U+06FF; Arabic presentation
     * forms outside that block do not count.
     */
    private fun containsArabic(s: String) = s.any { it.code in 0x0600..0x06FF }

    /**
     * Scales the first page to the given width, keeping its aspect; at 260 px wide the height is
     * 2339 × 260 / 1654 = 367 px.
     */
    fun renderThumbnail(r: ReceiptData, width: Int = 260): BufferedImage {
        val page = renderFirstPageForPreview(r)
        val h = (page.height.toDouble() * width / page.width).toInt()
        val out = BufferedImage(width, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(page, 0, 0, width, h, null)
        g.dispose()
        return out
    }
}
