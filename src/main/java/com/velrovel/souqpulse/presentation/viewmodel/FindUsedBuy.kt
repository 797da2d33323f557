package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.utils.UsedBuyStore

/** The used-car purchase record with this id, or null. */
internal fun findUsedBuy(id: Long): UsedBuy? = UsedBuyStore.getAll().firstOrNull { it.id == id }

/** Find a used-goods purchase by id. */
suspend fun PosViewModel.findUsedBuy(id: Long): UsedBuy? =
    UsedBuyStore.getAll().firstOrNull { it.id == id }
