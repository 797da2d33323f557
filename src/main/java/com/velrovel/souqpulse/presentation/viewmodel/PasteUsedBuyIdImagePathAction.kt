/*
 * Checks the system clipboard for image data first and for a copied file list second. In either
 * case the ID photo is stored through UsedBuyStore.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.UsedBuyStore
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File

/** Paste a clipboard image (screenshot) or copied image file as the ID photo. */
internal class PasteUsedBuyIdImagePathAction {
    /**
     * runCatching turns any clipboard or conversion error into null, the same result as an empty
     * clipboard.
     */
    operator fun invoke(): String? = runCatching {
        val cb = Toolkit.getDefaultToolkit().systemClipboard
        when {
            cb.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
                val img = cb.getData(DataFlavor.imageFlavor) as Image
                // Sizes are clamped to at least 1 because getWidth and getHeight return -1 when
                // the size is unknown, and BufferedImage rejects sizes that are not positive.
                // Drawing onto an RGB image drops any alpha.
                val bi = BufferedImage(img.getWidth(null).coerceAtLeast(1), img.getHeight(null).coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
                val g = bi.createGraphics(); g.drawImage(img, 0, 0, null); g.dispose()
                UsedBuyStore.saveIdImage(bi)
            }
            cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
                // Only the first File in the list is imported.
                val files = (cb.getData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>()
                files.firstOrNull()?.let { UsedBuyStore.importIdImage(it) }
            }
            else -> null
        }
    }.getOrNull()
}
