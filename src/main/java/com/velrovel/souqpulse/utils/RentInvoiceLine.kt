package com.velrovel.souqpulse.utils

/** One line on the rental invoice: [name] is the unit, [detail] describes it. */
data class RentInvoiceLine(val name: String, val detail: String, val rate: String, val amount: Double, val deposit: Double)
