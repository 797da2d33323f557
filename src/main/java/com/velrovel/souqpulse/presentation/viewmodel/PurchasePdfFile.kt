/*
 * Exports a purchase as a PDF into the default folder.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.utils.PurchasePdf
import java.io.File

fun PosViewModel.purchasePdfFile(saved: Purchase): File? {
    val file = File(PurchasePdf.defaultFolder(), PurchasePdf.fileName(saved))
    // Returns the file only when export reports success, otherwise null.
    return if (PurchasePdf.export(saved, shopAt(saved.branchId), file)) file else null
}
