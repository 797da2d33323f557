/*
 * Serializes the purchase form into a JSON draft and stores it under the key "purchase" with
 * Drafts.write. Each field is read from its state holder, and each line is converted by
 * draftLineJson.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.utils.Drafts

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null purchase time and a missing edited purchase are both stored as 0L rather than left out.
 * paidText gets a key only when its value is non-null. Lines keep the order of linesNow, and an
 * empty list gives an empty array.
 */
internal fun saveDraft(
    empty: Boolean, company: MutableState<String>, seller: MutableState<String>,
    phone: MutableState<String>, billNo: MutableState<String>, note: MutableState<String>,
    purchaseTime: MutableState<Long?>, paidFrom: MutableState<String>,
    editing: MutableState<Purchase?>, paidText: MutableState<String?>,
    linesNow: List<PurchaseLine>,
) {
    // An empty form is written as a null draft.
    Drafts.write(
        "purchase",
        if (empty) null
        else JSONObject()
            .put("company", company.value)
            .put("seller", seller.value)
            .put("phone", phone.value)
            .put("billNo", billNo.value)
            .put("note", note.value)
            .put("time", purchaseTime.value ?: 0L)
            .put("paidFrom", paidFrom.value)
            .put("editingId", editing.value?.id ?: 0L)
            .apply { paidText.value?.let { put("paidText", it) } }
            .put("lines", JSONArray().apply { linesNow.forEach { put(draftLineJson(it)) } })
    )
}
