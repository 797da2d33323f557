package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.UsedBuyStore

/** Delete a used-car purchase record by id. */
internal fun purgeUsedBuy(id: Long) { UsedBuyStore.delete(id) }
