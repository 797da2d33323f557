package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.UsedBuyStore

/** Store a used-goods purchase stamped with the current time. */
suspend fun PosViewModel.returnUsedBuy(buy: UsedBuy): Boolean =
    UsedBuyStore.update(buy.copy(returnedAt = CurrencyUtils.nowTimestamp()))
