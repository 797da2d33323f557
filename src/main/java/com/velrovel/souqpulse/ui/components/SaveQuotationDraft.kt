/*
 * Serializes the quotation form's fields and lines into one JSON object and stores it as the
 * "quotation" draft.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.QuotationLine
import com.velrovel.souqpulse.utils.Drafts
import org.json.JSONArray
import org.json.JSONObject

/** Writes the running quotation to [com.velrovel.souqpulse.utils.Drafts] as JSON; an empty quotation clears the draft. */
internal fun saveQuotationDraft(
    empty: Boolean,
    name: MutableState<String>, phone: MutableState<String>, note: MutableState<String>,
    validDays: MutableState<Int>, lines: List<QuotationLine>,
) {
    // When empty is true, d is null and no field values are read.
    val d = if (empty) null else JSONObject()
        .put("name", name.value).put("phone", phone.value)
        .put("note", note.value).put("validDays", validDays.value)
        .put("lines", JSONArray(lines.map {
            // Quantity and unitPrice are stored under the shorter keys qty and price.
            JSONObject().put("productId", it.productId).put("barcode", it.barcode)
                .put("name", it.name).put("qty", it.quantity).put("price", it.unitPrice)
        }))
    // Passing null removes the stored draft.
    Drafts.write("quotation", d)
}
