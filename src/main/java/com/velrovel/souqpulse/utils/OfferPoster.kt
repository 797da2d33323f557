/*
 * Draws a promotional poster for one offer into a 1080-pixel-wide RGB image, then either writes it
 * as a PNG file or sends it to a printer. render does all the drawing: it picks a colour Look from
 * the template and a height from the size, then paints the background, header, item cards and
 * footer in that order, so later shapes cover earlier ones. save and printA4 each call render once
 * and catch every exception, returning null or a (false, message) pair instead of throwing. fit
 * and wrap measure with whatever font is set on the Graphics2D, so the caller must set the font
 * before calling them. The object keeps no mutable state between calls.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.print.Printable
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.MediaSizeName
import javax.print.attribute.standard.OrientationRequested
import java.awt.print.PrinterJob

/**
 * Renders a ready-to-share marketing poster (offer + items + until date + branch +
 * phone + shop logo). "Print A4" sends the image to a printer dialog, "Save PNG"
 * writes a file for WhatsApp / sharing. Rendered straight to an RGB image.
 */
object OfferPoster {

    /**
     * Canvas width shared by both sizes; with the 60-pixel margins on each side, content spans 960
     * pixels.
     */
    const val W = 1080

    /** Pixel height for a given canvas size. */
    fun height(size: String): Int = when (size) {
        "STORY" -> 1920   // 9:16
        else -> 1350      // 4:5 portrait
    }

