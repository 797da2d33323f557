/*
 * Draws supplier-facing summary cards as PNG files for two cases: goods received against a
 * purchase bill, and a payment sent to a supplier. forPurchase and forPayment each build a list of
 * label/value rows from their inputs, call render to paint a fixed-width image, and hand it to
 * save, which writes it to the invoices folder. paymentPdf reuses the payment PNG, reads it back
 * and wraps it in a one-page PDF. Labels come from tr using the shop language. Colours are shared
 * constants and layout is tracked with a running y coordinate.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Purchase
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO

/**
 * Renders supplier-facing summary cards (goods received, payment sent) as PNG images,
 * with labels in English, Arabic or Bengali depending on the shop language.
 */
object SupplierCard {

    /**
     * Every horizontal position and width below is derived from this canvas width, so changing it
     * shifts the whole layout.
     */
    private const val W = 1080

    private val Brand = Color(0x1D, 0x26, 0xFB)            // #1D26FB
    private val BrandDark = Color(0x37, 0x30, 0xA3)        // #3730A3
    private val Green = Color(0x15, 0x80, 0x3D)            // #15803D
    private val Amber = Color(0xC2, 0x41, 0x0C)            // #C2410C
    private val Ink = Color(0x0F, 0x17, 0x2A)
    private val Muted = Color(0x64, 0x74, 0x8B)
    private val Line = Color(0xE5, 0xE9, 0xF2)

    fun forPurchase(
        shop: ReceiptData,
        purchase: Purchase,
        balance: Double
    ): File? {
        // Applies the shop's currency symbol to every amount on the purchase card.
        val money = { a: Double -> CurrencyUtils.formatAmount(a, shop.currencySymbol) }
        val rows = mutableListOf<Pair<String, String>>()
        // The purchase id is zero-padded to five digits with a US locale, so id 42 gives "PUR
        // #00042". The supplier invoice number is appended only when it is not blank.
        rows += tr(shop.language, "Bill", "الفاتورة", "বিল") to
            ("PUR #%05d".format(Locale.US, purchase.id)) +
            (if (purchase.supplierInvoiceNo.isNotBlank()) " · ${purchase.supplierInvoiceNo}" else "")
        // Keeps only the first 16 characters of the stored timestamp.
        rows += tr(shop.language, "Date", "التاريخ", "তারিখ") to
            purchase.timestamp.take(16)
        rows += tr(shop.language, "Items", "الأصناف", "পণ্য") to
            "${purchase.items.size} · ${purchase.totalQuantity} ${tr(shop.language, "pcs", "قطعة", "পিস")}"
        rows += tr(shop.language, "Bill total", "إجمالي الفاتورة", "বিলের মোট") to money(purchase.totalCost)
        // Paid-now is capped at the bill total, so an overpayment still shows as the full total on
        // this row.
        rows += tr(shop.language, "Paid now", "المدفوع الآن", "এখন দেওয়া") to
            money(purchase.paidNow.coerceAtMost(purchase.totalCost))
        rows += tr(shop.language, "Due on this bill", "المتبقي على الفاتورة", "এই বিলে বাকি") to
            money(purchase.unpaid)

        // Lists at most 12 items, each shown as quantity × name, with the barcode used when the
        // name is blank. With 15 items, 12 rows are shown and then a "+ 3 more" row with an empty
        // value.
        val items = purchase.items.take(12).map {
            "${it.quantity} × ${it.name.ifBlank { it.barcode }}" to money(it.lineTotal)
        } + if (purchase.items.size > 12)
            listOf("+ ${purchase.items.size - 12} ${tr(shop.language, "more", "أخرى", "আরও")}" to "")
        else emptyList()

        // The file name includes the supplier and the purchase id, so rendering the same bill
        // again writes to the same file.
        return save(
            shop,
            "Supplier bill ${purchase.supplierCompany} ${purchase.id}",
            render(
                shop = shop,
                title = tr(shop.language, "GOODS RECEIVED", "استلام بضاعة", "মাল গ্রহণ"),
                supplier = purchase.supplierCompany,
                amountLabel = tr(shop.language, "Bill total", "إجمالي الفاتورة", "বিলের মোট"),
                amount = money(purchase.totalCost),
                amountColor = Brand,
                rows = rows,
                items = items,
                balance = balance
            )
        )
    }

