/*
 * Gathers every stored purchase, payment and return plus the current settings snapshot. It hands
 * them to the statement exporter along with a target file named from the company. On success the
 * file is opened.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.PurchasePdf
import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.SupplierStatementPdf
import java.io.File

/**
 * Renders + opens **كشف حساب المورد** (supplier account statement)
 * built from all purchases, payments and returns, and shows a notice
 * if the file could not be written.
 */
internal class OpenSupplierStatementAction(
    private val company: String,
    private val viewModel: PosViewModel
) {
    operator fun invoke() {
        // Everything is wrapped, so a thrown error shows the same notice as a false export result
        // instead of escaping to the caller.
        runCatching {
            val folder = PurchasePdf.defaultFolder()
            val target = File(folder, SupplierStatementPdf.fileName(company))
            val ok = SupplierStatementPdf.export(
                company,
                PurchaseStore.getAll(),
                PurchaseStore.payments(),
                PurchaseStore.returns(),
                viewModel._settings.value,
                target
            )
            if (ok) viewModel.openFile(target)
            else viewModel.notify(viewModel.t(
                "Failed to write PDF file",
                "تعذّر حفظ ملف PDF",
                "PDF ফাইল সংরক্ষণ করা যায়নি"))
        }.onFailure {
            // The stack trace is printed before notifying, so the cause survives even though the
            // user sees only the generic message.
            it.printStackTrace()
            viewModel.notify(viewModel.t(
                "Failed to write PDF file",
                "تعذّر حفظ ملف PDF",
                "PDF ফাইল সংরক্ষণ করা যায়নি"))
        }
    }
}
