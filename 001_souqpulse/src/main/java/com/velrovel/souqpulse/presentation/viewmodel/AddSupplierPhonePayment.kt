package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.utils.PurchaseStore

import org.json.JSONObject

/**
 * A supplier payment recorded from the phone, added through PurchaseStore.
 */
private fun addSupplierPhonePayment(company: String, amount: Double, from: String, p: JSONObject) =
    PurchaseStore.addPayment(SupplierPayment(
        companyName = company, amount = amount, whereFrom = from,
        note = p.optString("note"),
        method = p.optString("by").ifBlank { "Phone" } + " (phone)"))
