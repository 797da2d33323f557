/*
 * Opens a Swing file dialog limited to common image extensions, hands the chosen file to
 * UsedBuyStore.importIdImage, and returns the stored path. Every failure ends in null.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.UsedBuyStore
import java.awt.GraphicsEnvironment
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

internal suspend fun PosViewModel.pickUsedBuyIdImagePath(): String? {
    // With no display, no dialog can be shown, so the caller gets null at once.
    if (GraphicsEnvironment.isHeadless()) return null

    val chooser = JFileChooser().apply {
        dialogTitle = t(
            "Choose the ID card picture",
            "اختر صورة البطاقة",
            "আইডি কার্ডের ছবি বাছুন",
        )
        fileFilter = FileNameExtensionFilter(
            "Image Files",
            "png",
            "jpg",
            "jpeg",
            "bmp",
            "gif",
            "webp",
        )
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null

    val storedPath = UsedBuyStore.importIdImage(chooser.selectedFile)
    // A null from the import is reported to the user but still returned, so callers handle it like
    // a cancel.
    if (storedPath == null) {
        notify(
            t(
                "That file is not a picture",
                "هذا الملف ليس صورة",
                "ফাইলটি ছবি নয়",
            ),
        )
    }
    return storedPath
}