    fun forPayment(
        shop: ReceiptData,
        company: String,
        amount: Double,
        paidFrom: String,
        note: String,
        balance: Double
    ): File? {
        val rows = mutableListOf<Pair<String, String>>()
        // Payments have no stored timestamp here, so the card shows the current time cut to 16
        // characters.
        rows += tr(shop.language, "Date", "التاريخ", "তারিখ") to CurrencyUtils.nowTimestamp().take(16)
        // Any paidFrom value other than CARD, WALLET or CASH is labelled as bank or transfer.
        rows += tr(shop.language, "Paid by", "طريقة الدفع", "যেভাবে দেওয়া") to
            when (paidFrom) {
                "CARD" -> tr(shop.language, "Card", "بطاقة", "কার্ড")
                "WALLET" -> tr(shop.language, "Mobile wallet", "المحفظة", "মোবাইল ওয়ালেট")
                "CASH" -> tr(shop.language, "Cash", "نقداً", "নগদ")
                else -> tr(shop.language, "Bank / transfer", "بنك / تحويل", "ব্যাংক / ট্রান্সফার")
            }
        // The note row is added only when the note is not blank, and it is trimmed first.
        if (note.isNotBlank()) rows += tr(shop.language, "Note", "ملاحظة", "নোট") to note.trim()

        // Epoch seconds make the payment file name distinct per second for the same company.
        return save(
            shop,
            "Supplier payment $company ${System.currentTimeMillis() / 1000}",
            render(
                shop = shop,
                title = tr(shop.language, "PAYMENT SENT", "تم الدفع", "পেমেন্ট দেওয়া হয়েছে"),
                supplier = company,
                amountLabel = tr(shop.language, "Amount paid", "المبلغ المدفوع", "দেওয়া টাকা"),
                amount = CurrencyUtils.formatAmount(amount, shop.currencySymbol),
                amountColor = Green,
                rows = rows,
                items = emptyList(),
                balance = balance
            )
        )
    }

    /**
     * Builds a PDF for a supplier payment by rendering the PNG card and embedding
     * it as a single JPEG page image.
     */
    fun paymentPdf(
        shop: ReceiptData,
        company: String,
        amount: Double,
        paidFrom: String,
        note: String,
        balance: Double
    ): File? {
        return try {
            // Renders and saves the PNG first, then reads it back. A null from either step ends
            // with a null result and no PDF.
            val png = forPayment(shop, company, amount, paidFrom, note, balance) ?: return null
            val img = javax.imageio.ImageIO.read(png) ?: return null
            val target = File(PurchasePdf.defaultFolder(), PurchasePdf.paymentFileName(company))
            val pageW = 595
            // The page height keeps the image's aspect ratio at a width of 595 and never drops
            // below 200. For example, a 1080×1800 image gives 595×1800/1080 = 991.
            val pageH = (pageW.toDouble() * img.height / img.width).toInt().coerceAtLeast(200)
            PdfUtils.writeImagePdf(listOf(PdfUtils.encodeJpeg(img)), target, img.width, img.height, pageW, pageH)
            target
        } catch (e: Exception) {
            // Any exception during rendering, reading or writing is printed and turned into a null
            // return.
            e.printStackTrace()
            null
        }
    }

    // ─── Rendering ───────────────────────────────────────────────────────────

