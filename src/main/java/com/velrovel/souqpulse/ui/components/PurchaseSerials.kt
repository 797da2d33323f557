/*
 * Holds one mutable process-wide boolean flag, true until set otherwise.
 */
package com.velrovel.souqpulse.ui.components

/** Runtime switch for the purchase-import serials options; on by default. */
internal object PurchaseSerials {
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    @Volatile var on: Boolean = true
}
