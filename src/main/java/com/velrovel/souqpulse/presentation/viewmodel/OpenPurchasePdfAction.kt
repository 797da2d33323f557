/*
 * A one-shot action whose invoke always runs in a fixed order: build the path, export the
 * purchase, then open the file or show a notice.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.utils.PurchasePdf
import java.io.File

/**
 * Writes the PDF for one purchase into the default PDF folder, using
 * the shop of the purchase's branch, and then opens it. Shows a
 * notice if the file could not be written.
 */
internal class OpenPurchasePdfAction(
    private val purchase: Purchase,
    private val viewModel: PosViewModel
) {
    operator fun invoke() {
        val folder = PurchasePdf.defaultFolder()
        val file = File(folder, PurchasePdf.fileName(purchase))
        // Export reports success as a Boolean instead of throwing. A false result leads to the
        // notice, and this action catches no exception.
        val ok = PurchasePdf.export(
            purchase,
            viewModel.shopAt(purchase.branchId),
            file
        )
        if (ok) viewModel.openFile(file)
        else viewModel.notify(
            viewModel.t("Failed to write PDF file",
                "تعذّر حفظ ملف PDF",
                "PDF ফাইল সংরক্ষণ করা যায়নি"))
    }
}
