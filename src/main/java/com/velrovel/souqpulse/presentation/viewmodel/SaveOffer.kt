/*
 * Saves an offer through OfferStore, turning any thrown exception into null.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.utils.OfferStore

/** Persist an offer (stamps the active cashier when no creator is set). Returns null on error. */
suspend fun PosViewModel.saveOffer(offer: Offer): Offer? = runCatching {
    // ifBlank also replaces a creator made only of whitespace with the current cashier name.
    OfferStore.save(offer.copy(createdBy = offer.createdBy.ifBlank { _settings.value.cashierName }))
}.getOrNull()
