/*
 * Flow collector that rebuilds Expenses.shopTypes from each emitted setting's expenseTypes through
 * Expenses.shopList.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Expenses

import kotlinx.coroutines.flow.FlowCollector

object ExpenseTypesSink : FlowCollector<PosSettings> {
    override suspend fun emit(value: PosSettings) {
        Expenses.shopTypes = Expenses.shopList(value.expenseTypes)
    }
}
