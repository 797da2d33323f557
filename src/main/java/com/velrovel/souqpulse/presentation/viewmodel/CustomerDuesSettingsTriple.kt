/*
 * Combines the customers, the Long-keyed dues map and the settings into one Triple, returned in
 * that order.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.DuePayment

class CustomerDuesSettingsTriple {
    suspend operator fun invoke(
        cs: List<Customer>,
        dues: Map<Long, Double>,
        s: PosSettings,
        duePayments: List<DuePayment>,
    ): Triple<List<Customer>, Map<Long, Double>, PosSettings> = Triple(cs, dues, s)
}