    private fun save(shop: ReceiptData, name: String, img: BufferedImage): File? = try {
        // Characters not allowed in file names, plus line breaks, become spaces, and the result is
        // trimmed and cut to 60 characters, keeping the last word, before ".png" is added.
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), " ").trim()
        val tail = cleaned.substringAfterLast(' ', "")
        val safe = if (cleaned.length <= 60) cleaned
        else (cleaned.dropLast(tail.length).take((59 - tail.length).coerceAtLeast(0)).trimEnd() + " " + tail).trim()
        val dir = InvoicePdf.invoicesFolder()
        val file = File(dir, "$safe.png")
        javax.imageio.ImageIO.write(img, "png", file)
        file
    } catch (e: Exception) {
        e.printStackTrace(); null
    }

    private fun render(
        shop: ReceiptData,
        title: String,
        supplier: String,
        amountLabel: String,
        amount: String,
        amountColor: Color,
        rows: List<Pair<String, String>>,
        items: List<Pair<String, String>>,
        balance: Double
    ): BufferedImage {
        val family = InvoicePdf.fontFamilyFor(shop.language)
        // Paints on a tall fixed canvas and crops it to the height actually used at the end.
        // Content past 3200 pixels is lost.
        val H = 3200
        val img = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.color = Color(0xF4, 0xF6, 0xFB)
        g.fillRect(0, 0, W, H)

        val pad = 60
        var y = pad

        // Header band
        g.paint = GradientPaint(0f, 0f, Brand, W.toFloat(), (pad * 2 + 300).toFloat(), BrandDark)
        // The header band is pad×2+300 = 420 pixels tall, matching the gradient's end point.
        g.fillRect(0, 0, W, pad * 2 + 300)
        y = pad + 10

        val logo = StoreLogo.load(shop.logoPath)
        if (logo != null) {
            val target = 130.0
            // Scales the logo to fit a 130-pixel square while keeping its aspect ratio. A 260×130
            // logo gets s = 0.5, becomes 130×65, and is offset down by (130−65)/2 = 32 to centre
            // it vertically.
            val s = minOf(target / logo.width, target / logo.height)
            val lw = (logo.width * s).toInt(); val lh = (logo.height * s).toInt()
            round(g, (W - 160) / 2, y - 15, 160, 160, 40, Color.WHITE)
            g.drawImage(logo, (W - lw) / 2, y + (130 - lh) / 2, lw, lh, null)
            y += 175
        } else y += 40
        centered(g, shop.storeName, font(family, Font.BOLD, 52, shop.storeName), y + 50, Color.WHITE)
        centered(g, title, font(family, Font.BOLD, 30, title), y + 105, Color(0xC7, 0xD2, 0xFE))
        // Resets y to a fixed 380 whether or not a logo was drawn, so the hero card always
        // overlaps the bottom 40 pixels of the 420-pixel band.
        y = 380

        // Hero card
        val heroY = y
        round(g, pad, heroY, W - pad * 2, 290, 48, Color.WHITE)
        centered(g, "${tr(shop.language, "To", "إلى", "প্রাপক")}: $supplier",
            font(family, Font.PLAIN, 38, supplier), heroY + 75, Muted)
        centered(g, amountLabel, font(family, Font.BOLD, 30, amountLabel), heroY + 135, amountColor)
        centered(g, amount, font(family, Font.BOLD, 88), heroY + 235, amountColor)
        // Moves past the 290-pixel hero card plus a 40-pixel gap.
        y = heroY + 290 + 40

        // The detail table has no heading and uses taller rows and larger values than the items
        // table. Each call returns the y position where the next block starts.
        y = table(g, family, y, null, rows, 86, 34)
        if (items.isNotEmpty()) {
            y = table(g, family, y, tr(shop.language, "Items", "الأصناف", "পণ্য"), items, 72, 30)
        }

        // Balance card
        round(
            g, pad, y, W - pad * 2, 170, 48,
            if (balance > 0.0005) Color(0xFF, 0xED, 0xD5) else Color(0xDC, 0xFC, 0xE7)
        )
        // Balances of 0.0005 or less count as settled, so rounding residue shows the green "all
        // paid" card instead of an amber amount owed.
        val balanceLabel = if (balance > 0.0005)
            tr(shop.language, "Total we still owe you", "إجمالي المستحق لكم", "আপনার মোট পাওনা")
        else
            tr(shop.language, "All paid — nothing owed", "تم السداد بالكامل", "সব পরিশোধ — কোনো বাকি নেই")
        centered(g, balanceLabel, font(family, Font.BOLD, 32, balanceLabel), y + 62,
            if (balance > 0.0005) Amber else Green)
        centered(g, CurrencyUtils.formatAmount(balance, shop.currencySymbol),
            font(family, Font.BOLD, 56), y + 135, if (balance > 0.0005) Amber else Green)
        y += 170 + 40

        if (shop.phoneNumber.isNotBlank()) {
            centered(g, "☎ ${shop.phoneNumber}", font(family, Font.BOLD, 32), y + 20, Muted)
            y += 60
        }
        centered(g, tr(shop.language, "Thank you!", "شكراً لكم!", "ধন্যবাদ!"),
            font(family, Font.BOLD, 36), y + 30, Brand)
        y += 80

        g.dispose()
        // Crops to the last used y, capped at the canvas height. The returned image is a subimage
        // of the full canvas.
        return img.getSubimage(0, 0, W, minOf(y, H))
    }

    // Arabic-script text falls back to SansSerif so its glyphs are available.
    private fun font(family: String, style: Int, size: Int, text: String = ""): Font =
        if (text.any { it.code in 0x0600..0x06FF }) Font("SansSerif", style, size)
        else Font(family, style, size)

    private fun fit(g: Graphics2D, s: String, max: Int): String {
        var text = s
        // Drops trailing characters until the text fits the current font's width limit, but always
        // keeps at least one character.
        while (text.length > 1 && g.fontMetrics.stringWidth(text) > max) text = text.dropLast(1)
        return text
    }

    private fun centered(g: Graphics2D, text: String, f: Font, y: Int, c: Color) {
        g.font = f; g.color = c
        // Limits centred text to W−140, leaving at least 70 pixels on each side. Width is measured
        // and drawing is done through OmrGlyph.
        val t = fit(g, text, W - 140)
        OmrGlyph.draw(g, t, (W - OmrGlyph.width(g, t)) / 2, y)
    }

    /**
     * The outline is drawn with a 3-pixel stroke only when a stroke colour is given.
     */
    private fun round(g: Graphics2D, x: Int, y: Int, w: Int, h: Int, r: Int, fill: Color, stroke: Color? = null) {
        val shape = RoundRectangle2D.Float(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), r.toFloat(), r.toFloat())
        g.color = fill; g.fill(shape)
        if (stroke != null) {
            g.color = stroke; g.stroke = BasicStroke(3f); g.draw(shape)
        }
    }

    private fun table(
        g: Graphics2D,
        family: String,
        y0: Int,
        heading: String?,
        rows: List<Pair<String, String>>,
        rowH: Int,
        valueSize: Int
    ): Int {
        // A headed table reserves 100 pixels for its title, and an unheaded one reserves 20. Six
        // unheaded rows of 86 give 20 + 516 + 10 = 546.
        val headerH = if (heading != null) 100 else 20
        val h = headerH + rows.size * rowH + 10
        round(g, 60, y0, W - 120, h, 48, Color.WHITE)
        if (heading != null) {
            g.font = font(family, Font.BOLD, 34); g.color = Ink
            g.drawString(heading, 110, y0 + 70)
        }
        var ry = y0 + headerH
        rows.forEachIndexed { i, (label, value) ->
            if (i > 0 || heading != null) {
                g.color = Line; g.fillRect(110, ry, W - 220, 2)
            }
            g.font = font(family, Font.BOLD, valueSize, value); g.color = Ink
            // The value is right-aligned to x = W−110 and cut to 420 pixels wide, and is drawn
            // before the label so its width is known.
            val v = fit(g, value, 420)
            val vw = OmrGlyph.width(g, v)
            OmrGlyph.draw(g, v, W - 110 - vw, ry + rowH / 2 + 14)
            g.font = font(family, Font.PLAIN, 30, label); g.color = Muted
            // The label gets whatever width the value leaves, W−260−vw, so a wide value shortens
            // its label rather than overlapping it.
            g.drawString(fit(g, label, W - 260 - vw), 110, ry + rowH / 2 + 12)
            ry += rowH
        }
        // Leaves a 40-pixel gap below the table card for the next block.
        return y0 + h + 40
    }
}
