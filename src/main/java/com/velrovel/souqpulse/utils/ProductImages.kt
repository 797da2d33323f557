/*
 * Imports product photos into a per-user folder. pickAndImport shows a chooser and hands the file
 * to import_, which reads, shrinks to at most 600 pixels a side, and writes a PNG. It returns that
 * path for later load calls.
 */
package com.velrovel.souqpulse.utils

import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Picks, stores and loads product photos. Picked images are saved as
 * scaled-down PNG files in the app data folder.
 */
object ProductImages {

    /**
     * Runs on every call and creates missing parent folders under the user's home.
     */
    private fun getDir(): File =
        File(File(System.getProperty("user.home"), ".souqpulse"), "product_images").apply { mkdirs() }

    /** Returns the absolute path of the saved product image, or null on failure. */
    fun import_(source: File): String? = try {
        // ImageIO.read gives null for formats it can't decode, which ends the import with null.
        val original = ImageIO.read(source) ?: return null
        val scaled = scaleDown(original, 600)
        // The name comes from the current time in milliseconds.
        val target = File(getDir(), "product_${System.currentTimeMillis()}.png")
        ImageIO.write(scaled, "png", target)
        target.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** Opens a file chooser and imports the selected image. Returns the saved path or null. */
    fun pickAndImport(title: String): String? {
        // A file chooser needs a display, so headless runs return null at once.
        if (GraphicsEnvironment.isHeadless()) return null
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileFilter = FileNameExtensionFilter("Image Files", "png", "jpg", "jpeg", "bmp", "gif", "webp")
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            return import_(chooser.selectedFile)
        }
        return null
    }

    /** Loads a previously saved product image. */
    fun load(path: String?): BufferedImage? = StoreLogo.load(path)

    private fun scaleDown(image: BufferedImage, maxSide: Int): BufferedImage {
        // Capped at 1 so small images are never enlarged; 1200x800 gives 0.5 and becomes 600x400.
        val ratio = minOf(1.0, maxSide.toDouble() / maxOf(image.width, image.height))
        val w = (image.width * ratio).toInt().coerceAtLeast(1)
        val h = (image.height * ratio).toInt().coerceAtLeast(1)
        // ARGB keeps any transparency from the source, which the PNG output can store.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(image, 0, 0, w, h, null)
        g.dispose()
        return out
    }
}
