/*
 * Measures and draws text in which each standalone OMR word is replaced by a currency image read
 * from a classpath resource. The image is loaded once, on first use. If it is missing or
 * unreadable, width and draw fall back to plain font metrics and drawString. Both methods use the
 * same split and the same sign height, taken from the current font ascent, so the width returned
 * matches how far draw advances.
 */
package com.velrovel.souqpulse.utils

import java.awt.AlphaComposite
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

object OmrGlyph {
    /**
     * Matches OMR only when no ASCII letter touches it, so "OMRX" stays text while "12OMR" still
     * matches.
     */
    private val word = Regex("(?<![A-Za-z])OMR(?![A-Za-z])")

    /**
     * Null when the resource is absent or ImageIO fails, because runCatching turns any read error
     * into null.
     */
    private val sign: BufferedImage? by lazy {
        runCatching {
            OmrGlyph.javaClass.classLoader.getResourceAsStream("omr_symbol.png")
                .use { if (it == null) null else ImageIO.read(it) }
        }.getOrNull()
    }

    // Splits the text around each "OMR" word; "\u0000" marks where the currency sign goes.
    private fun parts(s: String): List<String> {
        val out = mutableListOf<String>()
        var from = 0
        // For "5 OMR" this yields "5 ", the marker and a trailing empty part.
        for (m in word.findAll(s)) { out += s.substring(from, m.range.first); out += "\u0000"; from = m.range.last + 1 }
        out += s.substring(from)
        return out
    }

    /**
     * About three quarters of the ascent and never below 6 px; an ascent of 20 gives 14.
     */
    private fun signH(g: Graphics2D): Int = (g.fontMetrics.ascent * 0.74).toInt().coerceAtLeast(6)
    /**
     * Keeps the image's aspect ratio, so a 100x50 image at height 14 is 28 wide; the width is 0
     * when there is no image.
     */
    private fun signW(h: Int): Int = sign?.let { (h.toDouble() * it.width / it.height).toInt() } ?: 0

    fun width(g: Graphics2D, s: String): Int {
        if (sign == null || !s.contains("OMR")) return g.fontMetrics.stringWidth(s)
        val h = signH(g)
        return parts(s).sumOf { if (it == "\u0000") signW(h) else g.fontMetrics.stringWidth(it) }
    }

    fun draw(g: Graphics2D, s: String, x: Int, y: Int) {
        val img = sign
        if (img == null || !s.contains("OMR")) { g.drawString(s, x, y); return }
        val h = signH(g)
        val w = signW(h)
        var cx = x
        for (p in parts(s)) {
            if (p == "\u0000") {
                // Tinting draws the scaled image, then fills it with SrcIn, which keeps the
                // image's alpha but takes the colour of the current text.
                val tinted = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                val tg = tinted.createGraphics()
                tg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                tg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                tg.drawImage(img, 0, 0, w, h, null)
                tg.composite = AlphaComposite.SrcIn
                tg.color = g.color
                tg.fillRect(0, 0, w, h)
                tg.dispose()
                // The bottom edge sits on the baseline y that drawString uses.
                g.drawImage(tinted, cx, y - h, null)
                cx += w
            } else if (p.isNotEmpty()) {
                g.drawString(p, cx, y)
                cx += g.fontMetrics.stringWidth(p)
            }
        }
    }
}
