/*
 * Draws a fixed-width payment-reminder card for one customer and can save it as a PNG. `render`
 * paints onto a tall canvas from top to bottom, moving a running `y` cursor past each section. The
 * sections are the header, the amount due, an optional QR code, the optional payment rows and the
 * footer. Sections whose data is blank are skipped and take no height, and the finished image is
 * cropped to where the cursor stopped. `center` and `round` change the shared `Graphics2D` font,
 * colour and paint, so each drawing step sets the colour it needs first.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.DueReminders
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO

/**
 * Builds a shareable payment-reminder image for a customer with an outstanding
 * balance.
 */
object DueReminderCard {

    /**
     * Card width in pixels. Every centred x is computed against it, so changing it moves all the
     * centred content.
     */
    private const val W = 1080

    private val Brand = Color(0x1D26FB)
    private val BrandDark = Color(0x3730A3)
    private val Amber = Color(0xD97706)
    private val AmberSoft = Color(0xFEF3E2)
    private val Red = Color(0xDC2626)
    private val RedSoft = Color(0xFEE2E2)
    private val Ink = Color(0x0F172A)
    private val Muted = Color(0x64748B)
    private val Line = Color(0xE5E9F2)

    /** Saves the reminder PNG to the invoices folder and returns it, or null on failure. */
    fun create(
        shop: ReceiptData,
        customerName: String,
        due: Double,
        pay: ReceiptPdf.PayInfo,
    ): File? {
        return try {
            // Characters that are illegal in file names, and line breaks, become spaces, and the
            // result is capped at 40 characters, so a customer name cannot add path segments to
            // the output file.
            val safe = customerName.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), " ").trim().take(40)
            val dir = InvoicePdf.invoicesFolder()
            // The name carries only the customer and today's ISO date, so a second reminder for
            // the same customer on the same day targets the same file.
            val out = File(dir, "Payment reminder $safe ${LocalDate.now()}.png")
            ImageIO.write(render(shop, customerName, due, pay), "png", out)
            out
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** Renders the card. */
    fun render(
        shop: ReceiptData,
        customerName: String,
        due: Double,
        pay: ReceiptPdf.PayInfo,
    ): BufferedImage {
        val lang = shop.language
        val family = InvoicePdf.fontFamilyFor(lang)
        // A blank path, an exception while reading, or a file ImageIO cannot decode all yield
        // null, and the QR section is then left out.
        val qr = pay.qrImagePath.takeIf { it.isNotBlank() }
            ?.let { runCatching { ImageIO.read(File(it)) }.getOrNull() }

        // Payment details that are filled in.
        val rows = listOfNotNull(
            pay.payNumber.takeIf { it.isNotBlank() }?.let {
                tr(lang, "Mobile payment", "الدفع عبر الهاتف", "মোবাইল পেমেন্ট") to it.trim()
            },
            pay.payName.takeIf { it.isNotBlank() }?.let {
                tr(lang, "Name", "الاسم", "নাম") to it.trim()
            },
            pay.payBank.takeIf { it.isNotBlank() }?.let {
                tr(lang, "Bank", "البنك", "ব্যাংক") to it.trim()
            },
            pay.payDetails.takeIf { it.isNotBlank() }?.let {
                tr(lang, "Account", "رقم الحساب", "অ্যাকাউন্ট") to it.trim()
            },
        )

        // Drawn on a tall canvas, then trimmed to the content height.
        val height = 2400
        // The RGB canvas has no alpha, so the full background fill that follows is what gives the
        // card its base colour.
        val card = BufferedImage(W, height, BufferedImage.TYPE_INT_RGB)
        val c = card.createGraphics()
        c.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        c.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        c.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)

        c.color = Color(0xF4F6FB); c.fillRect(0, 0, W, height)

