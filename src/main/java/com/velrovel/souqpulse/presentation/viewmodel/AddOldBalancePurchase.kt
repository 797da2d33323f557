/*
 * Builds a single-line, unpaid purchase for a supplier's carried-forward balance and saves it with
 * PurchaseStore. The company name is trimmed, the bill number and line name are localized through
 * t, and the purchase is tagged with the active branch.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.PurchaseStore

/**
 * Record an old/carried-forward balance for [supplier] as a single-line purchase and return it.
 * The staff name falls back to the cashier name when no active staff user name is set.
 */
internal suspend fun PosViewModel.addOldBalancePurchase(
    supplier: Supplier,
    amount: Double,
): Purchase {
    // The amount is rounded by round3 and booked as quantity 1, so the line cost equals the
    // rounded amount. paidNow is 0.0, so the whole amount stays open.
    val purchase = Purchase(
        supplierCompany = supplier.company.trim(),
        sellerName = supplier.sellerName,
        sellerPhone = supplier.phone,
        supplierInvoiceNo = t("Old balance (before GPOS)", "رصيد قديم (قبل GPOS)", "আগের বাকি (GPOS-এর আগে)"),
        receivedBy = _activeStaffUser.value?.name?.takeIf { it.isNotBlank() } ?: settings.value.cashierName,
        items = listOf(
            PurchaseLine(
                barcode = "OLD-BALANCE",
                name = t("Old balance", "رصيد قديم", "আগের বাকি"),
                quantity = 1,
                unitCost = CurrencyUtils.round3(amount),
            ),
        ),
        paidNow = 0.0,
        branchId = activeBranchId.value.toLong(),
    )
    // Returns the Purchase that PurchaseStore.add yields, not the locally built object.
    return PurchaseStore.add(purchase)
}
