/*
 * Looks up one bulk row's barcode and writes the outcome into the row: looking flags the request,
 * found ends as null, true or false, and a hit may fill the names and category.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.BarcodeLookup
import kotlinx.coroutines.delay

/**
 * Auto-fetches a product name for a typed barcode (debounced). Only sets the
 * English name when the row's name is empty at fetch time, so it never
 * overrides anything the user typed while a lookup is in flight. Also picks
 * up category / Arabic name from the same lookup payload.
 */
internal suspend fun barcodeLookupEffect(
    row: BulkRow,
    settings: PosSettings,
    category: String,
    onCategoryFound: (String) -> Unit
) {
    val code = row.barcode.trim()
    // "12345678" qualifies; "1234567" and "12-345678" do not, so no request is sent for them.
    val looksLikeCode = code.length in 8..14 && code.all { it.isDigit() }
    if (!looksLikeCode || row.name.isNotBlank()) {
        row.found = null
        return
    }
    delay(500)
    row.looking = true
    // Any thrown error becomes null, so a failed request reads the same as no match.
    val result = runCatching { BarcodeLookup.lookup(code) }.getOrNull()
    row.looking = false
    if (result != null) {
        row.found = true
        // Rechecked because the user may have typed a name or changed the barcode during the wait
        // and the request.
        if (row.name.isBlank() && row.barcode.trim() == code) {
            // Auto-fill Arabic name alongside the English one.
            if (result.nameAr.isNotBlank()) {
                row.nameAr = result.nameAr
                // Setting arEdited stops nameTranslationEffect from replacing this Arabic name.
                row.arEdited = true
            }
            row.name = result.name
            if (settings.fieldCategory && category.isBlank() && result.category.isNotBlank()) {
                onCategoryFound(result.category)
            }
        }
    } else {
        row.found = false
    }
}
