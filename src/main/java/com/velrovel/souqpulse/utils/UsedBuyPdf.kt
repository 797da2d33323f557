/*
 * Builds an A4 purchase receipt for a used-item buy and writes it as an image-only PDF. export
 * calls render, which first draws everything onto one very tall canvas with draw to measure the
 * content height. Receipts short enough are scaled onto a single page; otherwise draw runs again
 * with real page height and breaks onto new pages. footer then stamps every finished page. The
 * text helpers pick a font per string, and the layout depends on each of them setting g.font
 * before measuring or drawing.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO

/**
 * A4 "used item purchase" receipt: store header, seller and ID details, the
 * items bought, the amount paid, ID card and item pictures, the seller's
 * declaration and signature lines.
 */
object UsedBuyPdf {

    /**
     * Page size in pixels, which is A4 at 150 pixels per inch (8.27 × 150 ≈ 1240, 11.69 × 150 ≈
     * 1754); PdfUtils.writeImagePdf is given the same pair.
     */
    private const val PAGE_W = 1240
    private const val PAGE_H = 1754
    /**
     * Left and right margin; the usable width is PAGE_W - 2*M = 1100 px.
     */
    private const val M = 70
    /**
     * Height of one item row. A row only starts on the current page if the whole 46 px still fits
     * above the bottom limit.
     */
    private const val ROW_H = 46
    /**
     * Space kept for the ID-picture block (36 px title + 276 px pictures + 28 px gap = 340) before
     * a page break is forced.
     */
    private const val ID_BLOCK_H = 340
    private const val SIGN_BLOCK_H = 280
    /**
     * Largest content height the single-page path accepts, as a multiple of the usable height:
     * (1754 - 100) × 1.3 ≈ 2150 px.
     */
    private const val ONE_PAGE_SHRINK = 1.3
    /**
     * Canvas height for the measuring pass. It is large enough that a normal receipt stays on one
     * image, so its end y gives the true content height.
     */
    private const val TALL_H = 6000

    private val ink = Color(15, 23, 42)
    private val muted = Color(100, 116, 139)
    private val line = Color(226, 232, 240)
    private val accent = Color(15, 118, 110)
    private val banner = Color(19, 78, 74)

    /**
     * Uses ~/Documents if it exists, else the home folder itself, and creates the subfolder on
     * every call; the mkdirs result is not checked.
     */
    fun defaultFolder(): File = File(
        File(System.getProperty("user.home"), "Documents")
            .let { if (it.isDirectory) it else File(System.getProperty("user.home")) },
        "GPOS Used Purchases"
    ).apply { mkdirs() }

    /** Barcode payload: the receipt number without dashes. */
    fun barcodeValue(b: UsedBuy): String = b.number.replace("-", "")

    /** Accepts "UB0048" / "UB-0048" / "UBM-12" → canonical "UB-0048" (null if not a used-buy no). */
    fun parse(code: String): String? {
        // The optional dash and the leading zeros are consumed outside the captured digits. "ub48"
        // and "UB-0048" both capture "48", and the prefix is matched case-insensitively.
        val m = Regex("^(UBM|UB)-?0*(\\d{1,9})$", RegexOption.IGNORE_CASE)
            .find(code.trim()) ?: return null
        val n = m.groupValues[2].toLongOrNull() ?: return null
        // Rejects an all-zero number. For "UB-0", 0* backs off so that \d captures "0", which
        // gives n = 0 and a null result.
        if (n <= 0) return null
        val prefix = m.groupValues[1].uppercase(Locale.ROOT)
        // Pads to at least four digits: "UBM-12" becomes "UBM-0012", while "UB12345" stays
        // "UB-12345".
        return String.format(Locale.US, "%s-%04d", prefix, n)
    }

    /**
     * Runs of characters outside ASCII letters and digits and the two listed Unicode ranges become
     * "_". Edge underscores are trimmed and the result is cut to 40 chars. For example, "Shop #7
     * (old)" gives "Used_UB-0048_Shop_7_old.pdf", and a blank or all-symbol name gives
     * "Used_UB-0048.pdf".
     */
    fun fileName(b: UsedBuy): String =
        "Used_" + b.number +
                Regex("[^A-Za-z0-9\\u0600-\\u06FF\\u0980-\\u09FF]+")
                    .replace(b.sellerName, "_").trim('_').take(40)
                    .let { if (it.isBlank()) "" else "_$it" } + ".pdf"