    /** Save the rendered poster as a PNG under ~/Documents/GPOS Offers. Null on failure. */
    fun save(offer: Offer, s: PosSettings, photos: Map<Long, String> = emptyMap()): File? = try {
        // The folder is Documents under the user's home when that exists as a directory, else the
        // home folder itself.
        val home = System.getProperty("user.home")
        val dir = File(File(home, "Documents").let { if (it.isDirectory) it else File(home) }, "GPOS Offers")
        // The mkdirs result is not checked; if the write below then fails, the catch turns it into
        // null.
        dir.mkdirs()
        // Every character in the class becomes a space before trimming, so "Eid / Sale" becomes
        // "Eid   Sale"; a title that is blank after this gives "Offer".
        val safe = offer.title.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), " ").trim().take(40).ifBlank { "Offer" }
        // The name is built from the cleaned title, the raw endDate and the lower-cased size, so
        // posters with the same three values map to the same file and ImageIO discards the earlier
        // contents.
        val file = File(dir, "%s %s %s.png".format(java.util.Locale.US, safe, offer.endDate, offer.size.lowercase()))
        ImageIO.write(render(offer, s, photos), "png", file)
        file
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** Canvas colours for one of the template looks. */
    private class Look(
        val bg1: Color, val bg2: Color, val title: Color, val text: Color,
        val card: Color, val cardLine: Color?, val cardText: Color, val photoBg: Color,
        val price: Color, val badgeBg: Color, val badgeText: Color, val logoBg: Color,
        val foot: Color?, val footText: Color,
        /** Gradient band behind the shop name + title, or null when the header sits
         *  straight on the background gradient. */
        val headBand: Pair<Color, Color>? = null
    )

    /**
     * Any template other than "CLEAN" or "EID" gets the red look; a null cardLine means cards have
     * no border and a null foot means no footer band.
     */
    private fun look(template: String): Look = when (template) {
        // Clean: white/light-blue background, dark text, blue header band, white cards with
        // a light border, blue prices and green badges.
        "CLEAN" -> Look(
            bg1 = Color(0xFF, 0xFF, 0xFF), bg2 = Color(0xF4, 0xF7, 0xFF), title = Color(0xFF, 0xFF, 0xFF),
            text = Color(0x0F, 0x17, 0x2A), card = Color(0xF1, 0xF5, 0xFF), cardLine = Color(0xDB, 0xE4, 0xFF),
            cardText = Color(0x0F, 0x17, 0x2A), photoBg = Color(0xFF, 0xFF, 0xFF),
            price = Color(0x25, 0x63, 0xEB), badgeBg = Color(0x16, 0xA3, 0x4A),
            badgeText = Color(0xFF, 0xFF, 0xFF), logoBg = Color(0xFF, 0xFF, 0xFF),
            foot = null, footText = Color(0x33, 0x41, 0x55),
            headBand = Color(0x25, 0x63, 0xEB) to Color(0x4F, 0x46, 0xE5))
        // Ramadan & Eid: deep green sky, gold title/prices, translucent cards.
        "EID" -> Look(
            bg1 = Color(0x1F, 0x5F, 0x4A), bg2 = Color(0x0B, 0x2E, 0x24), title = Color(0xE9, 0xC4, 0x6A),
            text = Color(0xF6, 0xE7, 0xB4), card = Color(0xFF, 0xFF, 0xFF, 0x16),
            cardLine = Color(0xE9, 0xC4, 0x6A, 0x78), cardText = Color(0xF6, 0xE7, 0xB4),
            photoBg = Color(0xFF, 0xFF, 0xFF, 0x1E), price = Color(0xE9, 0xC4, 0x6A),
            badgeBg = Color(0xE9, 0xC4, 0x6A), badgeText = Color(0x0B, 0x2E, 0x24),
            logoBg = Color(0xE9, 0xC4, 0x6A), foot = null, footText = Color(0xF6, 0xE7, 0xB4))
        else -> // Default (also "SALE"): red sky, yellow title, white cards, red prices and
            // yellow badges, on a dark-red footer.
            Look(
                bg1 = Color(0xE1, 0x1D, 0x2E), bg2 = Color(0xC8, 0x16, 0x26), title = Color(0xFF, 0xD6, 0x0A),
                text = Color(0xFF, 0xFF, 0xFF), card = Color(0xFF, 0xFF, 0xFF), cardLine = null,
                cardText = Color(0x11, 0x18, 0x27), photoBg = Color(0xFF, 0xF1, 0xD6),
                price = Color(0xE1, 0x1D, 0x2E), badgeBg = Color(0xFF, 0xD6, 0x0A),
                badgeText = Color(0x11, 0x18, 0x27), logoBg = Color(0xFF, 0xD6, 0x0A),
                foot = Color(0xB3, 0x12, 0x1F), footText = Color(0xFF, 0xFF, 0xFF))
    }

    fun render(offer: Offer, s: PosSettings, photos: Map<Long, String> = emptyMap()): BufferedImage {
        val H = height(offer.size)
        val story = offer.size == "STORY"
        val lk = look(offer.template)
        // TYPE_INT_RGB has no alpha channel, so the translucent card and photo colours of the EID
        // look are blended onto whatever was painted beneath them.
        val img = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        // The hints must be set before drawing, since they apply only to later operations.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

        val family = InvoicePdf.fontFamilyFor(s.language)
        // Arial Black for the title when it is installed, else null (bold language font).
        val display: Font? = Font("Arial Black", Font.PLAIN, 10)
            .takeIf { it.family.equals("Arial Black", ignoreCase = true) }
        // Left and right margin used by the header, the grid and the footer.
        val pad = 60

        // Background gradient.
        g.paint = GradientPaint(0f, 0f, lk.bg1, W.toFloat(), H.toFloat(), lk.bg2)
        // The gradient runs diagonally from bg1 at the top-left corner to bg2 at the bottom-right.
        g.fillRect(0, 0, W, H)
        // Only the literal "SALE" template gets rays; other unknown templates share its colours
        // but have none.
        if (offer.template == "SALE") {
            // Soft sun-rays fanning out from the top.
            g.color = Color(0xFF, 0xFF, 0xFF, 18)
            // Twelve 12-degree wedges start every 30 degrees round a point at (540, H/6); the arc
            // box is wider than the canvas, so only the parts inside the canvas show.
            for (i in 0 until 12) g.fillArc(-W / 2, -H / 3, W * 2, H, i * 30, 12)
        }
        if (offer.template == "EID") {
            // Two faint gold rings in the top-right corner.
            g.color = Color(0xE9, 0xC4, 0x6A, 60)
            g.stroke = BasicStroke(3f)
            // Both rings are centred at (1000, 60), with radii 180 and 130, so they are concentric
            // and partly above the top edge.
            g.draw(Ellipse2D.Float(W - 260f, -120f, 360f, 360f))
            g.draw(Ellipse2D.Float(W - 210f, -70f, 260f, 260f))
        }

        // ---- Header : shop logo + name + branch, then the offer title ----
        // Looks with a header band paint it behind the whole header.
        val headH = if (story) 470 else 380
        // This paint stays in force only until the next g.color assignment replaces it.
        lk.headBand?.let { (c1, c2) ->
            g.paint = GradientPaint(0f, 0f, c1, W.toFloat(), headH.toFloat(), c2)
            g.fillRect(0, 0, W, headH)
        }
        // On the header band the shop name + branch read white, else in the look's text colour.
        val headText = if (lk.headBand != null) Color(0xFF, 0xFF, 0xFF) else lk.text
        // Running baseline for the header: the logo circle occupies 60..144, and the title
        // baseline later lands at 250, or 280 for a story.
        var y = 60
        val logo = StoreLogo.load(s.storeLogoPath)
        // A blank English shop name falls back to the fixed default name.
        val shopName = s.storeNameEn.ifBlank { "GPOS" }
        // Round badge holding the logo, or the shop's initial when there is no logo.
        g.color = lk.logoBg
        g.fill(Ellipse2D.Float(pad.toFloat(), y.toFloat(), 84f, 84f))
        if (logo != null) {
            // The logo is scaled to fit a 64-pixel square inside the 84-pixel circle; a 200×100
            // logo gives sc 0.32, size 64×32, drawn at (70, 86).
            val sc = minOf(64.0 / logo.width, 64.0 / logo.height)
            val lw = (logo.width * sc).toInt(); val lh = (logo.height * sc).toInt()
            g.drawImage(logo, pad + (84 - lw) / 2, y + (84 - lh) / 2, lw, lh, null)
        } else {
            g.color = lk.price
            g.font = renderFont(family, Font.BOLD, 44)
            val initial = shopName.take(1).uppercase()
            // The initial is centred horizontally, and its baseline 58 pixels below the circle top
            // places it roughly at the circle's middle.
            g.drawString(initial, pad + (84 - g.fontMetrics.stringWidth(initial)) / 2, y + 58)
        }
        g.color = headText
        g.font = renderFont(family, Font.BOLD, 38, shopName)
        // Text starts at x 168 and is cut to 820 pixels, so it ends by x 988, inside the right
        // margin.
        g.drawString(fit(g, shopName, 820), pad + 108, y + 40)
        g.font = renderFont(family, Font.PLAIN, 28, s.branchLocation)
        // Same colour as the shop name at alpha 200, so the branch line reads slightly fainter.
        g.color = Color(headText.red, headText.green, headText.blue, 200)
        g.drawString(fit(g, s.branchLocation, 820), pad + 108, y + 78)
        y += if (story) 220 else 190

        // Offer title — display font when available, else bold in the language font; shrunk
        // until it fits the width.
        val title = offer.title.ifBlank { "Special offer" }.uppercase()
        // Titles on a header band are always white; the look's title colour is used only without a
        // band.
        g.color = if (lk.headBand != null) Color(0xFF, 0xFF, 0xFF) else lk.title
        var titleSize = if (story) 110 else 96
        var titleFont = display?.deriveFont(titleSize.toFloat()) ?: renderFont(family, Font.BOLD, titleSize, title)
        g.font = titleFont
        // Each pass lowers the size by 4 until the title fits the 960-pixel content width; the
        // size never drops below 48, so a very long title is drawn at 48 whatever its width.
        while (g.fontMetrics.stringWidth(title) > W - pad * 2 && titleSize > 48) {
            titleSize -= 4
            titleFont = display?.deriveFont(titleSize.toFloat()) ?: renderFont(family, Font.BOLD, titleSize, title)
            g.font = titleFont
        }
        val titleX = pad
        g.drawString(title, titleX, y)
        // Bilingual subtitle: the Arabic name of the promo (right-aligned under the title).
        val ar = offer.titleAr.ifBlank { "عروض خاصة" }
        // The subtitle always uses SansSerif, whatever the language font.
        g.font = Font("SansSerif", Font.BOLD, if (story) 54 else 46)
        // Keeps the title colour just set above, at alpha 230.
        g.color = Color(g.color.red, g.color.green, g.color.blue, 230)
        // Right-aligned so the subtitle ends at the right margin (x 1020).
        g.drawString(ar, W - pad - g.fontMetrics.stringWidth(ar), y + if (story) 82 else 70)

        // ---- Items grid ----
        val items = offer.items.take(if (story) 8 else 6)
        val footH = if (story) 190 else 150
        // Square: the grid spans 410..1170, which is 760 pixels; story: 510..1700, which is 1190
        // pixels.
        val top = headH + if (story) 40 else 30
        val bottom = H - footH - 30
        // Zero or one item gives 1 column, story always 2, two items 2, three or four items 2,
        // five or six items 3.
        val cols = when {
            items.size <= 1 -> 1
            story -> 2
            items.size <= 2 -> items.size
            items.size <= 4 -> 2
            else -> 3
        }
        // Ceiling division; an empty list still counts as one row, so the layout arithmetic stays
        // valid and the loop just draws nothing.
        val rows = ((items.size + cols - 1) / cols).coerceAtLeast(1)
        val gap = 26
        // A single item gets a wide, centred card; multiple items tile in the grid.
        val single = items.size == 1
        // Three columns give (960 − 52) / 3 = 302 pixels; two give (960 − 26) / 2 = 467.
        val cw = if (single) 640 else (W - pad * 2 - gap * (cols - 1)) / cols
        // Square, two rows: (760 − 26) / 2 = 367; one row of two items would be 760, capped at
        // 440.
        val ch = if (single) minOf(bottom - top, 760)
                 else ((bottom - top - gap * (rows - 1)) / rows).coerceAtMost(if (story) 330 else 440)
        // Centres the block vertically; two square items give gridTop 410 + (760 − 440) / 2 = 570.
        val gridTop = top + (bottom - top - (rows * ch + gap * (rows - 1))) / 2
        // A single 640-pixel card sits at x 220.
        val gridLeft = if (single) (W - cw) / 2 else pad

        // Cards fill row by row: index 4 with three columns goes to column 1, row 1.
        items.forEachIndexed { idx, it ->
            val cx = gridLeft + (idx % cols) * (cw + gap)
            val cy = gridTop + (idx / cols) * (ch + gap)
            // Card.
            val card = RoundRectangle2D.Float(cx.toFloat(), cy.toFloat(), cw.toFloat(), ch.toFloat(), 36f, 36f)
            g.color = lk.card
            g.fill(card)
            // The 3-pixel stroke set here stays on the Graphics2D for later line drawing until
            // another stroke replaces it.
            lk.cardLine?.let { g.color = it; g.stroke = BasicStroke(3f); g.draw(card) }

            // --- Layout: carve the text blocks out of the card from the bottom up, and
            //     let the photo fill exactly the space left. ---
            val priceFont = if (cols == 3) 52 else if (single) 72 else 60
            val oldFont = if (cols == 3) 28 else if (single) 36 else 32
            val nameFont = if (cols == 3) 30 else if (single) 40 else 36
            val lineH = nameFont + 6
            // For a 367-pixel, three-column card the offsets from cy are: price 343, old price
            // 283, name block 173..245, photo 18..163, so photoH is 145.
            val priceBase = cy + ch - 24                 // price baseline (bottom anchor)
            val oldBase = priceBase - priceFont - 8      // crossed-out old price
            val nameBottom = oldBase - oldFont - 10      // name block bottom
            val nameTop = nameBottom - 2 * lineH         // up to 2 lines of name
            val photoTop = cy + 18
            val photoBottom = nameTop - 10
            // A story card of 278 pixels in two columns yields a raw photo height of 32, which is
            // raised to 40.
            val photoH = (photoBottom - photoTop).coerceAtLeast(40)
            val px = cx + 18; val py = photoTop; val pw = cw - 36
            g.color = lk.photoBg
            g.fill(RoundRectangle2D.Float(px.toFloat(), py.toFloat(), pw.toFloat(), photoH.toFloat(), 24f, 24f))
            // Photos are looked up by productId; a missing path or any exception while loading
            // leaves null, which selects the letter placeholder.
            val photoImg = photos[it.productId]?.let { f -> runCatching { ProductImages.load(f) }.getOrNull() }
            if (photoImg != null) {
                // Scales the photo to fit inside an 8-pixel inset, keeping its aspect ratio; small
                // images are enlarged as well.
                val sc = minOf((pw - 16.0) / photoImg.width, (photoH - 16.0) / photoImg.height)
                val iw = (photoImg.width * sc).toInt(); val ih = (photoImg.height * sc).toInt()
                // Clip to the rounded photo box.
                val oldClip = g.clip
                g.clip = RoundRectangle2D.Float(px.toFloat(), py.toFloat(), pw.toFloat(), photoH.toFloat(), 24f, 24f)
                g.drawImage(photoImg, px + (pw - iw) / 2, py + (photoH - ih) / 2, iw, ih, null)
                // Restoring the clip keeps the name, prices and later cards from being cut to the
                // photo box.
                g.clip = oldClip
            } else {
                g.color = lk.price
                // Placeholder letter at half the photo height; its baseline sits a third of the
                // ascent below the box centre, so the glyph appears centred.
                g.font = renderFont(family, Font.BOLD, (photoH * 0.5).toInt())
                val initial = it.name.trim().take(1).uppercase()
                g.drawString(initial, px + (pw - g.fontMetrics.stringWidth(initial)) / 2,
                    py + photoH / 2 + g.fontMetrics.ascent / 3)
            }

            // Item name — 2 lines max, centred in its own block above the prices.
            g.color = lk.cardText
            g.font = renderFont(family, Font.BOLD, nameFont, it.name)
            // The name is wrapped to the card width minus 18 pixels on each side.
            val nameLines = wrap(g, it.name, cw - 36, 2)
            // Centre one line in the name block, otherwise pin the 2 lines to its top.
            var ty = nameTop + nameFont + (if (nameLines.size == 1) lineH / 2 else 0)
            nameLines.forEach { ln ->
                g.drawString(ln, cx + (cw - g.fontMetrics.stringWidth(ln)) / 2, ty); ty += lineH
            }

            // Prices: current price big in the look's price colour with the currency symbol,
            // laid out as one centred group.
            val cur = s.currencySymbol
            // Locale.US fixes a dot separator and three decimals, so 1.5 prints as "1.500".
            val old = "%.3f".format(java.util.Locale.US, it.oldPrice)
            val now = "%.3f".format(java.util.Locale.US, it.offerPrice)
            g.font = renderFont(family, Font.BOLD, priceFont)
            g.color = lk.price
            // Price and currency widths are measured separately so the pair can be centred as one
            // group.
            val nowW = g.fontMetrics.stringWidth(now)
            val curFont = renderFont(family, Font.BOLD, if (cols == 3) 24 else 28)
            g.font = curFont
            // Measured with the currency font and with the same helper that draws the symbol
            // below, so the centring matches what is drawn.
            val curW = OmrGlyph.width(g, " $cur")
            g.font = renderFont(family, Font.BOLD, priceFont)
            // The new price sits at a bottom-anchored baseline; the struck old price and the
            // discount badge appear only when the old price is higher.
            val nx = cx + (cw - nowW - curW) / 2
            // nx is the left edge of the centred group; the currency starts right after the price
            // text.
            g.drawString(now, nx, priceBase)
            g.font = curFont
            OmrGlyph.draw(g, " $cur", nx + nowW, priceBase)
            // When the old price is not higher, only the new price shows: no struck price and no
            // badge.
            if (it.oldPrice > it.offerPrice) {
                g.font = renderFont(family, Font.BOLD, oldFont)
                g.color = Color(lk.cardText.red, lk.cardText.green, lk.cardText.blue, 150)
                val ow = g.fontMetrics.stringWidth(old)
                val oy = oldBase
                g.drawString(old, cx + (cw - ow) / 2, oy)
                g.stroke = BasicStroke(4f)
                // The strike line sits about a third of the font size above the baseline and
                // overhangs the text by 4 pixels on each side.
                g.drawLine(cx + (cw - ow) / 2 - 4, oy - oldFont / 3, cx + (cw + ow) / 2 + 4, oy - oldFont / 3)

                // Discount badge — pinned to the card's top-right corner.
                val pct = Math.round((1 - it.offerPrice / it.oldPrice) * 100).toInt()
                // Old 2.000 and new 1.500 give 25; a discount that rounds to 0 keeps the struck
                // price but shows no badge.
                if (pct > 0) {
                    val txt = "−$pct%"
                    g.font = renderFont(family, Font.BOLD, 32)
                    // Badge width is the text plus 16 pixels of padding on each side; the 56-pixel
                    // height and arc make a fully rounded pill 6 pixels in from the corner.
                    val bw = g.fontMetrics.stringWidth(txt) + 32
                    g.color = lk.badgeBg
                    g.fill(RoundRectangle2D.Float((cx + cw - bw - 6).toFloat(), (cy + 6).toFloat(), bw.toFloat(), 56f, 56f, 56f))
                    g.color = lk.badgeText
                    g.drawString(txt, cx + cw - bw - 6 + 16, cy + 46)
                }
            }
        }

        // ---- Footer: until date + phone + order QR ----
        lk.foot?.let { g.color = it; g.fillRect(0, H - footH, W, footH) }
        // Without a footer band, a faint 3-pixel rule at alpha 60 marks the footer's top edge
        // between the margins.
        if (lk.foot == null) { g.color = Color(lk.text.red, lk.text.green, lk.text.blue, 60); g.fillRect(pad, H - footH, W - pad * 2, 3) }
        g.color = lk.footText
        // The end date is read as ISO yyyy-MM-dd and shown as an English day, date and month; if
        // parsing fails, the raw string is printed.
        val until = runCatching {
            LocalDate.parse(offer.endDate).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH))
        }.getOrDefault(offer.endDate)
        g.font = renderFont(family, Font.BOLD, if (story) 44 else 38)
        // The label text depends on s.language; the formatted date follows after one space.
        g.drawString(tr(s.language, "Offer until", "العرض حتى", "অফার চলবে") + " " + until,
            pad, H - footH + if (story) 80 else 64)
        g.font = renderFont(family, Font.PLAIN, if (story) 38 else 32)
        val phone = s.storePhoneNumber.trim()
        // The phone line is drawn only when a non-blank number is set.
        if (phone.isNotBlank()) g.drawString("☎ $phone  ·  WhatsApp", pad, H - footH + if (story) 140 else 112)

        // Online-ordering QR — drawn only when an order link is available.
        val orderUrl = runCatching {
            // Any exception while building the link leaves an empty string, which skips the QR
            // block.
            ShopOrderLink.url(s.cPanelServerUrl, AuthManager.storeUid())
        }.getOrDefault("")
        if (orderUrl.isNotBlank()) {
            // The square leaves 17 pixels above and below inside the footer: 116 pixels for
            // square, 156 for story; the QR image is 16 pixels smaller, giving an 8-pixel white
            // border.
            val box = footH - 34
            val qx = W - pad - box
            val qy = H - footH + 17
            g.color = Color(0xFF, 0xFF, 0xFF)
            g.fill(RoundRectangle2D.Float(qx.toFloat(), qy.toFloat(), box.toFloat(), box.toFloat(), 18f, 18f))
            g.drawImage(ShopOrderLink.qr(orderUrl, box - 16), qx + 8, qy + 8, null)
            g.color = lk.footText
            g.font = Font("SansSerif", Font.BOLD, if (story) 34 else 30)
            val scan = tr(s.language, "Scan to order", "امسح للطلب", "স্ক্যান করে অর্ডার করুন")
            // The label is right-aligned 18 pixels left of the QR box, with its baseline near the
            // box's vertical middle.
            g.drawString(scan, qx - 18 - g.fontMetrics.stringWidth(scan), qy + box / 2 + 10)
        }

        // Frees the graphics context; the image itself stays usable.
        g.dispose()
        return img
    }

    /** Truncate `text` so it fits `max` px at the current font. */
    private fun fit(g: Graphics2D, text: String, max: Int): String {
        var t = text
        // Drops one trailing character at a time until the text fits or one character remains.
        while (t.length > 1 && g.fontMetrics.stringWidth(t) > max) t = t.dropLast(1)
        // When shortened, one more character is removed to make room for the ellipsis: if
        // "Supermar" is the longest prefix that fits, the result is "Superma…".
        return if (t.length < text.length) t.dropLast(1) + "…" else t
    }

    /** Wrap `text` into at most `lines` lines of ≤ `max` px, ellipsising the last. */
    private fun wrap(g: Graphics2D, text: String, max: Int, lines: Int): List<String> {
        val out = ArrayList<String>()
        var cur = ""
        // Splitting on runs of whitespace; tokens wider than max are broken into character chunks
        // that each fit, except a chunk of a single character.
        val words = text.trim().split(Regex("\\s+")).flatMap { w ->
            if (g.fontMetrics.stringWidth(w) <= max) listOf(w)
            else {                                              // a single over-long token → char-split
                val parts = ArrayList<String>(); var part = ""
                w.forEach { ch ->
                    if (g.fontMetrics.stringWidth(part + ch) > max && part.isNotEmpty()) { parts.add(part); part = "" }
                    part += ch
                }
                if (part.isNotEmpty()) parts.add(part)
                // Blank text yields one empty word, which never reaches out, so wrap returns an
                // empty list.
                parts
            }
        }
        // Greedy fill: each word joins the current line while the joined width still fits.
        for (w in words) {
            val next = if (cur.isEmpty()) w else "$cur $w"
            if (g.fontMetrics.stringWidth(next) <= max) cur = next
            else {
                if (cur.isNotEmpty()) out.add(cur)
                cur = w
                // Once out holds `lines` entries, the pending word in cur and all later words are
                // dropped.
                if (out.size == lines) break      // out of room — cur is dropped into the ellipsis
            }
        }
        if (out.size < lines && cur.isNotEmpty()) out.add(cur)
        val res = out.take(lines).toMutableList()
        // The last line is re-fitted so it stays within max pixels.
        if (res.isNotEmpty()) res[res.size - 1] = fit(g, res.last(), max)
        // With two lines of two words, "Fresh Orange Juice Family Pack" keeps "Fresh Orange" and
        // "Juice Family"; the joined length is 25, below 30, so the last line becomes fit("Juice
        // Family…").
        if (out.size > lines || (out.size == lines && text.trim().length > res.joinToString(" ").length))
            res[res.size - 1] = fit(g, res.last() + "…", max)
        return res
    }

    /** Print the rendered poster on A4 (portrait) via the standard PrinterJob dialog.
     *  Returns Pair(ok, printerNameOrError). */
    fun printA4(offer: Offer, s: PosSettings, photos: Map<Long, String> = emptyMap()): Pair<Boolean, String> { return try {
        // Rendering happens before the dialog, so a render error is reported even if the user
        // would have cancelled.
        val img = render(offer, s, photos)
        val job = PrinterJob.getPrinterJob()
        job.jobName = "GPOS Offer"
        // The same A4 portrait attributes seed the dialog, the page format and the print call.
        val attrs = HashPrintRequestAttributeSet().apply {
            add(MediaSizeName.ISO_A4)
            add(OrientationRequested.PORTRAIT)
        }
        // Cancelling the dialog returns without printing anything.
        if (!job.printDialog(attrs)) return Pair(false, "cancelled")
        job.setPrintable(Printable { graphics, pf, index ->
            if (index > 0) return@Printable Printable.NO_SUCH_PAGE
            val g2 = graphics as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            // Fit the whole poster inside the printable area, preserving aspect ratio.
            val sc = minOf(pf.imageableWidth / img.width, pf.imageableHeight / img.height)
            // The scale uses the smaller of the width and height ratios; with a 468×648-point
            // printable area a 1080×1350 poster scales by 0.433 to 468×585, centred horizontally
            // and aligned to the top.
            g2.translate(pf.imageableX + (pf.imageableWidth - img.width * sc) / 2, pf.imageableY)
            g2.scale(sc, sc)
            g2.drawImage(img, 0, 0, null)
            Printable.PAGE_EXISTS
        }, job.getPageFormat(attrs))
        job.print(attrs)
        // Reports the chosen service's name, or the generic word "printer" when none is set.
        Pair(true, job.printService?.name ?: "printer")
    } catch (e: Exception) {
        e.printStackTrace()
        // The message falls back to the exception's string form when it has no localized message.
        Pair(false, e.localizedMessage ?: e.toString())
    } }

    // Text containing Arabic characters uses SansSerif; everything else the language's font family.
    private fun renderFont(family: String, style: Int, size: Int, text: String = ""): Font =
        if (text.any { it.code in 0x0600..0x06FF }) Font("SansSerif", style, size)
        else Font(family, style, size)
}
