/*
 * Holds one row of a bulk item entry as Compose state, so any edit recomposes its readers. The
 * getters are recomputed from the current text on every read.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velrovel.souqpulse.utils.CurrencyUtils

// ─── داخلية ───
class BulkRow {
    var barcode by mutableStateOf("")
    var looking by mutableStateOf(false)
    var found by mutableStateOf<Boolean?>(null)   // نتيجة البحث: null قبل البحث
    var name by mutableStateOf("")
    var nameAr by mutableStateOf("")
    var arEdited by mutableStateOf(false)          // true بعد تعديل يدوي للاسم العربي
    var cost by mutableStateOf("")
    var price by mutableStateOf("")
    var stock by mutableStateOf("")
    /**
     * Any of these five typed fields counts as started. nameAr, looking and found do not count.
     */
    val started get() = barcode.isNotBlank() || name.isNotBlank()
             || price.isNotBlank() || cost.isNotBlank() || stock.isNotBlank()
    // السعر مطلوب ويجب أن يكون مبلغاً غير سالب
    // والتكلفة والمخزون يُفحَصان أيضاً إن أُدخلا (لا يُقبلان قيمة بصمت) — الفارغ مسموح
    val priceOk get() = (CurrencyUtils.parseAmount(price) ?: -1.0) >= 0
    val costOk get() = cost.isBlank() || (CurrencyUtils.parseAmount(cost) ?: -1.0) >= 0
    /**
     * Text is trimmed before parsing. " 5 " passes, while "2.5" gives null, falls back to -1 and
     * fails.
     */
    val stockOk get() = stock.isBlank() || (stock.trim().toIntOrNull() ?: -1) >= 0
    /**
     * A barcode is not required. A named row with a valid price and valid or blank cost and stock
     * is ready.
     */
    val ready get() = name.isNotBlank() && priceOk && costOk && stockOk
}
