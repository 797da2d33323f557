/*
 * Reads a supplier's bill through the panel: the photo or PDF is turned into one picture, sent to
 * the panel's bill reader, and the lines it found come back for the purchase screen to check.
 */
package com.velrovel.souqpulse.utils

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.json.JSONObject

object BillReader {

    /** A refusal whose message is already meant for the user. */
    class Failed(message: String) : Exception(message)

    data class Line(val barcode: String, val name: String, val nameAr: String, val quantity: Int,
                    val unitCost: Double, val sellPrice: Double)

    data class Bill(val supplier: String, val invoiceNo: String, val date: String, val total: Double,
                    val lines: List<Line>)

    /** Longest side of the picture sent. */
    private const val MAX_SIDE = 2000

    /** The picture as JPEG bytes and their MIME type. */
    fun image(img: BufferedImage): Pair<ByteArray, String> {
        val rgb = PhotoFiles.fit(img, MAX_SIDE).let { src ->
            // JPEG has no alpha: draw on white first.
            BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB).also { out ->
                val g = out.createGraphics()
                g.color = java.awt.Color.WHITE
                g.fillRect(0, 0, out.width, out.height)
                g.drawImage(src, 0, 0, null)
                g.dispose()
            }
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
        return bytes to "image/jpeg"
    }

    /** A bill file (photo or PDF, first page) as picture bytes and MIME type. */
    fun prepare(file: File): Pair<ByteArray, String> {
        return when (file.extension.lowercase()) {
            "pdf" -> Loader.loadPDF(file).use { doc ->
                if (doc.numberOfPages == 0) throw IOException("The PDF has no pages")
                image(PDFRenderer(doc).renderImageWithDPI(0, 150f, ImageType.RGB))
            }
            "jpg", "jpeg", "png", "bmp", "gif" ->
                image(ImageIO.read(file) ?: throw IOException("Not a picture: ${file.name}"))
            else -> throw IOException("Not a photo or PDF: ${file.name}")
        }
    }

    /** Sends the bill picture to the panel and returns what it read. Blocks; throws on failure. */
    fun read(panelUrl: String, panelSecret: String, storeUid: String, fileBytes: ByteArray, mime: String): Bill {
        val body = JSONObject().put("store_uid", storeUid).put("app_version", "1.9.91").put("mime", mime)
            .put("file", Base64.getEncoder().encodeToString(fileBytes)).toString()
        val (code, text) = WebSyncManager.postFull(panelUrl, panelSecret, "read_bill", body, timeout = 120000)
        val o = runCatching { JSONObject(text) }.getOrNull()
        if (code !in 200..299 || o == null || o.optString("status") != "success") {
            throw IOException(o?.optString("message")?.takeIf { it.isNotBlank() }
                ?: if (code == 0) text.take(120) else "HTTP $code")
        }
        val b = o.optJSONObject("bill") ?: JSONObject()
        val arr = b.optJSONArray("items")
        val lines = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.map {
            Line(it.optString("barcode"), it.optString("name"), it.optString("name_ar"),
                it.optInt("quantity", 1), it.optDouble("unit_cost", 0.0), it.optDouble("sell_price", 0.0))
        }
        return Bill(b.optString("supplier"), b.optString("invoice_no"), b.optString("date"),
            b.optDouble("total", 0.0), lines)
    }
}
