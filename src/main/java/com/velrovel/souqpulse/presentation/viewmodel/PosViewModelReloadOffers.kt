package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.utils.OfferStore

/** Loads all saved offers from OfferStore. */
suspend fun PosViewModel.reloadOffers(): List<Offer> =
  OfferStore.getAll()
