/*
 * Asks the user for a file through a modal Swing dialog, returning null on cancel and, when
 * saving, making sure the name ends in the chosen extension.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** Shows a Swing file chooser; when saving, appends the extension if it is missing. */
fun chooseFile(
    title: String,
    save: Boolean,
    defaultName: String?,
    description: String,
    extension: String,
): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = title
        fileFilter = FileNameExtensionFilter(description, extension)
        if (defaultName != null) selectedFile = File(defaultName)
    }
    val result = if (save) chooser.showSaveDialog(null) else chooser.showOpenDialog(null)
    if (result != JFileChooser.APPROVE_OPTION) return null
    val f = chooser.selectedFile
    // The check ignores case, so with extension csv, report.CSV is kept as is, while report becomes
    // report.csv in the same folder.
    return if (save && !f.name.lowercase().endsWith(".$extension")) File(f.parentFile, f.name + ".$extension") else f
}