    /**
     * The default target is evaluated per call, so calling without a target also creates the
     * default folder. Any exception during rendering or writing is printed and turned into a null
     * return.
     */
    fun export(b: UsedBuy, settings: PosSettings, target: File = File(defaultFolder(), fileName(b))): File? {
        return try {
            val pages = render(b, settings)
            // Each page image is JPEG-encoded at quality 0.9 and placed in the PDF at the PAGE_W ×
            // PAGE_H size.
            PdfUtils.writeImagePdf(pages.map { PdfUtils.encodeJpeg(it, 0.9f) }, target, PAGE_W, PAGE_H)
            target
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Renders the receipt to page images. Contents up to about 1.3 pages are
     * shrunk onto a single A4 page; longer receipts are split into A4 pages.
     */
    internal fun render(b: UsedBuy, s: PosSettings): List<BufferedImage> {
        // Measuring pass: endY is the y just below the signature labels, so contentH is the drawn
        // height plus a 20 px margin.
        val (tall, endY) = draw(b, s, TALL_H)
        val contentH = endY + 20
        // The single-page path needs both conditions. The content must not have spilled past the
        // 6000 px canvas, and it must be no taller than ONE_PAGE_SHRINK usable pages.
        if (tall.size == 1 && contentH <= (PAGE_H - 100) * ONE_PAGE_SHRINK) {
            val page = BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB)
            val g = page.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.color = Color.WHITE; g.fillRect(0, 0, PAGE_W, PAGE_H)
            // Shrink the content so it clears the footer area of one page.
            val k = minOf(1.0, (PAGE_H - 100).toDouble() / contentH)
            // Scale factor example: contentH = 2000 gives k = 1654/2000 = 0.827, so the content is
            // drawn 1025 × 1654 px and centred with a 107 px side margin. Content already within
            // 1654 px keeps k = 1.0.
            val w = (PAGE_W * k).toInt(); val h = (contentH * k).toInt()
            // The scaled image is narrower than the page, so repaint the header band full width.
            g.color = banner; g.fillRect(0, 0, PAGE_W, kotlin.math.ceil(170 * k).toInt())
            // Only the used part of the tall canvas (height contentH) is scaled, so the empty
            // space below it does not shrink the result.
            g.drawImage(tall[0].getSubimage(0, 0, PAGE_W, contentH), (PAGE_W - w) / 2, 0, w, h, null)
            g.dispose()
            // The footer is drawn after scaling so it stays full size at the fixed bottom
            // position.
            footer(listOf(page), b, s)
            return listOf(page)
        }
        // Paginated path: redraws everything from scratch with the real page height, so the page
        // breaks are calculated against 1654 px instead of the tall canvas.
        val pages = draw(b, s, PAGE_H).first
        footer(pages, b, s)
        return pages
    }

    /** Footer on every page: store/number line, barcode and page number. */
    private fun footer(pages: List<BufferedImage>, b: UsedBuy, s: PosSettings) {
        // Footer rule at 1674 px, inside the 100 px strip that draw keeps clear on every page.
        val footY = PAGE_H - 80; val right = PAGE_W - M
        pages.forEachIndexed { idx, img ->
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.color = line; g.drawLine(M, footY, right, footY)
            g.color = muted
            text(g, s.storeNameEn + "  •  ${b.number}  •  Generated by GPOS", M, footY + 32, size = 16)
            // The barcode is right-aligned at the margin, and its returned width is used to place
            // the page counter 24 px to its left.
            val bw = PdfUtils.drawDocBarcode(g, barcodeValue(b), right, footY + 8, 36, module = 2, captionSize = 14)
            g.color = muted
            textRight(g, "Page ${idx + 1} of ${pages.size}", right - bw - 24, footY + 32, size = 16)
            g.dispose()
        }
    }

    /**
     * Returns the page images and the y at which drawing ended (+40). The running y and graphics g
     * are shared by the local helpers, and every section checks the space left against bottom
     * before drawing.
     */
    private fun draw(b: UsedBuy, s: PosSettings, pageH: Int): Pair<List<BufferedImage>, Int> {
        val pages = mutableListOf<BufferedImage>()
        var y = 0
        lateinit var g: Graphics2D
        val right = PAGE_W - M
        val cur = s.currencySymbol
        // Content must clear the footer + barcode area on every page.
        val bottom = pageH - 100

        // Starts a page and points g at it. Continuation pages get a number/seller/date line at
        // the top, and content on them resumes at y = 110.
        fun newPage() {
            // The previous page's graphics is disposed before g is replaced. On the first call g
            // is still uninitialised, which is why the isNotEmpty check comes first.
            if (pages.isNotEmpty()) g.dispose()
            val img = BufferedImage(PAGE_W, pageH, BufferedImage.TYPE_INT_RGB)
            pages += img
            g = img.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                color = Color.WHITE; fillRect(0, 0, PAGE_W, pageH)
            }
            // The first page starts at 0 because the header band and info boxes below use absolute
            // coordinates, not y.
            if (pages.size == 1) {
                y = 0
            } else {
                g.color = ink
                text(g, b.number + " · " + b.sellerName, M, 80, Font.BOLD, 26)
                g.color = muted; textRight(g, b.createdAt.take(16), right, 80, size = 20)
                y = 110
            }
        }

        newPage()
        // Header band with store logo and English/Arabic names
        g.color = banner; g.fillRect(0, 0, PAGE_W, 170)
        var nameX = M
        val logo = StoreLogo.load(s.storeLogoPath)
        if (logo != null) {
            val box = 110
            // Scales the logo to fit a 110 px square while keeping its aspect ratio. It is then
            // centred on a 126 px white rounded tile, and the store name is pushed right to x =
            // 220.
            val sc = minOf(box.toDouble() / logo.width, box.toDouble() / logo.height)
            val lw = (logo.width * sc).toInt(); val lh = (logo.height * sc).toInt()
            g.color = Color.WHITE
            g.fillRoundRect(M, 30, box + 16, box + 16, 24, 24)
            g.drawImage(logo, M + 8 + (box - lw) / 2, 38 + (box - lh) / 2, lw, lh, null)
            nameX = M + box + 40
        }
        g.color = Color.WHITE
        text(g, s.storeNameEn, nameX, 82, Font.BOLD, 36)
        if (s.storeNameAr.isNotBlank()) textRight(g, s.storeNameAr, right, 82, Font.BOLD, 34)
        // Joins only the non-blank parts with "  |  "; missing phone or CR numbers drop out
        // entirely instead of leaving an empty label.
        val shopLine = listOf(
            s.branchLocation,
            s.storePhoneNumber.takeIf { it.isNotBlank() }?.let { "TEL: $it" },
            s.storeCrNumber.takeIf { it.isNotBlank() }?.let { "CR: $it" }
        ).filter { !it.isNullOrBlank() }.joinToString("  |  ")
        g.color = Color(0xCC, 0xFB, 0xF1)
        // Truncated with an ellipsis to the width between the name column and the right margin.
        text(g, fit(g, shopLine, right - nameX, size = 20), nameX, 128, size = 20)

        // Document header below the band
        g.color = ink; text(g, "USED ITEM PURCHASE", M, 245, Font.BOLD, 38)
        g.color = muted; text(g, "شراء أغراض مستعملة", 540, 245, Font.BOLD, 28)
        g.color = muted
        text(g, "Date: " + b.createdAt.take(16) +
                (if (b.boughtBy.isNotBlank()) "   ·   Bought by: " + b.boughtBy else ""),
            M, 285, size = 20)
        // Barcode + number, top right
        val bars = BarcodeEncoder.encode(barcodeValue(b))
        // Top-right barcode: each true entry of the encoded sequence is a 3 px black bar, 62 px
        // tall, on a white backing 4 px larger on each side, with the receipt number centred
        // below.
        val mod = 3; val bcW = bars.size * mod
        g.color = Color.WHITE; g.fillRect(right - bcW, 186, bcW, 70)
        g.color = Color.BLACK
        for (i in bars.indices) if (bars[i]) g.fillRect(right - bcW + i * mod, 190, mod, 62)
        g.color = accent; textCenter(g, b.number, right - bcW / 2, 290, Font.BOLD, 30)

        // ── Info boxes: seller (left) + ID (right) ──
        val boxTop = 315
        // Two equal boxes: (1100 - 30) / 2 = 535 px wide each.
        val boxGap = 30; val boxW = (right - M - boxGap) / 2; val boxH = 210
        infoBox(g, M, boxTop, boxW, boxH, "SELLER  ·  البائع", listOf(
            "Name" to b.sellerName, "Phone" to b.sellerPhone, "Nationality" to b.nationality))
        infoBox(g, M + boxW + boxGap, boxTop, boxW, boxH, "ID CARD  ·  البطاقة", listOf(
            "ID type" to b.idType, "ID number" to b.idNumber, "Address" to b.address))
        // First y-driven section starts 30 px below the info boxes (y = 555 on the first page).
        y = boxTop + boxH + 30

        // ── Items table ──
        val cNo = M + 14; val cName = M + 60; val cSerial = M + 470
        // Column anchors: text columns are left x positions, the numeric ones (suffix R) are right
        // edges used with textRight. Each text cell is truncated to the gap before the next
        // column.
        val cCond = M + 690; val cQtyR = M + 830; val cPriceR = M + 950; val cTotalR = right - 14
        fun tableHeader() {
            g.color = accent; g.fillRoundRect(M, y, PAGE_W - 2 * M, 50, 14, 14)
            g.color = Color.WHITE
            text(g, "#", cNo, y + 33, Font.BOLD, 19)
            text(g, "Item", cName, y + 33, Font.BOLD, 19)
            text(g, "IMEI / Serial", cSerial, y + 33, Font.BOLD, 19)
            text(g, "Condition", cCond, y + 33, Font.BOLD, 19)
            textRight(g, "Qty", cQtyR, y + 33, Font.BOLD, 19)
            textRight(g, "Price", cPriceR, y + 33, Font.BOLD, 19)
            textRight(g, "Total ($cur)", cTotalR, y + 33, Font.BOLD, 19)
            y += 50
        }
        tableHeader()
        b.items.forEachIndexed { i, it ->
            if (y + ROW_H > bottom) { newPage(); tableHeader() }
            // Odd-indexed rows get a light background for zebra striping; the separator line is
            // drawn after y advances, under each row.
            if (i % 2 == 1) { g.color = Color(0xF8, 0xFA, 0xFC); g.fillRect(M, y, right - M, ROW_H) }
            g.color = muted; text(g, (i + 1).toString(), cNo, y + 30, size = 18)
            g.color = ink; text(g, fit(g, it.name, cSerial - cName - 16, size = 20), cName, y + 30, size = 20)
            text(g, fit(g, it.serial.ifBlank { "—" }, cCond - cSerial - 16, size = 18), cSerial, y + 30, size = 18)
            text(g, fit(g, it.condition.ifBlank { "—" }, cQtyR - 60 - cCond, size = 18), cCond, y + 30, size = 18)
            textRight(g, it.quantity.toString(), cQtyR, y + 30, Font.BOLD, 20)
            textRight(g, money(it.price), cPriceR, y + 30, size = 20)
            textRight(g, money(it.lineTotal), cTotalR, y + 30, Font.BOLD, 20)
            y += ROW_H
            g.color = line; g.drawLine(M, y, right, y)
        }
        // Keeps the 74 px total box and the note line together with the table's last page.
        if (y + 100 > bottom) newPage()

        // ── Grand total ──
        y += 20
        val tot = 520
        g.color = Color(0xF0, 0xFD, 0xFA)
        g.fillRoundRect(right - tot, y, tot, 74, 18, 18)
        g.color = accent; text(g, "TOTAL PAID", right - tot + 24, y + 48, Font.BOLD, 24)
        textRight(g, CurrencyUtils.formatAmount(b.total, cur), right - 24, y + 48, Font.BOLD, 30)
        g.color = muted
        // Counts both distinct lines and the sum of quantities, e.g. two lines with quantities 1
        // and 3 give "2 items · 4 pcs".
        text(g, "${b.items.size} items" +
                " · ${b.items.sumOf { it.quantity }} pcs" +
                (if (b.paidFromCash) " · paid in cash" else ""), M, y + 30, size = 19)
        if (b.note.isNotBlank()) {
            g.color = ink
            text(g, fit(g, "Note: " + b.note, right - tot - M - 30, size = 19), M, y + 62, size = 19)
        }
        y += 100
        // Moves the whole ID section to a new page rather than splitting the title from the
        // pictures.
        if (y + ID_BLOCK_H > bottom) newPage()

        // ── ID card pictures ──
        g.color = ink; text(g, "SELLER'S ID CARD  ·  صورة بطاقة البائع", M, y + 20, Font.BOLD, 22)
        y += 36
        val picW = (right - M - boxGap) / 2; val picH = 276
        idPicture(g, M, y, picW, picH, "Front", b.idFrontPath)
        idPicture(g, M + picW + boxGap, y, picW, picH, "Back", b.idBackPath)
        y += picH + 28

        // ── Item photos ──
        val itemPics = b.itemPhotos.filter { it.isNotBlank() }
        if (itemPics.isNotEmpty()) {
            // Between 4 and 6 columns. Two photos still use 4 columns: cW = (1100 - 48) / 4 = 263,
            // capped to a cell height of 240. Seven photos use 6 columns of 170 px, in rows of 6
            // and 1.
            val cols = itemPics.size.coerceIn(4, 6)
            val gap = 16
            val cW = (right - M - gap * (cols - 1)) / cols
            val cH = cW.coerceAtMost(240)
            // Breaks before the section title if the title plus the first photo row would not fit.
            if (y + 36 + cH > bottom) newPage()
            g.color = ink; text(g, "ITEM PHOTOS  ·  صور الأغراض", M, y + 20, Font.BOLD, 22)
            y += 36
            itemPics.withIndex().chunked(cols).forEach { row ->
                if (y + cH > bottom) newPage()
                row.forEachIndexed { c, p ->
                    idPicture(g, M + c * (cW + gap), y, cW, cH, "Photo ${p.index + 1}", p.value)
                }
                y += cH + gap
            }
            y += 8
        }

        // ── Seller declaration ──
        // Blank seller, ID number or store name fall back to placeholder wording so the sentence
        // still reads.
        val seller = b.sellerName.ifBlank { "the seller" }
        val idNo = b.idNumber.ifBlank { "—" }
        val shop = s.storeNameEn.ifBlank { "the shop" }
        val en = "I, $seller, holder of ${b.idType} no. $idNo, confirm that I am the lawful owner of the item(s) above, " +
                "that they are not stolen and no one else has any claim on them, and that I have sold them to " +
                "$shop and received ${CurrencyUtils.formatAmount(b.total, cur)} in full."
        // Escaped second-language declaration text. It is word-wrapped and drawn right-aligned
        // below the English paragraph.
        val ar = "\u0623\u0642\u0631 \u0623\u0646\u0627 \u0627\u0644\u0628\u0627\u0626\u0639 \u0627\u0644\u0645\u0630\u0643\u0648\u0631 \u0623\u0639\u0644\u0627\u0647 \u0628\u0623\u0646\u0646\u064a \u0627\u0644\u0645\u0627\u0644\u0643 \u0627\u0644\u0634\u0631\u0639\u064a \u0644\u0644\u0623\u063a\u0631\u0627\u0636 \u0627\u0644\u0645\u0630\u0643\u0648\u0631\u0629\u060c \u0648\u0623\u0646\u0647\u0627 \u0644\u064a\u0633\u062a \u0645\u0633\u0631\u0648\u0642\u0629 \u0648\u0644\u0627 \u064a\u0648\u062c\u062f \u0639\u0644\u064a\u0647\u0627 \u0623\u064a \u0645\u0637\u0627\u0644\u0628\u0629\u060c \u0648\u0623\u0646\u0646\u064a \u0628\u0639\u062a\u0647\u0627 \u0644\u0644\u0645\u062d\u0644 \u0648\u0627\u0633\u062a\u0644\u0645\u062a \u0627\u0644\u0645\u0628\u0644\u063a \u0643\u0627\u0645\u0644\u0627\u064b."
        val enLines = wrap(g, en, 1052, size = 19).take(4)
        val arLines = wrap(g, ar, 1052, size = 20).take(2)
        val declH = maxOf(150, 32 + enLines.size * 28 + 4 + arLines.size * 30 - 2)
        if (y + SIGN_BLOCK_H + declH - 150 > bottom) newPage()
        g.color = Color(254, 252, 232)
        g.fillRoundRect(M, y, right - M, declH, 18, 18)
        g.color = ink
        var dy = y + 32
        // Wrapped to 1052 px inside the box and limited to 4 lines; anything beyond the fourth
        // line is dropped.
        enLines.forEach {
            text(g, it, M + 24, dy, size = 19)
            dy += 28
        }
        dy += 4
        arLines.forEach {
            textRight(g, it, right - 24, dy, size = 20)
            dy += 30
        }
        // Leaves 90 px between the bottom of the declaration box and the signature lines, which
        // leaves room for the signature image drawn above the left line.
        y += declH + 90

        // ── Signature lines (seller's signature image drawn above the left line) ──
        g.color = ink
        g.stroke = BasicStroke(1.5f)
        val sw = 420
        // A missing or unreadable signature file is skipped silently, because runCatching turns a
        // read failure into null.
        b.signaturePath.takeIf { it.isNotBlank() }?.let { p ->
            runCatching { ImageIO.read(File(p)) }.getOrNull()?.let { sig ->
                val sigH = 90
                // Fits the signature into a 420 × 90 box while keeping its aspect ratio, centres
                // it over the left line and places it 2 px above the line.
                val sc = minOf(sw.toDouble() / sig.width, sigH.toDouble() / sig.height)
                val iw = (sig.width * sc).toInt(); val ih = (sig.height * sc).toInt()
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g.drawImage(sig, M + (sw - iw) / 2, y - ih - 2, iw, ih, null)
            }
        }
        g.drawLine(M, y, M + sw, y)
        g.drawLine(right - sw, y, right, y)
        g.color = muted
        text(g, "Seller's signature / توقيع البائع", M, y + 30, size = 18)
        text(g, "For the shop / عن المحل", right - sw, y + 30, size = 18)
        g.dispose()
        // The end y includes the labels drawn at y + 30; render adds 20 more to get the content
        // height.
        return pages to y + 40
    }

