/*
 * Unlike the purchase action, export here chooses its own file and returns it, with null meaning
 * failure.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.utils.UsedBuyPdf

/** PDF action for a used-buy — generated on demand and opened in the desktop viewer. */
internal class OpenUsedBuyPdfAction(
    private val buy: UsedBuy,
    private val viewModel: PosViewModel
) {
    operator fun invoke() {
        // shopAt is called with no branch argument, unlike the purchase action, which passes the
        // purchase's branch.
        val file = UsedBuyPdf.export(buy, viewModel.shopAt())
        if (file != null) viewModel.openFile(file)
        else viewModel.notify(
            viewModel.t(
                "Failed to write PDF file",
                "تعذّر حفظ ملف PDF",
                "PDF ফাইল সংরক্ষণ করা যায়নি"
            )
        )
    }
}
