package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Quotation
import com.velrovel.souqpulse.utils.QuotationStore

/** Save an open quotation to the store. */
suspend fun PosViewModel.storeQuotation(q: Quotation, by: String): Quotation =
    QuotationStore.add(q.copy(createdBy = by))