        // ---- Header band ----------------------------------------------------
        c.paint = GradientPaint(0f, 0f, Brand, W.toFloat(), 420f, BrandDark)
        c.fillRect(0, 0, W, 420)
        // The running vertical cursor. Each section draws relative to it and then advances it by
        // that section's height.
        var y = 70
        val logo = StoreLogo.load(shop.logoPath)
        if (logo != null) {
            val maxL = 130
            // The logo is fitted into a 130 px square with its aspect kept. For example, a 260×130
            // logo gives sc = 0.5, which draws it at 130×65, centred at x 475 with a 32 px
            // vertical offset.
            val sc = minOf(maxL / logo.width.toDouble(), maxL / logo.height.toDouble())
            val lw = (logo.width * sc).toInt(); val lh = (logo.height * sc).toInt()
            // The 160 px white tile starts at x 460, which is (1080 − 160) / 2, so it is centred
            // behind the logo.
            round(c, 460, y - 15, 160, 160, 40, Color.WHITE)
            c.drawImage(logo, (W - lw) / 2, y + (maxL - lh) / 2, lw, lh, null)
            y += 175
        } else y += 40
        center(c, shop.storeName, fontFor(family, Font.BOLD, 52, shop.storeName), y + 50, Color.WHITE)
        center(
            c, tr(lang, "PAYMENT REMINDER", "تذكير بالدفع", "পেমেন্ট রিমাইন্ডার"),
            fontFor(family, Font.BOLD, 30), y + 105, Color(0xC7D2FE)
        )

        // ---- Hero: the number the customer must see -------------------------
        y = 380
        // The hero panel always starts at y 380, overlapping the bottom of the 420 px header band,
        // whatever height the logo block used.
        round(c, 60, y, W - 120, 330, 48, Color.WHITE)
        center(
            c, "${tr(lang, "Dear", "عزيزي", "প্রিয়")} $customerName",
            fontFor(family, Font.PLAIN, 38, customerName), y + 75, Muted
        )
        center(
            c, tr(lang, "Amount due", "المبلغ المستحق", "বাকি টাকা"),
            fontFor(family, Font.BOLD, 30), y + 135, Amber
        )
        center(
            c, CurrencyUtils.formatAmount(due, shop.currencySymbol),
            fontFor(family, Font.BOLD, 92), y + 235, Amber
        )

        // A NO_DATE status skips the due-date pill entirely. An OVERDUE status switches the pill
        // to the red pair of colours.
        val status = DueReminders.status(pay.dueDate)
        if (status != DueReminders.Status.NO_DATE) {
            val when_ = tr(lang, "Pay by", "تاريخ السداد", "পরিশোধের তারিখ") +
                ": " + DueReminders.pretty(pay.dueDate) +
                when (status) {
                    DueReminders.Status.OVERDUE -> "  ·  " + tr(lang, "late", "متأخر", "দেরি")
                    DueReminders.Status.TODAY -> "  ·  " + tr(lang, "today", "اليوم", "আজ")
                    else -> ""
                }
            c.font = fontFor(family, Font.BOLD, 30)
            // The pill is sized to its text plus 70 px of padding. For example, a 400 px text
            // gives pillW 470 at x 305. The arc equals the 54 px height, so the ends are fully
            // round.
            val pillW = c.fontMetrics.stringWidth(when_) + 70
            round(c, (W - pillW) / 2, y + 262, pillW, 54, 54,
                if (status == DueReminders.Status.OVERDUE) RedSoft else AmberSoft)
            center(c, when_, c.font, y + 300, if (status == DueReminders.Status.OVERDUE) Red else Amber)
        }
        // The hero always reserves 380 px, whether or not the pill was drawn.
        y += 380

        // ---- QR ---------------------------------------------------------------
        if (qr != null) {
            val box = 600
            // This centres a panel 660 px wide (box + 60): (1080 − 660) / 2 = 210.
            val bx = (W - box - 60) / 2
            round(c, bx, y, box + 60, box + 140, 48, Color.WHITE)
            // The QR code is scaled to fit a 600 px square with its aspect kept, then centred
            // horizontally and within the square.
            val sc = minOf(box / qr.width.toDouble(), box / qr.height.toDouble())
            val qw = (qr.width * sc).toInt(); val qh = (qr.height * sc).toInt()
            c.drawImage(qr, (W - qw) / 2, y + 30 + (box - qh) / 2, qw, qh, null)
            center(
                c, tr(lang, "Scan to pay", "امسح للدفع", "স্ক্যান করে পরিশোধ করুন"),
                fontFor(family, Font.BOLD, 36), y + box + 95, Ink
            )
            y += box + 140 + 40
        }

