/*
 * Prints one barcode label for a product on the label printer and notifies when it fails.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.AppStrings
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.LabelBatch
import com.velrovel.souqpulse.utils.LabelContent
import com.velrovel.souqpulse.utils.LabelOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun PosViewModel.printItemLabel(product: Product) {
    viewModelScope.launch(Dispatchers.IO) {
        val s = settings.value
        val store = AppStrings.storeName(s.language, s.storeNameEn, s.storeNameAr)
        val label = LabelContent(product.name, product.barcode, CurrencyUtils.formatAmount(product.price, s.currencySymbol), store)
        val (ok, msg) = printLabelBatch(LabelBatch(product.name, listOf(label), LabelOptions(s.labelShowPrice, s.labelShowStoreName)), s)
        if (!ok) notify("${t("Label printer", "طابعة الملصقات", "লেবেল প্রিন্টার")}: $msg")
    }
}
