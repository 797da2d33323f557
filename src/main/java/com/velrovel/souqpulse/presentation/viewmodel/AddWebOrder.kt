/*
 * Adds a web order by passing it straight to WebOrderStore.add.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.WebOrder
import com.velrovel.souqpulse.utils.WebOrderStore

internal fun addWebOrder(order: WebOrder) = WebOrderStore.add(order)
