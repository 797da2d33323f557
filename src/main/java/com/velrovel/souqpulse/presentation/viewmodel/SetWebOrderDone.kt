/*
 * Marks the web order matching ref as done or not done in WebOrderStore, then returns every order
 * the store holds.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.WebOrder
import com.velrovel.souqpulse.utils.WebOrderStore

data class SetWebOrderDone(private val ref: String, private val done: Boolean) {
    /** يعيد القائمة المُحدَّثة */
    suspend operator fun invoke(): List<WebOrder> {
        WebOrderStore.setDone(ref, done)
        return WebOrderStore.getAll()
    }
}
