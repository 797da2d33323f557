package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.DuePayment
import com.velrovel.souqpulse.domain.model.PeriodMoney
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.ServiceJob
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.domain.model.UsedBuy

/** Extra data for the totals detail rows; every part defaults to empty or null. */
class TotalsExtra(
    val jobs: List<ServiceJob> = emptyList(),
    val duePayments: List<DuePayment> = emptyList(),
    val cashIn: List<DuePayment> = emptyList(),
    /** Outstanding due amount per customer id. */
    val customerDues: Map<Long, Double> = emptyMap(),
    /** Money figures for the selected period, if available. */
    val period: PeriodMoney? = null,
    /** All-time counterpart of [period]. */
    val allTime: PeriodMoney? = null,
    val purchases: List<Purchase> = emptyList(),
    val supplierPayments: List<SupplierPayment> = emptyList(),
    val supplierReturns: List<SupplierReturn> = emptyList(),
    val usedBuys: List<UsedBuy> = emptyList(),
)
