package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.utils.UsedBuyStore

/** All saved used-phone buys. */
suspend fun PosViewModel.loadUsedBuys(): List<UsedBuy> = UsedBuyStore.getAll()
