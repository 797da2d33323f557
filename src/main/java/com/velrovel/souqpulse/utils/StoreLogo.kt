/*
 * Turns user-picked images, and for letterheads the first page of a PDF, into size-capped files in
 * a .souqpulse/logo folder under the user's home, and loads them back by path. Each import reads
 * the source, scales it with scaleDown or scaleRgb, optionally strips paper with clearPaper, and
 * writes a file named with a prefix plus the current millisecond time. Logo and stamp imports then
 * delete older files with the same prefix; letterhead, footer and branch files accumulate. Branch
 * imports return only a file name, which branchPath resolves in the same folder. Failures print a
 * stack trace and yield null.
 */
package com.velrovel.souqpulse.utils

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.FileImageOutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * Copies a user-supplied image into the local app-data folder as the store logo
 * and returns the stored path, so logos persist safely regardless of where the
 * source file lives.
 */
object StoreLogo {

    private val logoDir: File
        get() {
            // Being a getter, this rebuilds the File and calls mkdirs on every access; mkdirs
            // simply returns false when the folder already exists.
            val dir = File(File(System.getProperty("user.home"), ".souqpulse"), "logo")
            dir.mkdirs()
            return dir
        }

    /** Imports [source] as the logo; returns its absolute stored path, or null on failure. */
    fun import_(source: File): String? = try {
        // ImageIO.read gives null for formats it cannot decode; the return leaves import_ with
        // null before anything is written.
        val src = ImageIO.read(source) ?: return null
        // Downscale very large images so the stored logo stays small.
        val scaled = scaleDown(src, 1024)
        val target = File(logoDir, "store_logo_" + System.currentTimeMillis() + ".png")
        ImageIO.write(scaled, "png", target)
        // Remove older logo files.
        logoDir.listFiles { f -> f.name.startsWith("store_logo_") && f != target }
            ?.forEach { it.delete() }
        // The filter excludes target, so the file just written survives while every other
        // store_logo_ file is deleted.
        target.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Imports [source] as the round stamp: scales it down and strips the paper
     * so only the ink remains, keeping its colour. Older stamp files are removed.
     */
    fun importStamp(source: File): String? = try {
        val src = ImageIO.read(source) ?: return null
        val target = File(logoDir, "store_stamp_" + System.currentTimeMillis() + ".png")
        // Scaling first means clearPaper's per-pixel loop runs on at most 900 pixels per side, and
        // scaleDown always hands it an ARGB image.
        ImageIO.write(clearPaper(scaleDown(src, 900)), "png", target)
        logoDir.listFiles { f -> f.name.startsWith("store_stamp_") && f != target }?.forEach { it.delete() }
        target.absolutePath
    } catch (e: Exception) {
        e.printStackTrace(); null
    }

    /** Imports a scanned letterhead (image OR PDF) as one full-page COLOUR image
     *  for the per-invoice mode. The first page of a PDF is rendered at 200 DPI with
     *  PDFBox; an image is used as-is (=> design/logo/phone placed in the source are
     *  kept). NO paper is stripped — the letterhead may be colourful. Big images are
     *  scaled down to save space; the result is saved as a white-background JPEG whose
     *  path is returned. */
    fun importLetterhead(source: File): String? = try {
        // The extension check ignores case, so "SCAN.PDF" also goes to PDFBox; page 0 is rendered
        // and use closes the document before compositing.
        val src = if (source.extension.equals("pdf", true)) {
            Loader.loadPDF(source).use { doc ->
                PDFRenderer(doc)
                    .renderImageWithDPI(0, 200f, ImageType.RGB)
            }
        } else ImageIO.read(source) ?: return null
        // Composite onto OPAQUE white so a transparent PNG keeps its full-colour
        // design instead of flattening to black when saved as JPEG (no alpha).
        val rgb = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
        val g0 = rgb.createGraphics()
        g0.color = Color.WHITE
        g0.fillRect(0, 0, rgb.width, rgb.height)
        g0.drawImage(src, 0, 0, null)
        g0.dispose()
        // Example: a 4678x3308 render gives s = 0.5 and a 2339x1654 result; the output stays
        // TYPE_INT_RGB, which the JPEG writer needs.
        val out = scaleRgb(rgb, 2339)   // ~A4 at 200 DPI max side
        val target = File(logoDir, "store_letterhead_" + System.currentTimeMillis() + ".jpg")
        writeJpeg(out, target)
        target.absolutePath
    } catch (e: Exception) { e.printStackTrace(); null }

    /** Imports an invoice footer picture and saves it as a PNG, returning its stored
     *  path. Scale-down only; graphics/logo/colours are kept untouched. */
    fun importFooterPicture(source: File): String? = try {
        val src = ImageIO.read(source) ?: return null
        // Unlike logos and stamps, earlier footer files are not deleted here.
        val target = File(logoDir, "invoice_footer_" + System.currentTimeMillis() + ".png")
        ImageIO.write(scaleDown(src, 1400), "png", target)
        target.absolutePath
    } catch (e: Exception) { e.printStackTrace(); null }

    private fun scaleRgb(image: BufferedImage, maxSide: Int): BufferedImage {
        val longest = maxOf(image.width, image.height)
        // Images already within the limit come back as the same instance, unscaled.
        if (longest <= maxSide) return image
        val s = maxSide.toDouble() / longest
        val out = BufferedImage(
            (image.width * s).toInt().coerceAtLeast(1),
            (image.height * s).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(image, 0, 0, out.width, out.height, null)
        g.dispose()
        return out
    }

    private fun writeJpeg(image: BufferedImage, target: File) {
        // next() throws when no JPEG writer is registered; the caller's try turns that into null.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val p = writer.defaultWriteParam
        p.compressionMode = ImageWriteParam.MODE_EXPLICIT
        p.compressionQuality = 0.92f
        // use closes the file stream even if write throws; the writer is disposed only after a
        // normal write.
        FileImageOutputStream(target).use { out ->
            writer.output = out
            writer.write(null, IIOImage(image, null, null), p)
        }
        writer.dispose()
    }

    /**
     * Saves a per-branch logo or stamp. Returns just the file NAME (resolved via
     * [branchPath]); null on failure. Stamps have their paper stripped, logos are
     * just scaled down.
     */
    fun importForBranch(source: File, stamp: Boolean): String? = try {
        val src = ImageIO.read(source) ?: return null
        val prefix = if (stamp) "branch_stamp_" else "branch_logo_"
        val name = prefix + System.currentTimeMillis() + ".png"
        // Stamps keep their colours; only the paper is removed.
        ImageIO.write(if (stamp) clearPaper(scaleDown(src, 900)) else scaleDown(src, 1024), "png",
            File(logoDir, name))
        // Only the name is stored by callers, so the value stays valid if the home folder path
        // changes.
        name
    } catch (e: Exception) { e.printStackTrace(); null }

    /** Resolves a stored per-branch logo/stamp file name to its absolute path ("" if missing). */
    fun branchPath(fileName: String): String {
        if (fileName.isBlank()) return ""
        // File(fileName).name keeps just the last segment, so "a/b/branch_logo_1.png" resolves to
        // branch_logo_1.png inside logoDir.
        val f = File(logoDir, File(fileName).name)
        return if (f.isFile) f.absolutePath else ""
    }

    /** Removes paper from a stamp PNG: converts to an INK STRENGTH mask (darkness
     *  + colour) so paper goes transparent while colour is KEPT. */
    private fun clearPaper(image: BufferedImage): BufferedImage {
        val out = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val p = image.getRGB(x, y)
            // ushr keeps alpha in 0..255; shr would sign-extend it to a negative number.
            val al = p ushr 24
            val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
            val mn = minOf(r, g, b); val ch = maxOf(r, g, b) - mn
            // Darkness gives full ink at min channel 140 or below and none at 215; colourfulness
            // gives full ink at chroma 85 and none at 25. Paper (250,250,245) gets w = 0; red ink
            // (200,40,40) clamps to 1; pale pink (240,200,200) gets max(0.2, 0.25) = 0.25.
            val w = maxOf((215.0 - mn) / 75.0, (ch - 25.0) / 60.0).coerceIn(0.0, 1.0)
            // Only alpha is scaled (255 to 63 for the pink example); the original RGB is copied
            // unchanged.
            val o = (al * w).toInt()
            out.setRGB(x, y, (o shl 24) or (p and 0xFFFFFF))
        }
        return out
    }

    /** Renders a stamp as solid BLACK ink (alpha threshold): pixels with enough
     *  coverage become opaque black, the rest transparent. */
    fun blackInk(stamp: BufferedImage): BufferedImage {
        val out = BufferedImage(stamp.width, stamp.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until stamp.height) for (x in 0 until stamp.width) {
            // 0xFF000000 is a Long literal in Kotlin, hence toInt; alpha 90 or more becomes opaque
            // black, anything lower fully transparent.
            out.setRGB(x, y, if ((stamp.getRGB(x, y) ushr 24) >= 90) 0xFF000000.toInt() else 0)
        }
        return out
    }

    /** Loads a stored logo image, or null when the path is missing/unreadable. */
    fun load(path: String?): BufferedImage? {
        if (path.isNullOrBlank()) return null
        // Any read exception is swallowed, so a corrupt file looks the same as a missing one.
        return try {
            val f = File(path)
            if (f.isFile) ImageIO.read(f) else null
        } catch (e: Exception) { null }
    }

    private fun scaleDown(image: BufferedImage, maxSide: Int): BufferedImage {
        val longest = maxOf(image.width, image.height)
        // Small images are still converted so callers always receive TYPE_INT_ARGB.
        if (longest <= maxSide) return toArgb(image)
        val scale = maxSide.toDouble() / longest
        // Sizes are truncated and held at least 1, since BufferedImage rejects zero; 5000x10 with
        // maxSide 1024 gives scale 0.2048 and 1024x2.
        val w = (image.width * scale).toInt().coerceAtLeast(1)
        val h = (image.height * scale).toInt().coerceAtLeast(1)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(image, 0, 0, w, h, null)
        g.dispose()
        return out
    }

    private fun toArgb(image: BufferedImage): BufferedImage {
        // Already-ARGB images are returned as the same object, not copied.
        if (image.type == BufferedImage.TYPE_INT_ARGB) return image
        val out = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.drawImage(image, 0, 0, null)
        g.dispose()
        return out
    }
}
