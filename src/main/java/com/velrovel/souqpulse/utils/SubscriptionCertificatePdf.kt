/*
 * Draws a fixed-size bilingual certificate onto a BufferedImage and saves it as a one-page PDF.
 * export calls render, which lays the page out from top to bottom using a running y coordinate,
 * then passes the image to PdfUtils for JPEG encoding and PDF wrapping. render takes shop fields
 * from PosSettings and subscription fields from a SubscriptionHistoryInfo, which callers can build
 * with fallbackInfo when only guard data exists. The private helpers pick a font that can show a
 * string, shrink it to a width, clip overflow with an ellipsis and place text centred or
 * right-aligned. They all set font and colour on the shared Graphics2D, so that state carries over
 * to later draws.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The shop's subscription certificate: a bilingual (English | العربية) A4 portrait
 * certificate of registration. Rendered as a JPEG and wrapped into a single-page PDF.
 *
 * This is a subscription *record*, not a tax invoice.
 */
object SubscriptionCertificatePdf {

    /**
     * Page size in pixels, used both for the image and for writeImagePdf; every layout offset
     * below is hand-placed for these exact values.
     */
    private const val W = 1240            // A4 portrait @ ~150 dpi
    private const val H = 1754
    private val navy  = Color(0x0F, 0x17, 0x3E)
    private val blue  = Color(0x25, 0x63, 0xEB)
    private val gold  = Color(0xB4, 0x86, 0x28)
    private val ink   = Color(0x0F, 0x17, 0x2A)
    private val muted = Color(0x58, 0x64, 0x7A)
    private val paleBlue = Color(0xEF, 0xF4, 0xFF)

    /** Default save folder: Documents/GPOS Certificates, or the home folder if there is no Documents (created if absent). */
    fun defaultFolder(): File {
        // Uses the home folder when Documents is missing or is not a directory; the result of
        // mkdirs is not checked.
        val docs = File(System.getProperty("user.home"), "Documents")
        return File(if (docs.isDirectory) docs else File(System.getProperty("user.home")),
            "GPOS Certificates").also { it.mkdirs() }
    }

    /** Suggested PDF file name: GPOS_Certificate_<ShopName>_<yyyymmdd>.pdf */
    fun fileName(settings: PosSettings): String {
        // Each run of characters outside A-Z, a-z and 0-9, including spaces and Arabic letters,
        // becomes one underscore. For example, "Al Noor & Co." gives "Al_Noor_Co" after the edge
        // underscores are trimmed, and a name with no ASCII letters or digits becomes "Shop".
        val safeShop = settings.storeNameEn.replace(Regex("[^A-Za-z0-9]+"), "_")
            .trim('_').take(30).ifBlank { "Shop" }
        // LocalDate.toString is ISO yyyy-MM-dd, so removing the dashes gives the yyyymmdd stamp.
        return "GPOS_Certificate_${safeShop}_${java.time.LocalDate.now().toString().replace("-", "")}.pdf"
    }

    /** A stable, human certificate number derived from the store's UID and the issue date. */
    fun certificateNumber(storeUid: String, on: java.time.LocalDate = java.time.LocalDate.now()): String {
        // String.hashCode is fixed by the Java spec, so the same lowercased UID always gives the
        // same suffix. The hex of a negative hash has 8 digits and a small positive hash can have
        // fewer than 5, which is why takeLast(5) is followed by padStart. Different UIDs can share
        // a suffix.
        val suffix = Integer.toHexString(storeUid.lowercase().hashCode())
            .uppercase().takeLast(5).padStart(5, '0')
        return "GPOS-${on.toString().replace("-", "")}-$suffix"
    }

