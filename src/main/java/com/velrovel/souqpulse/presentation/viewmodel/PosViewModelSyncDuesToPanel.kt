/*
 * Builds one JSON snapshot of the owing customers, a full customer list and the current due
 * payments, and sends it to the panel only when it differs from the last successful push. The
 * lastDuesJson field on PosViewModel carries that state from one call to the next.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.PreviousDues
import com.velrovel.souqpulse.utils.WebSyncManager
import com.velrovel.souqpulse.utils.syncDues

/**
 * Push every customer due balance to the panel; de-duped via lastDuesJson.
 */
internal suspend fun PosViewModel.syncDuesToPanel(
    customers: List<Customer>, uid: String, settings: PosSettings, url: String,
    dues: Map<Long, Double>
) {
    // Only customers that still owe; the previous-dues part is capped at the current due.
    val rows = customers.filter { (dues[it.id] ?: 0.0) > 0.0005 }.map {
        val d = dues[it.id] ?: 0.0
        // With a due of 50.0 and 80.0 in recorded previous dues, the previous part sent is 50.0.
        WebSyncManager.DueRow(it.id, it.name, it.phone, d, it.dueDate, it.lastRemindedDate,
            kotlin.math.min(PreviousDues.byCustomer[it.id] ?: 0.0, d))
    }
    // Every named customer, listed without a balance.
    val allCustomers = customers.filter { it.name.isNotBlank() }.map {
        // A zero balance and empty date fields mark these as plain listing rows.
        WebSyncManager.DueRow(it.id, it.name, it.phone, 0.0, "", "")
    }
    val json = WebSyncManager.duesJson(
        uid, rows, settings.duePayNumber, settings.duePayDetails, settings.currencySymbol,
        settings.whatsappCountryCode, settings.duePayName, settings.duePayBank,
        allCustomers, _duePayments.value
    )
    if (json == lastDuesJson) return
    val r = WebSyncManager.syncDues(url, settings.cPanelSecretKey, json)
    if (r.first) lastDuesJson = json // only mark as synced on success, so a later change re-pushes
}