    // ───────────────────────── helpers ─────────────────────────

    /** Framed picture box with a label; the image is scaled to fit, or "No picture" if it can't be loaded. */
    private fun idPicture(g: Graphics2D, x: Int, y: Int, w: Int, h: Int, label: String, path: String) {
        g.color = Color(0xF8, 0xFA, 0xFC); g.fillRoundRect(x, y, w, h, 18, 18)
        g.color = line; g.stroke = BasicStroke(1.5f); g.drawRoundRect(x, y, w, h, 18, 18)
        g.color = muted; text(g, label, x + 16, y + 30, Font.BOLD, 18)
        // Loaded through StoreLogo.load; a null result draws a centred "No picture" placeholder
        // instead.
        val img = StoreLogo.load(path)
        if (img == null) {
            textCenter(g, "No picture", x + w / 2, y + h / 2, size = 20)
            return
        }
        val bx = x + 14; val by = y + 44
        val bw = w - 28; val bh = h - 58
        // Fits the image inside the box less a 14 px inset and the 44 px label strip, keeping its
        // aspect ratio, and centres it there.
        val sc = minOf(bw.toDouble() / img.width, bh.toDouble() / img.height)
        val iw = (img.width * sc).toInt(); val ih = (img.height * sc).toInt()
        g.drawImage(img, bx + (bw - iw) / 2, by + (bh - ih) / 2, iw, ih, null)
    }