    /** Builds history info from the subscription guard's info; null when there is none. */
    fun fallbackInfo(g: SubscriptionGuard.Info?): SubscriptionHistoryInfo? {
        // A missing guard info yields null rather than an empty record.
        g ?: return null
        val d = SubscriptionGuard.daysLeft(g)
        // Maps guard states onto the strings render's status tables recognise: LOCKED prints as
        // expired and NONE as active.
        val state = when (SubscriptionGuard.state(g)) {
            SubscriptionGuard.State.OK -> "active"
            SubscriptionGuard.State.WARNING -> "warning"
            SubscriptionGuard.State.GRACE -> "grace"
            SubscriptionGuard.State.LOCKED -> "expired"
            SubscriptionGuard.State.NONE -> "active"
        }
        // Guard info has no start date, registration date or renewal items. Those fields are
        // therefore empty, so the card shows dashes and render skips the renewal table. The
        // currency is always OMR here.
        return SubscriptionHistoryInfo(
            plan = g.plan, packageName = g.packageName, start = "", registered = "",
            end = g.end, state = state, daysLeft = d?.toInt(),
            currency = "OMR", items = emptyList()
        )
    }

    /** Generate and write the certificate PDF. Returns true on success. */
    fun export(settings: PosSettings, ownerName: String, email: String, storeUid: String,
               info: SubscriptionHistoryInfo?, target: File): Boolean = try {
        // Any exception from rendering, encoding or writing is printed and turned into false.
        // Nothing is thrown, so callers must check the return value.
        val img = render(settings, ownerName, email, storeUid, info)
        val jpeg = PdfUtils.encodeJpeg(img, 0.93f)
        PdfUtils.writeImagePdf(listOf(jpeg), target, W, H)
        true
    } catch (e: Exception) { e.printStackTrace(); false }

    /**
     * Reads the classpath icon on every call. A missing resource or an unreadable image gives
     * null, and render then draws a text wordmark instead.
     */
    private fun logo(): BufferedImage? = try {
        javaClass.getResourceAsStream("/app_icon.png")?.use { ImageIO.read(it) }
    } catch (e: Exception) { null }

    /**
     * today sets both the "Issued on" text and the date in the certificate number, so passing a
     * fixed date makes the output repeatable.
     */
    fun render(settings: PosSettings, ownerName: String, email: String, storeUid: String,
               info: SubscriptionHistoryInfo?, today: java.time.LocalDate = java.time.LocalDate.now()): BufferedImage {
        val img = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)

        // Background
        g.color = Color.WHITE; g.fillRect(0, 0, W, H)
        // The gradient ends at y=520, the same height as the filled band, so the band fades into
        // the white page.
        g.paint = GradientPaint(0f, 0f, paleBlue, 0f, 520f, Color.WHITE)
        g.fillRect(40, 40, W - 80, 520)

        // Triple border + corner dots
        g.color = gold; g.stroke = BasicStroke(6f); g.drawRect(30, 30, W - 60, H - 60)
        g.color = navy; g.stroke = BasicStroke(14f); g.drawRect(52, 52, W - 104, H - 104)
        g.color = gold; g.stroke = BasicStroke(2.5f); g.drawRect(74, 74, W - 148, H - 148)
        // The dots sit on the corners of the innermost rectangle (inset 74) and have a radius of
        // 11.
        for ((cx, cy) in listOf(74 to 74, W - 74 to 74, 74 to H - 74, W - 74 to H - 74)) {
            g.color = gold; g.fill(Ellipse2D.Double(cx - 11.0, cy - 11.0, 22.0, 22.0))
        }

        // y is the running baseline: each block draws at y and then advances it, so resizing any
        // block moves everything below it.
        var y = 112
        // Logo (or text wordmark)
        val lg = logo()
        // The icon block takes 120 px and the text fallback 76 px, so without the icon everything
        // below sits 44 px higher.
        if (lg != null) {
            val s = 120; g.drawImage(lg, (W - s) / 2, y, s, s, null); y += s
        } else {
            centered(g, "GPOS", y + 60, Font.BOLD, 44, blue); y += 76
        }
        centered(g, "GPOS", y + 24, Font.BOLD, 28, blue)
        g.color = gold; g.stroke = BasicStroke(3f); g.drawLine(W / 2 - 60, y + 42, W / 2 + 60, y + 42)
        y += 108

