/*
 * The shop's public order page on the panel, and its QR code for posters. Orders placed there come
 * back to the till as web-order changes.
 */
package com.velrovel.souqpulse.utils

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.net.URLEncoder

object ShopOrderLink {

    /** The order page of shop [storeUid] on the panel at [panelUrl]; empty when either is missing. */
    fun url(panelUrl: String, storeUid: String): String {
        val base = panelUrl.trim()
        if (base.isBlank() || storeUid.isBlank()) return ""
        return base + (if (base.contains("?")) "&" else "?") + "action=order_page&shop=" +
            URLEncoder.encode(storeUid, Charsets.UTF_8)
    }

    /** A black-on-white QR code of [url], [sizePx] square. */
    fun qr(url: String, sizePx: Int): BufferedImage {
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 0))
        return MatrixToImageWriter.toBufferedImage(matrix)
    }
}
