/*
 * Wraps a suspending block so it can be called with a Room transaction scope and still return the
 * block's result.
 */
package com.velrovel.souqpulse.data.repository

import androidx.room.TransactionScope

internal class TransactionBlock(
    private val block: suspend () -> Any?
) {
    // The transaction scope is not passed on; the block runs as is.
    suspend operator fun invoke(scope: TransactionScope<Any?>): Any? = block()
}
