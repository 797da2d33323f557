/*
 * Supplies desktop photo input helpers: picking image files in a Swing dialog, reading an image or
 * a copied image file from the system clipboard, scaling a picture down onto an opaque RGB canvas,
 * and passing a path to the operating system's default application. The methods are independent of
 * each other and share only the extension list used by the picker filter. The clipboard and open
 * helpers swallow every exception, returning null or doing nothing.
 */
package com.velrovel.souqpulse.utils

import java.awt.Color
import java.awt.Desktop
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.min

/** Photo helpers: browse image files, take a clipboard image/file, resize to
 *  a max side on a white background, and open the original in the OS viewer. */
object PhotoFiles {

    private val EXTENSIONS = arrayOf("png", "jpg", "jpeg", "bmp", "gif", "webp")

    /** Resize to fit [maxSide], keeping aspect ratio (never upscales). An
     *  alpha channel is drawn onto white so transparent PNGs stay readable. */
    fun fit(image: BufferedImage, maxSide: Int): BufferedImage {
        // The longer side sets the scale and the ratio is capped at 1: a 4000x3000 image with
        // maxSide 1000 gives 0.25 and 1000x750, while an 800x600 image stays 800x600; a maxSide of
        // 0 still yields a 1x1 result.
        val ratio = min(1.0, maxSide.toDouble() / maxOf(image.width, image.height))
        val w = (image.width * ratio).toInt().coerceAtLeast(1)
        val h = (image.height * ratio).toInt().coerceAtLeast(1)
        // TYPE_INT_RGB has no alpha, so the white fill below shows wherever the source is
        // transparent.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g: Graphics2D = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        g.drawImage(image, 0, 0, w, h, null)
        g.dispose()
        return out
    }

    /** Open a native file picker; empty list if headless or cancelled. */
    fun choose(title: String): List<File> {
        if (GraphicsEnvironment.isHeadless()) return emptyList()
        val chooser = JFileChooser().apply {
            dialogTitle = title
            isMultiSelectionEnabled = true
            fileFilter = FileNameExtensionFilter("Image Files", *EXTENSIONS)
        }
        // With multi-selection on, selectedFiles holds every chosen file.
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFiles.toList()
        else emptyList()
    }

    /** The clipboard's image (or a copied image file), as a BufferedImage. */
    fun fromClipboard(): BufferedImage? = runCatching {
        val cb = Toolkit.getDefaultToolkit().systemClipboard
        when {
            cb.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
                val img = cb.getData(DataFlavor.imageFlavor) as Image
                // Image.getWidth/getHeight return -1 while the size is unknown; the floor of 1
                // keeps the BufferedImage constructor from rejecting it.
                val bi = BufferedImage(img.getWidth(null).coerceAtLeast(1),
                    img.getHeight(null).coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
                val g = bi.createGraphics(); g.drawImage(img, 0, 0, null); g.dispose()
                bi
            }
            cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
                val files = (cb.getData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>()
                // ImageIO.read returns null for formats it cannot decode, so non-image files are
                // skipped and the first readable one wins.
                files.firstNotNullOfOrNull { runCatching { ImageIO.read(it) }.getOrNull() }
            }
            else -> null
        }
    }.getOrNull()

    fun open(path: String) { runCatching { Desktop.getDesktop().open(File(path)) } }
}