        // ---- Payment details --------------------------------------------------
        if (rows.isNotEmpty()) {
            val rowH = 92
            // The panel grows with the number of filled-in rows. For example, three rows give 110
            // + 3 × 92 = 386 px.
            round(c, 60, y, W - 120, 110 + rows.size * rowH, 48, Color.WHITE)
            c.font = fontFor(family, Font.BOLD, 34); c.color = Ink
            c.drawString(tr(lang, "How to pay", "طريقة الدفع", "কীভাবে পরিশোধ করবেন"), 110, y + 75)
            var ry = y + 110
            for ((k, v) in rows) {
                c.color = Line; c.fillRect(110, ry, W - 220, 2)
                c.font = fontFor(family, Font.PLAIN, 32, k); c.color = Muted
                c.drawString(k, 110, ry + 58)
                c.font = fontFor(family, Font.BOLD, 36, v); c.color = Ink
                var disp = v
                // Long values lose trailing characters until they fit within 530 px, and at least
                // one character is always kept.
                while (disp.length > 1 && c.fontMetrics.stringWidth(disp) > 530) disp = disp.dropLast(1)
                // Value is right-aligned to the card's inner edge.
                OmrGlyph.draw(c, disp, W - 110 - OmrGlyph.width(c, disp), ry + 60)
                ry += rowH
            }
            y += 110 + rows.size * rowH + 40
        }

        // ---- Footer -----------------------------------------------------------
        if (shop.phoneNumber.isNotBlank()) {
            // The phone line adds 60 px only when a number is present.
            center(c, "☎ " + shop.phoneNumber, fontFor(family, Font.BOLD, 32), y + 40, Muted)
            y += 60
        }
        center(c, tr(lang, "Thank you!", "شكراً لكم!", "ধন্যবাদ!"),
            fontFor(family, Font.BOLD, 36), y + 50, Brand)
        y += 100

        // The graphics are released before cropping. For example, with a logo, QR, three rows and
        // a phone number, y ends at 2126, which is below the 2400 cap. getSubimage shares pixels
        // with the full canvas instead of copying them.
        c.dispose()
        // Trim to actual content height.
        return card.getSubimage(0, 0, W, y.coerceAtMost(height))
    }

    /**
     * Any character in the Arabic block U+0600 to U+06FF switches the font to logical SansSerif;
     * otherwise the language's family is used.
     */
    private fun fontFor(family: String, style: Int, size: Int, text: String = ""): Font =
        if (text.any { it.code in 0x0600..0x06FF }) Font("SansSerif", style, size)
        else Font(family, style, size)

    private fun center(g: Graphics2D, text: String, f: Font, y: Int, color: Color) {
        g.font = f; g.color = color
        var s = text
        // Text is shortened one character at a time until it fits 940 px (W − 140), and is then
        // centred on its measured width.
        while (s.length > 1 && g.fontMetrics.stringWidth(s) > W - 140) s = s.dropLast(1)
        OmrGlyph.draw(g, s, (W - OmrGlyph.width(g, s)) / 2, y)
    }

    private fun round(
        g: Graphics2D, x: Int, y: Int, w: Int, h: Int, r: Int, fill: Color,
        stroke: Color? = null,
    ) {
        // The same value is used for both arc dimensions, so the visible corner radius is r / 2.
        val rr = RoundRectangle2D.Float(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), r.toFloat(), r.toFloat())
        g.color = fill; g.fill(rr)
        if (stroke != null) { g.color = stroke; g.stroke = BasicStroke(3f); g.draw(rr) }
    }
}
