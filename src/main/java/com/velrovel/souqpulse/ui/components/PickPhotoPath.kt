/*
 * Shows a Swing file chooser limited to common image types and returns whatever
 * UsedBuyStore.importIdImage gives for the approved file.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.UsedBuyStore
import java.awt.GraphicsEnvironment
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pick an image file and import it through [UsedBuyStore]; null when headless or cancelled. */
internal suspend fun pickPhotoPath(): String? = withContext(Dispatchers.Main.immediate) {
    // Without a display no dialog can open, so null is returned before the chooser is built.
    if (GraphicsEnvironment.isHeadless()) return@withContext null
    JFileChooser().apply {
        fileFilter = FileNameExtensionFilter("Image Files", "png", "jpg", "jpeg", "bmp", "gif", "webp")
    }.let { chooser ->
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext null
        UsedBuyStore.importIdImage(chooser.selectedFile)
    }
}
