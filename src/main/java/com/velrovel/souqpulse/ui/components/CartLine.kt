/*
 * Models one line in the rent cart as Compose state. The unit price comes from the typed text, the
 * sale price or the rent computed for the current hours, and the total multiplies it by the
 * quantity.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velrovel.souqpulse.domain.model.RentCalc
import com.velrovel.souqpulse.domain.model.RentItem

/** بند في سلة الإيجار — كمية موحّدة (إيجار/بيع)، السعر قابل للتعديل. */
internal class CartLine(val item: RentItem) {
    /**
     * Defaults to 24 hours. It only affects the price when the item is not for sale and no price
     * was typed.
     */
    var hours by mutableLongStateOf(24L)
    var qty by mutableIntStateOf(1)
    var priceText by mutableStateOf("")

    /** سعر الوحدة: المعدَّل بالشاشة، وإلا سعر الصنف (إيجار حسب المدة / بيع). */
    fun unit(): Double = priceText.toDoubleOrNull()
        ?: if (item.forSale) item.salePrice else RentCalc.price(item, hours)

    /**
     * For example, priceText "2.5" with qty 3 gives 7.5 before RentCalc.round3.
     */
    fun total(): Double = RentCalc.round3(unit() * qty)
}
