/*
 * Fills a row's Arabic name from its trimmed English name using ArabicTranslator, gated by the
 * fieldArabicName setting and the arEdited flag that ArabicNameSetter and the barcode lookup set.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.ArabicTranslator
import kotlinx.coroutines.delay

/**
 * Debounced automatic Arabic translation as the English name is typed (no
 * button). The delay keeps it quiet mid-word, and a stale result (the name
 * changed meanwhile) is dropped. One silent retry if the first attempt came
 * back empty. Skipped once the Arabic box has been hand-edited.
 */
internal suspend fun nameTranslationEffect(
    settings: PosSettings,
    row: BulkRow
) {
    if (!settings.fieldArabicName || row.arEdited) return
    val en = row.name.trim()
    // Clearing here keeps the Arabic box empty once the English name is erased.
    if (en.isBlank()) { row.nameAr = ""; return }
    delay(600)
    var ar = runCatching {
        ArabicTranslator.translateSmart(en)
    }.getOrNull().orEmpty()
    if (ar.isBlank()) {
        // Empty result: wait, then try once more.
        delay(1500)
        ar = runCatching {
            ArabicTranslator.translateSmart(en)
        }.getOrNull().orEmpty()
    }
    if (!row.arEdited && row.name.trim() == en) row.nameAr = ar
}
