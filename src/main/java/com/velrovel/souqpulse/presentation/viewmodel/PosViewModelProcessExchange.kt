/*
 * Runs the whole exchange in one coroutine. It waits for the refund's receipt before the new items
 * are staged. It then waits for the cart to fill before checking out. pendingExchange holds the
 * exchange context while checkout runs. onDone is called with null on every path and only signals
 * that the flow has finished.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel.ExchangeCtx
import com.velrovel.souqpulse.utils.ReceiptData

import kotlin.math.abs

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One-tap exchange: (1) refund the returned lines (waiting for the return's
 * ReceiptData), (2) stage the taken items into the cart, (3) checkout, and
 * (4) keep a pending link to the exchange for a bounded time, clearing it
 * afterwards if it is still this exchange's.
 */
fun PosViewModel.processExchange(
    original: Transaction,
    reason: String,
    returned: List<Pair<CartItem, Int>>,
    taken: List<Triple<Product, Int, Double>>,
    payMethod: String,
    onDone: (ReceiptData?) -> Unit
) {
    viewModelScope.launch {
        try {
            // When nothing is returned, the context keeps return id 0, no items and zero credit.
            var ctx = ExchangeCtx(original.id, 0, emptyList(), 0.0, reason)
            if (returned.isNotEmpty()) {
                // processReturn answers through a callback. The deferred turns that callback into
                // a suspension, so staging waits for the refund.
                val rr = CompletableDeferred<ReceiptData?>()
                processReturn(original, returned, false, reason) { rr.complete(it) }
                val ret = rr.await()
                // A null receipt means the return did not complete, so nothing is staged or
                // charged.
                if (ret == null) {
                    onDone(null)
                    return@launch
                }
                // The return total is negated so it is carried as a credit, e.g. a 30.0 return
                // becomes -30.0.
                ctx = ExchangeCtx(original.id, ret.transactionId, ret.items, -ret.totalAmount, reason)
            }
            // Attach the original customer to the fresh cart.
            original.customerId?.let { cid ->
                _uiState.value.customersList.firstOrNull { it.id == cid }
                    ?.let { _selectedCustomer.value = it }
            }
            // A price override is passed only when it differs from the product price by more than
            // 0.0005; otherwise null keeps the list price.
            taken.forEach { (p, q, price) ->
                repository.addToCart(p.id, q, if (abs(price - p.price) > 0.0005) price else null)
            }
            val want = taken.sumOf { it.second }
            var tries = 0
            // The loop polls up to 60 times at 50 ms (about 3 s) until the cart quantity reaches
            // the taken total, then proceeds regardless.
            while (tries < 60 && _uiState.value.cartItems.sumOf { it.quantity } < want) {
                delay(50)
                tries++
            }
            pendingExchange = ctx
            checkout(payMethod)
            onDone(null)
            // Keep the pending link for a bounded time, then drop it if it is
            // still this exchange's.
            delay(15_000)
            // Identity comparison leaves alone a link that a later exchange has already replaced.
            if (pendingExchange === ctx) {
                pendingExchange = null
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            pendingExchange = null
            notify(
                t(
                    "Edit failed",
                    "فشل التعديل",
                    "\u098f\u09a1\u09bf\u099f \u09b9\u09af\u09bc\u09a8\u09bf",
                ) + ": " + e.localizedMessage,
            )
            onDone(null)
        }
    }
}
