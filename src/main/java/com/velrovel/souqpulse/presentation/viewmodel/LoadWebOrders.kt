/*
 * Extends PosViewModel with a suspending call returning every web order WebOrderStore holds.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.WebOrder
import com.velrovel.souqpulse.utils.WebOrderStore

internal suspend fun PosViewModel.loadWebOrders(): List<WebOrder> = WebOrderStore.getAll()
