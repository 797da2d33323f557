/*
 * Turns a used-buy request sent from the phone into a local UsedBuy record and stores it.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.domain.model.UsedBuyItem
import com.velrovel.souqpulse.utils.RemoteChanges
import com.velrovel.souqpulse.utils.UsedBuyStore
import org.json.JSONObject

/**
 * Photos, items and signature arrive already prepared, and only text fields are read from json, so
 * a missing key becomes an empty string.
 */
internal suspend fun PosViewModel.usedBuyFromPhone(
    json: JSONObject, change: RemoteChanges.Change, front: String, back: String, items: List<UsedBuyItem>, sign: String, itemPics: List<String>
): UsedBuy {
    // paidFromCash is true only when the payment way reads "CASH"; a blank bought_by yields "Phone
    // (phone)", and remoteNumber keeps change.ref so hasRemoteUsedBuy can find it later.
    val record = UsedBuy(
        createdAt = json.optString("timestamp"),
        sellerName = json.optString("seller_name"), sellerPhone = json.optString("seller_phone"),
        idType = json.optString("id_type", "Civil ID"), idNumber = json.optString("id_number"),
        nationality = json.optString("nationality"), address = json.optString("address"),
        note = json.optString("note"),
        paidFromCash = remoteUsedWay(json) == "CASH",
        boughtBy = "${json.optString("bought_by").ifBlank { "Phone" }} (phone)",
        idFrontPath = front, idBackPath = back, items = items,
        remoteNumber = change.ref, signaturePath = sign, itemPhotos = itemPics,
        payWay = remoteUsedWay(json)
    )
    // The caller receives UsedBuyStore.add's result rather than record itself.
    return UsedBuyStore.add(record)
}