    /**
     * Rounded card with a title and label/value rows. Blank values show a dash, and values are
     * truncated to w - 200 px from x + 170.
     */
    private fun infoBox(g: Graphics2D, x: Int, y: Int, w: Int, h: Int, title: String, rows: List<Pair<String, String>>) {
        g.color = Color(248, 250, 252); g.fillRoundRect(x, y, w, h, 22, 22)
        g.color = line; g.stroke = BasicStroke(1.5f); g.drawRoundRect(x, y, w, h, 22, 22)
        g.color = accent; text(g, title, x + 26, y + 42, Font.BOLD, 20)
        // Rows sit at y + 88, +134 and +180, so the three rows used by draw fit the 210 px box
        // height.
        var ry = y + 88
        rows.forEach { (k, v) ->
            g.color = muted; text(g, k, x + 26, ry, size = 18)
            g.color = ink; text(g, fit(g, v.ifBlank { "—" }, w - 200, Font.BOLD, 22), x + 170, ry, Font.BOLD, 22)
            ry += 46
        }
    }

    /** SansSerif if it can show the text, else the first installed fallback font that can. */
    private fun fontFor(text: String, style: Int, size: Int): Font {
        val base = Font("SansSerif", style, size)
        // canDisplayUpTo returns -1 only when every character of the string has a glyph in that
        // font.
        if (base.canDisplayUpTo(text) == -1) return base
        for (name in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(name, style, size)
            // The family check skips fonts that are not installed, because AWT falls back to a
            // default font for unknown names, which would otherwise pass the glyph test.
            if (f.family == name && f.canDisplayUpTo(text) == -1) return f
        }
        return base
    }

