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
    save: Boolean,
    ext: String,
    title: String,
    filterName: String,
    defaultName: String?,
): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = title
        fileFilter = FileNameExtensionFilter(filterName, ext)
        if (defaultName != null) selectedFile = File(defaultName)
    }
    val result = if (save) chooser.showSaveDialog(null) else chooser.showOpenDialog(null)
    if (result != JFileChooser.APPROVE_OPTION) return null
    val f = chooser.selectedFile
    // The check ignores case, so with ext csv, report.CSV is kept as is, while report becomes
    // report.csv in the same folder.
    return if (save && !f.name.lowercase().endsWith(".$ext")) File(f.parentFile, f.name + ".$ext") else f
}
