/*
 * Binds one transaction to a pick callback so it can be run later without arguments.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Transaction

internal class PickTransactionAction(private val onPick: (Transaction) -> Unit, private val tx: Transaction) : () -> Unit {
    override fun invoke() {
        onPick(tx)
    }
}
