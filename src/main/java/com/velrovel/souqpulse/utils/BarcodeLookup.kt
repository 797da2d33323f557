/*
 * Looks up a product name for a barcode in the panel's product catalogue, using the panel address,
 * key and shop of the saved settings. Off when the shop's package has no panel access.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BarcodeLookup {

    data class Result(val name: String, val nameAr: String, val category: String)

    /** False when the subscription says the shop works offline. */
    @Volatile var useGposPanel: Boolean = true

    /** The product known for [code], or null when none is known or the panel cannot be asked. */
    suspend fun lookup(code: String): Result? = withContext(Dispatchers.IO) {
        if (!useGposPanel) return@withContext null
        val s = SettingsStore().load(PosSettings())
        val uid = AuthManager.storeUid()
        if (s.cPanelServerUrl.isBlank() || uid.isBlank()) return@withContext null
        val body = JSONObject().put("store_uid", uid).put("app_version", "1.9.91").put("barcode", code).toString()
        val (ok, reply) = WebSyncManager.post(s.cPanelServerUrl, s.cPanelSecretKey, "barcode_lookup", body)
        if (!ok) return@withContext null
        val o = JSONObject(reply)
        val name = o.optString("name").trim()
        if (!o.optBoolean("found", name.isNotEmpty()) || name.isEmpty()) return@withContext null
        Result(name, o.optString("nameAr").trim(), o.optString("category").trim())
    }
}