    private fun text(g: Graphics2D, s: String, x: Int, y: Int, style: Int = Font.PLAIN, size: Int = 18) {
        // All text is drawn through OmrGlyph with y as the baseline. The font is chosen for this
        // exact string first.
        g.font = fontFor(s, style, size); OmrGlyph.draw(g, s, x, y)
    }

    private fun textRight(g: Graphics2D, s: String, rightX: Int, y: Int, style: Int = Font.PLAIN, size: Int = 18) {
        g.font = fontFor(s, style, size)
        // The right edge is fixed by subtracting the width measured by OmrGlyph with the font just
        // set.
        OmrGlyph.draw(g, s, rightX - OmrGlyph.width(g, s), y)
    }

    private fun textCenter(g: Graphics2D, s: String, cx: Int, y: Int, style: Int = Font.PLAIN, size: Int = 18) {
        g.font = fontFor(s, style, size)
        OmrGlyph.draw(g, s, cx - OmrGlyph.width(g, s) / 2, y)
    }

    private fun fit(g: Graphics2D, s: String, maxWidth: Int, style: Int = Font.PLAIN, size: Int = 18): String {
        g.font = fontFor(s, style, size)
        val fm = g.fontMetrics
        // Returns text that already fits unchanged, with no ellipsis.
        if (fm.stringWidth(s) <= maxWidth) return s
        var t = s
        // Drops one character at a time until text plus "…" fits. If nothing fits, only "…" is
        // returned.
        while (t.isNotEmpty() && fm.stringWidth(t + "…") > maxWidth) t = t.dropLast(1)
        return t + "…"
    }

    /** Word-wrap `s` to `maxWidth` px. */
    private fun wrap(g: Graphics2D, s: String, maxWidth: Int, style: Int = Font.PLAIN, size: Int = 18): List<String> {
        g.font = fontFor(s, style, size)
        val fm = g.fontMetrics
        val out = mutableListOf<String>()
        var cur = ""
        // Greedy wrap on whitespace: a word goes to a new line only when adding it would exceed
        // maxWidth. A single word wider than maxWidth stays whole on its own line.
        s.split(Regex("\\s+")).forEach { w ->
            val next = if (cur.isEmpty()) w else "$cur $w"
            // The cur.isNotEmpty guard stops an empty line from being emitted before an over-wide
            // first word.
            if (fm.stringWidth(next) > maxWidth && cur.isNotEmpty()) { out += cur; cur = w }
            else cur = next
        }
        if (cur.isNotEmpty()) out += cur
        return out
    }

    /**
     * Always three decimals with a dot separator, because the US locale is used regardless of the
     * system locale.
     */
    private fun money(v: Double): String = "%.3f".format(Locale.US, CurrencyUtils.round3(v))
}
