package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.utils.PurchaseStore

import org.json.JSONObject

/**
 * A supplier payment recorded from the phone, added through PurchaseStore.
 */
internal fun addSupplierPhonePayment(company: String, amount: Double, from: String, p: JSONObject) =
    PurchaseStore.addPayment(SupplierPayment(
        supplierCompany = company, amount = amount, paidFrom = from,
        note = p.optString("note"),
        paidBy = p.optString("by").ifBlank { "Phone" } + " (phone)"))