        centered(g, "CERTIFICATE OF SUBSCRIPTION", y, Font.BOLD, 60, navy); y += 56
        centered(g, "شهادة اشتراك", y, Font.BOLD, 40, gold); y += 66
        centered(g, "This is to certify that   ·   نشهد بأن", y, Font.PLAIN, 27, muted)

        val shopName = settings.storeNameEn.ifBlank { "—" }
        y += 74
        // fit starts at 66 pt and steps down by 2 until the name fits within W-340 = 900 px or
        // reaches the size floor.
        g.font = fit(g, shopName, Font.BOLD, 66, W - 340); centeredText(g, shopName, y, navy)
        // The Arabic name is drawn only when it is present and differs from the English one.
        // Otherwise y does not advance, and the gold rule sits under the English name.
        if (settings.storeNameAr.isNotBlank() && settings.storeNameAr != shopName) {
            y += 60
            g.font = fit(g, settings.storeNameAr, Font.BOLD, 42, W - 340); centeredText(g, settings.storeNameAr, y, ink)
        }
        g.color = gold; g.stroke = BasicStroke(2.5f); g.drawLine(W / 2 - 360, y + 24, W / 2 + 360, y + 24)
        y += 66

        // centeredFit limits each line to W-300 = 940 px.
        centeredFit(g, "is a registered subscriber of the GPOS Point of Sale system and issues VAT-ready tax invoices", y, Font.PLAIN, 25, ink); y += 34
        centeredFit(g, "through GPOS, with its own VAT number and commercial registration on every invoice.", y, Font.PLAIN, 25, ink); y += 42
        centeredFit(g, "مشترك مسجل في نظام GPOS لنقاط البيع ويصدر فواتير ضريبية جاهزة لضريبة القيمة المضافة", y, Font.PLAIN, 25, ink); y += 34
        centeredFit(g, "عبر GPOS، مع رقمه الضريبي وسجله التجاري على كل فاتورة.", y, Font.PLAIN, 25, ink); y += 40

        // Two detail cards
        val pad = 130; val gap = 36; val boxW = (W - 2 * pad - gap) / 2; val boxH = 410
        // With pad 130 and gap 36, each card is (1240-260-36)/2 = 472 px wide. Six rows at 54 px
        // steps from y+100 put the last Arabic line at y+392, inside the 410 px card.
        val left = listOf(
            Row("Owner", "المالك", ownerName),
            Row("Phone", "الهاتف", settings.storePhoneNumber),
            Row("Email", "البريد الإلكتروني", email),
            Row("CR number", "السجل التجاري", settings.storeCrNumber),
            Row("VATIN", "الرقم الضريبي", settings.storeVatin),
            Row("Address", "العنوان", settings.branchLocation)
        )
        card(g, pad, y, boxW, boxH, "SHOP DETAILS", "بيانات المتجر", left)

        // A null info gives empty start and end. The period shows "start → end" only when both are
        // set, otherwise just end, and a blank value appears as a dash in the card.
        val start = info?.start.orEmpty()
        val end = info?.end ?: ""
        val period = if (start.isNotBlank() && end.isNotBlank()) "$start  →  $end" else end
        // Unknown states print in English as the raw state with its first letter capitalised, and
        // in Arabic as nothing; a null info leaves both blank.
        val status = when (info?.state) {
            "active" -> "Active"; "expiring" -> "Active — renew soon"; "warning" -> "Active — renew soon"
            "grace" -> "Grace period"; "expired" -> "Expired"; "locked" -> "Expired"
            else -> info?.state?.replaceFirstChar { it.uppercase() }.orEmpty()
        }
        val statusAr = when (info?.state) {
            "active" -> "نشط"; "expiring" -> "نشط — جدّد قريباً"; "warning" -> "نشط — جدّد قريباً"
            "grace" -> "فترة سماح"; "expired" -> "منتهي"; "locked" -> "منتهي"
            else -> ""
        }
        // Every item whose status is not "unpaid" counts as a renewal. The first such item is
        // shown as the last renewal, which relies on items being ordered newest first.
        val paidRenewals = info?.items?.filter { it.status != "unpaid" } ?: emptyList()
        val daysLeft = info?.daysLeft
        // A negative daysLeft means the end date has passed: -3 prints "ended 3 days ago" and 0
        // prints "0 days left".
        val validity = daysLeft?.let {
            if (it >= 0) "  ·  $it days left" else "  ·  ended ${-it} days ago"
        } ?: ""
        // Renewals shows a dash when there are no items at all, but "0" when every item is unpaid.
        val right = listOf(
            Row("Package", "الباقة", info?.packageName?.takeIf { it.isNotBlank() } ?: info?.plan.orEmpty()),
            Row("Member since", "عضو منذ", info?.registered.orEmpty()),
            Row("Valid period", "فترة الصلاحية", period),
            Row("Status", "الحالة", status + validity, statusAr),
            Row("Renewals", "التجديدات", if (info?.items?.isNotEmpty() == true) paidRenewals.size.toString() else ""),
            Row("Last renewal", "آخر تجديد", paidRenewals.firstOrNull()?.let { "${it.date}" + if (it.months > 0) "  (${it.months} ${if (it.months == 1) "month" else "months"})" else "" } ?: "")
        )
        card(g, pad + boxW + gap, y, boxW, boxH, "SUBSCRIPTION", "الاشتراك", right)
        y += boxH + 28

