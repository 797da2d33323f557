package com.velrovel.souqpulse.ui.components

/** Totals for one supplier: bill count, amounts bought, paid and returned, and everything owed. */
internal class SupplierSummary(val bills: Int, val bought: Double, val paid: Double, val returned: Double, val owedAll: Double)
