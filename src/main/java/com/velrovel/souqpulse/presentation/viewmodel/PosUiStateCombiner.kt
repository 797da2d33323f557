/*
 * Turns one array of upstream flow values, read by fixed index, into a single PosUiState and emits
 * it to the collector. Each time it runs, it first pushes the current package, the admin-lock flag
 * and the day-close minute into PackageFeatures, AdminLock and BusinessDay, and only then reads
 * the limited settings. It then works out the cart totals through CartTotals. Next it narrows the
 * transactions by report period, branch and cashier, and derives every report figure from that
 * narrowed list. The caller's array order is a contract: each index must hold the type cast here.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.ui.components.AdminLock
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.PackageFeatures
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.SubscriptionGuard
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

// Builds the POS UI state from the combined source flows and emits it.
internal suspend fun FlowCollector<PosUiState>.combinePosUiState(values: Array<Any?>) {
        // The casts are unchecked because the array is untyped. A wrong type fails with
        // ClassCastException only when that index is read, and element types inside lists, pairs
        // or maps are not checked at all.
        @Suppress("UNCHECKED_CAST")
        run {
            val cartItems = values[0] as List<CartItem>
            val customer = values[1] as Customer?
            val pointsAndDiscount = values[2] as Pair<Int, BillDiscount?>
            // The points and the bill discount arrive as one Pair, and both go into
            // CartTotals.calculate below.
            val pointsRedeemed = pointsAndDiscount.first
            val billDiscount = pointsAndDiscount.second
            val customersList = values[3] as List<Customer>
            val inventoryProducts = values[4] as List<Product>
            val searchQuery = values[5] as String
            val lastReceipt = values[6] as ReceiptData?
            val sub = values[16] as SubscriptionGuard.Info?
            // Publish the current package before the settings are limited by it.
            PackageFeatures.current = sub
            // Only the limited settings are used from here on and placed in the state; settingsRaw
            // itself is not emitted.
            val settingsRaw = values[7] as PosSettings
            val settings = PackageFeatures.limit(settingsRaw, sub)
            // Publish the admin-lock flag.
            AdminLock.on = settings.adminLockOn
            // The end-of-day rollover point (= day-close time) for BusinessDay. Off → cycles at midnight (0 minutes).
            BusinessDay.closeMinutes = if (settings.dayCloseOn) settings.dayCloseMinutes.coerceIn(0, 1439) else 0
            val quickAddBarcode = values[8] as String?
            val txsList = values[9] as List<Transaction>
            val periodAndRange = values[10] as Pair<SalesReportPeriod, Pair<Long, Long>>
            val period = periodAndRange.first
            val customRange = periodAndRange.second
            // The resulting bounds are used in an inclusive range below, so transactions stamped
            // exactly at fromMillis or toMillis both count.
            val (fromMillis, toMillis) = reportPeriodRange(period, customRange)
            val checkoutInProgress = values[11] as Boolean
            val activeBranchId = values[12] as Long
            val reportBranchFilter = values[13] as Long?
            val staff = values[14] as StaffUser?
            val branches = values[15] as List<Branch>
            // The check ignores case, so "admin" matches; a null staff or a null role yields
            // false.
            val isAdmin = staff?.role.equals("Admin", true)
            val branchStock = values[17] as Map<Long, Map<Long, Int>>
            // Admins get their chosen report filter, where null means all branches; everyone else
            // is pinned to the active branch, so for them the filter is never null.
            val effectiveBranchFilter = if (isAdmin) reportBranchFilter else activeBranchId

            // Swaps the held customer for the same-id entry in the latest list so that shown
            // details stay current, and keeps the held copy if no entry matches.
            val freshCustomer = customer?.let { c -> customersList.find { it.id == c.id } ?: c }
            val totals = CartTotals.calculate(cartItems, pointsRedeemed, settings, billDiscount)

            // Admins, managers and sessions without staff follow the cashier picker;
            // anyone else is locked to their own name.
            val canPickCashier = isAdmin || staff?.role.equals("Manager", true) || staff == null
            // For pickers, the value at index 18 is used as-is, and null means all cashiers. For
            // others, the value is their trimmed name; a blank name yields null, which leaves the
            // cashier filter off.
            val effectiveCashier = if (canPickCashier) values[18] as String?
                else staff?.name?.trim()?.takeIf { it.isNotBlank() }

            // Narrow the transactions to the report period and branch.
            val periodTxs = txsList
                .filter { it.timestampMillis in fromMillis..toMillis }
                .filter { effectiveBranchFilter == null || it.branchId == effectiveBranchFilter }
            // Payouts and returns do not feed the cashier picker.
            val saleTxs = periodTxs.filter { !it.isPayout && !it.isReturn }
            // Built before the cashier filter is applied, so the picker still lists every cashier
            // in the period and branch while one is selected. distinct is case-sensitive, so "Ali"
            // and "ali" both appear.
            val cashierNames = saleTxs
                .map { it.cashierName.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .sortedBy { it.lowercase() }
            val filteredTxs = periodTxs.filter {
                // Stored names are trimmed and compared ignoring case, so " Sara " matches "sara".
                effectiveCashier == null ||
                    it.cashierName.trim().equals(effectiveCashier, ignoreCase = true)
            }
            // Returns stay in this list, so their amounts enter the revenue and VAT sums while the
            // invoice count below skips them.
            val positiveTxs = filteredTxs.filter { !it.isPayout }
            val payoutTxs = filteredTxs.filter { it.isPayout }
            val reportTotalRevenue = CurrencyUtils.round3(positiveTxs.sumOf { it.totalAmount })
            /** Number of invoices: excludes returns (a return is not a sale). */
            val reportTotalOrdersCount = positiveTxs.count { !it.isReturn }
            /** The VAT portion of revenue within the period. */
            val reportTotalVat = CurrencyUtils.round3(positiveTxs.sumOf { it.vatAmount })
            // Average order value = total revenue ÷ number of sale invoices (excluding returns). Zero if no orders.
            val reportAvgOrderValue = if (reportTotalOrdersCount > 0)
                // The already-rounded revenue is divided, e.g. 10.5 over 4 invoices gives 2.625.
                CurrencyUtils.round3(reportTotalRevenue / reportTotalOrdersCount)
            else 0.0
            // Only CASH payouts count toward the payout total.
            val payoutCash = payoutTxs.filter { Expenses.wayOf(it) == "CASH" }
            // abs adds payouts as magnitudes whatever their sign, e.g. -5.0 and -2.5 give 7.5.
            val reportTotalPayouts = CurrencyUtils.round3(payoutCash.sumOf { abs(it.totalAmount) })

            // The terminal's branch is used when it is 0 or an existing branch; otherwise the active branch.
            val computerBranchId = settings.computerBranchId
                .takeIf { it == 0L || (it > 0L && branches.any { b -> b.id == it }) } ?: activeBranchId

            // Arguments are positional and must follow PosUiState's constructor order. The branch
            // name is empty when the active id matches no branch, and the feature scope falls back
            // to "all" when there is no package or its features are blank.
            emit(
                PosUiState(
                    cartItems,
                    totals.subtotal,
                    totals.discountAmount,
                    totals.billDiscountAmount,
                    billDiscount,
                    totals.vatAmount,
                    totals.totalAmount,
                    CurrencyUtils.formatAmount(totals.subtotal,          settings.currencySymbol),
                    CurrencyUtils.formatAmount(totals.discountAmount,    settings.currencySymbol),
                    CurrencyUtils.formatAmount(totals.vatAmount,         settings.currencySymbol),
                    CurrencyUtils.formatAmount(totals.totalAmount,       settings.currencySymbol),
                    freshCustomer,
                    totals.pointsUsed,
                    totals.pointsEarned,
                    customersList,
                    inventoryProducts,
                    searchQuery,
                    lastReceipt,
                    settings,
                    quickAddBarcode,
                    txsList,
                    period,
                    fromMillis,
                    toMillis,
                    filteredTxs,
                    reportTotalRevenue,
                    reportTotalOrdersCount,
                    reportTotalVat,
                    reportAvgOrderValue,
                    reportTotalPayouts,
                    checkoutInProgress,
                    activeBranchId,
                    computerBranchId,
                    branches.find { it.id == activeBranchId }?.name.orEmpty(),
                    branches,
                    isAdmin,
                    effectiveBranchFilter,
                    effectiveCashier,
                    cashierNames,
                    canPickCashier,
                    // Effective feature scope of the current package.
                    sub?.features?.takeIf { it.isNotBlank() } ?: "all",
                    branchStock
                )
            )
        }
}
