package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.WebOrder
import com.velrovel.souqpulse.utils.WebOrderStore

/** All web orders held in the local web-order store. */
internal fun loadWebOrdersFromStore(): List<WebOrder> = WebOrderStore.getAll()
