package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.utils.OfferStore

/** All stored offers. */
suspend fun PosViewModel.loadOffers(): List<Offer> = OfferStore.getAll()
