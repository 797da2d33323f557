/*
 * Exports a purchase as a PDF in PurchasePdf's default folder and returns that file.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.utils.PurchasePdf
import java.io.File

/**
 * Export a saved purchase as a PDF in the default folder.
 * Returns the file, or null if the export fails.
 */
suspend fun PosViewModel.exportPurchasePdf(saved: Purchase): File? {
    val file = File(PurchasePdf.defaultFolder(), PurchasePdf.fileName(saved))
    // The export also gets shopAt's result for the purchase's branch; a false export result gives
    // null.
    return if (PurchasePdf.export(saved, shopAt(saved.branchId), file)) file else null
}
