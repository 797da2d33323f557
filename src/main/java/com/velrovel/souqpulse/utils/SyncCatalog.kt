/*
 * Serializes the products into a single hand-built JSON payload and sends it with post on the IO
 * dispatcher, returning post's pair unchanged. Each product becomes one object: decimals go
 * through num, text goes through jsonString, and its per-branch stock is nested as an object.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Product
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the full catalog to the `sync_products` endpoint; products without a barcode are skipped.
 * @param products The list of products to sync.
 * @param storeUid This machine's stable ID.
 * @param serverUrl The base server URL.
 * @param apiKey The API key for the server.
 * @param branchStock Map of productId to (branchId to qty) for the branch-stock map.
 * @return Pair(success, serverMessage)
 */
internal suspend fun WebSyncManager.syncCatalog(products: List<Product>, storeUid: String, serverUrl: String, apiKey: String, branchStock: Map<Long, Map<Long, Int>>): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // Branch IDs become string keys as JSON requires. Branch 2 with qty 5 and branch 7 with qty 0
    // give {"2":5,"7":0}, and a product absent from branchStock gets {}. stockQuantity and
    // branchId are written unquoted.
    val productsJson = products.filter { it.barcode.isNotBlank() }.joinToString(separator = ",", prefix = "[", postfix = "]") { p ->
        val bs = (branchStock[p.id] ?: emptyMap()).entries.joinToString(separator = ",", prefix = "{", postfix = "}") { (b, q) -> "\"$b\":$q" }
        // Falls back to the plain name when there is no English name.
        "{" +
            "\"barcode\":${jsonString(p.barcode)}," +
            "\"nameEn\":${jsonString(p.nameEn.ifBlank { p.name })}," +
            "\"nameAr\":${jsonString(p.nameAr)}," +
            "\"price\":${num(p.price)}," +
            "\"costPrice\":${num(p.costPrice)}," +
            "\"category\":${jsonString(p.category)}," +
            "\"stockQuantity\":${p.stockQuantity}," +
            "\"vatPercent\":${num(p.vatPercent)}," +
            "\"mfgDate\":${jsonString(p.mfgDate)}," +
            "\"expiryDate\":${jsonString(p.expiryDate)}," +
            "\"branchId\":${p.branchId}," +
            "\"branchStock\":$bs" +
            "}"
    }
    // If no product has a barcode, an empty products array is still sent under full_catalog.
    val payload = "{" +
        "\"store_uid\":${jsonString(storeUid)}," +
        "\"app_version\":${jsonString("1.9.91")}," +
        "\"full_catalog\":true," +
        "\"products\":$productsJson" +
        "}"
    post(serverUrl, apiKey, "sync_products", payload)
}
