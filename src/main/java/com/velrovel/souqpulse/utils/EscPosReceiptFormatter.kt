/*
 * Builds the ESC/POS bytes of a thermal receipt. The receipt is drawn by ReceiptRenderer in print
 * mode and sent as a raster image, so Arabic and Bengali text, the logo and the invoice barcode
 * print exactly as the preview shows them on any printer that takes GS v 0. The image goes out in
 * bands of at most 256 dot rows, which printers with a small receive buffer also accept.
 */
package com.velrovel.souqpulse.utils

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream

object EscPosReceiptFormatter {

    /** Dot rows per GS v 0 command. */
    private const val BAND_ROWS = 256

    /** Luminance below which a pixel is printed black. */
    private const val THRESHOLD = 128

    /**
     * The full print job: ESC @, the drawer pulse when [openCashDrawer] is set (so the drawer
     * opens while the paper is still printing), the receipt raster, a feed past the cutter and
     * GS V 1 partial cut; with [autoCut] off the paper is only fed.
     */
    fun generateEscPosCommandBytes(
        receiptData: ReceiptData,
        openCashDrawer: Boolean,
        autoCut: Boolean = true,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40)) // ESC @ init
        if (openCashDrawer) out.write(generateCashDrawerOpenPulseBytes())
        out.write(convertImageToEscPosRasterBytes(ReceiptRenderer.renderThermal(receiptData, forPrint = true)))
        out.write(byteArrayOf(0x1B, 0x64, 0x04)) // ESC d 4: feed four lines
        if (autoCut) out.write(byteArrayOf(0x1D, 0x56, 0x01)) // GS V partial cut
        return out.toByteArray()
    }

    /** ESC p 0: a 50 ms pulse on drawer pin 2, then 500 ms off. */
    fun generateCashDrawerOpenPulseBytes(): ByteArray = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

    /**
     * [img] as GS v 0 raster commands (normal density), one per band of rows. Each row is packed
     * eight dots to a byte, most significant bit on the left, and padded with white to a whole
     * byte; a pixel prints when its luminance is below [THRESHOLD] and it is not transparent.
     */
    fun convertImageToEscPosRasterBytes(img: BufferedImage): ByteArray {
        val widthBytes = (img.width + 7) / 8
        val out = ByteArrayOutputStream()
        var top = 0
        while (top < img.height) {
            val rows = minOf(BAND_ROWS, img.height - top)
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00,
                (widthBytes and 0xFF).toByte(), (widthBytes shr 8).toByte(),
                (rows and 0xFF).toByte(), (rows shr 8).toByte()))
            val band = ByteArray(widthBytes * rows)
            for (y in 0 until rows) {
                for (x in 0 until img.width) {
                    val argb = img.getRGB(x, top + y)
                    if ((argb ushr 24) < 128) continue
                    val r = (argb shr 16) and 0xFF
                    val g = (argb shr 8) and 0xFF
                    val b = argb and 0xFF
                    // ITU-R BT.601 weights, in integers.
                    if ((r * 299 + g * 587 + b * 114) / 1000 < THRESHOLD) {
                        val i = y * widthBytes + x / 8
                        band[i] = (band[i].toInt() or (0x80 ushr (x % 8))).toByte()
                    }
                }
            }
            out.write(band)
            top += rows
        }
        return out.toByteArray()
    }
}