        // Renewal history (top 2) spanning both columns
        val renewals = (info?.items ?: emptyList()).take(2)
        // The table lists the first two items whatever their status, unlike the paid-only Renewals
        // count.
        if (renewals.isNotEmpty()) {
            val tblW = W - 2 * pad
            g.color = blue; g.font = Font(Font.SANS_SERIF, Font.BOLD, 21)
            g.drawString("RENEWAL HISTORY", pad, y)
            g.font = fontFor("سجل التجديدات", Font.BOLD, 21); textRight(g, "سجل التجديدات", W - pad, y); y += 14
            // header row
            g.color = paleBlue; g.fillRoundRect(pad, y, tblW, 44, 12, 12)
            g.color = ink
            head(g, "Date", "التاريخ", pad + 18, y + 30)
            head(g, "Period", "الفترة", pad + 190, y + 30)
            head(g, "Months", "الأشهر", pad + 520, y + 30)
            head(g, "Method", "الطريقة", pad + 650, y + 30)
            val amtAr = "المبلغ"
            g.font = fontFor(amtAr, Font.BOLD, 16); textRight(g, amtAr, W - pad - 18, y + 30)
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 18)
            // Right-aligns the English header so it ends 6 px left of the Arabic label, whose
            // width is measured in the Arabic label's own font.
            textRight(g, "Amount ", W - pad - 18 - g.getFontMetrics(fontFor(amtAr, Font.BOLD, 16)).stringWidth(amtAr) - 6, y + 30)
            y += 44
            // Every odd row gets a light stripe behind it.
            renewals.forEachIndexed { i, r ->
                if (i % 2 == 1) { g.color = Color(0xF7, 0xF9, 0xFD); g.fillRect(pad, y, tblW, 42) }
                g.color = ink; g.font = Font(Font.SANS_SERIF, Font.PLAIN, 21)
                g.drawString(r.date, pad + 18, y + 29)
                g.drawString(if (r.from.isNotBlank()) "${r.from} → ${r.to}" else "", pad + 190, y + 29)
                g.drawString(if (r.months > 0) "${r.months}" else "", pad + 520, y + 29)
                // The method text is cut to 18 characters so it stays clear of the right-aligned
                // amount.
                g.drawString(r.method.take(18), pad + 650, y + 29)
                // The US locale fixes a dot as the decimal separator, and amounts always have
                // three decimals: 5.0 with currency OMR prints "5.000 OMR".
                val amt = String.format(java.util.Locale.US, "%.3f", r.amount) + " " + (info?.currency ?: "")
                textRight(g, amt, W - pad - 18, y + 29)
                y += 42
            }
        }

        // Footer: seal (left) + authorised signatory (right)
        val footerY = maxOf(y + 96, 1424)
        // footerY is never above 1424 and moves lower only when the content above runs long. The
        // seal spans x 148 to 312, so the certificate text at x=330 clears it.
        seal(g, 230, footerY)
        val lineX1 = 710; val lineX2 = 1080
        g.color = ink; g.stroke = BasicStroke(2f); g.drawLine(lineX1, footerY + 30, lineX2, footerY + 30)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 24); g.color = ink
        g.drawString("GPOS · Acme Holdings", lineX1, footerY + 66)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 19); g.color = muted
        g.drawString("Authorised issuer", lineX1, footerY + 94)
        g.font = fontFor("الجهة المصدرة", Font.PLAIN, 19); textRight(g, "الجهة المصدرة", lineX2, footerY + 94)

        // Uses the same date as the "Issued on" line below.
        val certNo = certificateNumber(storeUid, today)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 21); g.color = muted
        g.drawString("Certificate No: $certNo", 330, footerY - 8)
        g.drawString("Issued on: $today", 330, footerY + 24)
        g.font = fontFor("رقم الشهادة", Font.PLAIN, 19)
        g.drawString("رقم الشهادة · تاريخ الإصدار", 330, footerY + 54)

        // Disclaimer
        centeredFit(g, "This certificate confirms the shop's GPOS subscription and its use of the GPOS tax-invoice features. " +
                "It is not issued by a government or tax authority.", H - 112, Font.PLAIN, 16, muted)
        centeredFit(g, "تؤكد هذه الشهادة اشتراك المتجر في GPOS واستخدامه ميزات الفاتورة الضريبية. وهي غير صادرة عن جهة حكومية أو ضريبية.",
            H - 90, Font.PLAIN, 16, muted)

        // Disposing releases the graphics context; the image itself remains usable.
        g.dispose(); return img
    }

    /**
     * When valueAr is set, it is drawn as a muted second line under the value; only the Status row
     * sets it.
     */
    private class Row(val en: String, val ar: String, val value: String, val valueAr: String = "")

    /**
     * Draws the English label and then the Arabic label 8 px after it on the same baseline. The
     * caller sets the colour.
     */
    private fun head(g: Graphics2D, en: String, ar: String, x: Int, y: Int) {
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 18); g.drawString(en, x, y)
        val w = g.fontMetrics.stringWidth(en)
        g.font = fontFor(ar, Font.BOLD, 16); g.drawString(ar, x + w + 8, y)
    }

    /** A bordered bilingual card with an EN title (left) and AR title (right). */
    private fun card(g: Graphics2D, x: Int, y: Int, w: Int, h: Int, titleEn: String, titleAr: String, rows: List<Row>) {
        g.color = Color(0xF8, 0xFA, 0xFF); g.fillRoundRect(x, y, w, h, 24, 24)
        g.color = Color(0xCB, 0xD5, 0xEB); g.stroke = BasicStroke(2f); g.drawRoundRect(x, y, w, h, 24, 24)
        // header band
        g.color = blue; g.fillRoundRect(x, y, w, 58, 24, 24); g.fillRect(x, y + 30, w, 28)
        // The rounded header fill rounds all four corners, and the plain rectangle over its lower
        // half squares the bottom, so only the top corners stay round.
        g.color = Color.WHITE; g.font = Font(Font.SANS_SERIF, Font.BOLD, 21)
        g.drawString(titleEn, x + 26, y + 38)
        g.font = fontFor(titleAr, Font.BOLD, 21); textRight(g, titleAr, x + w - 26, y + 38)
        // rows: English line + Arabic line
        var ry = y + 100
        // Rows start 100 px below the card top and step 54 px. Values start 196 px in and get
        // w-210 px: fit shrinks the font first, and clip adds an ellipsis if even the smallest
        // size is too wide.
        for (r in rows) {
            g.color = muted; g.font = Font(Font.SANS_SERIF, Font.PLAIN, 19); g.drawString(r.en, x + 26, ry)
            g.font = fontFor(r.ar, Font.PLAIN, 18); g.drawString(r.ar, x + 26, ry + 22)
            val v = r.value.ifBlank { "—" }
            g.color = ink; g.font = fit(g, v, Font.BOLD, 22, w - 210)
            g.drawString(clip(g, v, w - 210), x + 196, ry)
            if (r.valueAr.isNotBlank()) { g.color = muted; g.font = fontFor(r.valueAr, Font.PLAIN, 17); g.drawString(r.valueAr, x + 196, ry + 22) }
            ry += 54
        }
    }

    /**
     * Two gold rings 12 px apart, radius 82, centred on (cx, cy), with the centred text and tick
     * drawn inside the inner ring.
     */
    private fun seal(g: Graphics2D, cx: Int, cy: Int) {
        val r = 82
        g.color = gold; g.stroke = BasicStroke(5f); g.draw(Ellipse2D.Double((cx - r).toDouble(), (cy - r).toDouble(), 2.0 * r, 2.0 * r))
        g.stroke = BasicStroke(2f); g.draw(Ellipse2D.Double((cx - r + 12).toDouble(), (cy - r + 12).toDouble(), 2.0 * (r - 12), 2.0 * (r - 12)))
        g.color = gold; g.font = Font(Font.SANS_SERIF, Font.BOLD, 34)
        val t = "GPOS"; g.drawString(t, cx - g.fontMetrics.stringWidth(t) / 2, cy - 4)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 17)
        val t2 = "VERIFIED"; g.drawString(t2, cx - g.fontMetrics.stringWidth(t2) / 2, cy + 22)
        // tick
        val p = Path2D.Double(); p.moveTo(cx - 20.0, cy + 44.0); p.lineTo(cx - 6.0, cy + 58.0); p.lineTo(cx + 22.0, cy + 32.0)
        g.stroke = BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); g.draw(p)
    }

    /**
     * Returns the first font whose family actually resolved to the requested name and that can
     * display every character of text. The family check rejects the substitute Java returns for
     * fonts it cannot find. If no candidate qualifies, the plain sans-serif font is returned
     * anyway.
     */
    private fun fontFor(text: String, style: Int, size: Int): Font {
        val dlg = Font(Font.SANS_SERIF, style, size)
        if (dlg.canDisplayUpTo(text) == -1) return dlg
        for (n in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(n, style, size)
            if (f.family == n && f.canDisplayUpTo(text) == -1) return f
        }
        return dlg
    }

    /**
     * The size drops by 2 while the text is too wide and stops once it is 14 or below: an even
     * start such as 66 ends at 14 at most, an odd start such as 25 at 13.
     */
    private fun fit(g: Graphics2D, text: String, style: Int, size: Int, maxWidth: Int): Font {
        var s = size; var f = fontFor(text, style, s)
        while (s > 14 && g.getFontMetrics(f).stringWidth(text) > maxWidth) { s -= 2; f = fontFor(text, style, s) }
        return f
    }

    /**
     * Measures with the current font, so g.font must be set first. It drops one character at a
     * time until the text plus "…" fits, and returns just "…" when nothing fits.
     */
    private fun clip(g: Graphics2D, s: String, maxWidth: Int): String {
        val fm = g.fontMetrics; if (fm.stringWidth(s) <= maxWidth) return s
        var t = s; while (t.isNotEmpty() && fm.stringWidth("$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }

    private fun centered(g: Graphics2D, text: String, y: Int, style: Int, size: Int, color: Color) {
        g.font = fontFor(text, style, size); centeredText(g, text, y, color)
    }

    private fun centeredFit(g: Graphics2D, text: String, y: Int, style: Int, size: Int, color: Color) {
        g.font = fit(g, text, style, size, W - 300); centeredText(g, text, y, color)
    }

    /**
     * Centres on the full page width W, not on any card or column.
     */
    private fun centeredText(g: Graphics2D, text: String, y: Int, color: Color) {
        g.color = color
        g.drawString(text, (W - g.fontMetrics.stringWidth(text)) / 2, y)
    }

    /**
     * Puts the string's right edge at rightX, measured in the current font, so g.font must be set
     * before the call.
     */
    private fun textRight(g: Graphics2D, s: String, rightX: Int, y: Int) {
        g.drawString(s, rightX - g.fontMetrics.stringWidth(s), y)
    }
}
