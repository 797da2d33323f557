/*
 * Holds one immutable snapshot of the point-of-sale screen: cart totals with display strings,
 * loyalty, inventory, receipt and report data, branch context and plan features. A new snapshot is
 * made with copy rather than by changing fields in place. allows reads packageFeatures. stockHere
 * and productsHere read branches, stockBranchId, branchStock and inventoryProducts to give a
 * branch-scoped view of the catalogue. productsHere calls stockHere once per product.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.BranchStockCalc
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ProductBranch
import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.ReceiptData

/**
 * Every field has a default, so PosUiState() is a valid empty screen. While branches is empty, the
 * helpers below behave as branchless even if stockBranchId is non-zero.
 */
data class PosUiState(
    val cartItems: List<CartItem> = emptyList(),
    val subtotal: Double = 0.0,
    val discountAmount: Double = 0.0,
    val billDiscountAmount: Double = 0.0,
    val billDiscount: BillDiscount? = null,
    val vatAmount: Double = 0.0,
    val totalAmount: Double = 0.0,
    // Pre-formatted monetary strings
    val formattedSubtotal: String = "",
    val formattedDiscount: String = "",
    val formattedVat: String = "",
    val formattedTotal: String = "",
    
    // Loyalty points
    val selectedCustomer: Customer? = null,
    val pointsRedeemed: Int = 0,
    val pointsEarned: Int = 0,
    val customersList: List<Customer> = emptyList(),

    // Inventory State
    val inventoryProducts: List<Product> = emptyList(),
    val inventorySearchQuery: String = "",

    // Receipt & Reports State
    val lastReceiptData: ReceiptData? = null,
    val settings: PosSettings = PosSettings(),
    val showQuickAddDialogForBarcode: String? = null,
    val transactionsList: List<Transaction> = emptyList(),
    val salesReportPeriod: SalesReportPeriod = SalesReportPeriod.TODAY,
    // Active selectable range for the report (millis). Defaults to the full range.
    val reportFromMillis: Long = 0L,
    val reportToMillis: Long = Long.MAX_VALUE,
    // Pre-filtered list based on the selected report period
    val filteredTransactions: List<Transaction> = emptyList(),
    // Stats precomputed against filteredTransactions
    val reportTotalRevenue: Double = 0.0,
    val reportTotalOrdersCount: Int = 0,
    val reportTotalVat: Double = 0.0,
    val reportAvgOrderValue: Double = 0.0,
    val reportTotalPayouts: Double = 0.0,

    // True while a checkout or other save is running.
    val isCheckoutInProgress: Boolean = false,

    // The active branch. Default 0 means no branch.
    val activeBranchId: Long = 0L,

    // The branch whose shelf backs this screen's products (cart + inventory). A real
    // branch id for a concrete branch, or 0 for the merged "All" stock view.
    val stockBranchId: Long = 0L,

    val activeBranchName: String = "",

    // All branches for this business. Empty until loaded.
    val branches: List<Branch> = emptyList(),

    // Whether the current user is admin.
    val isAdmin: Boolean = false,

    // Reports dialog row-level filters. `reportBranchFilter` null = "All branches".
    // `reportCashierNames` is the list of cashier names offered by the cashier filter.
    val reportBranchFilter: Long? = null,
    val reportCashierFilter: String? = null,
    val reportCashierNames: List<String> = emptyList(),

    // Whether the user may pick a cashier. Defaults to true.
    val canPickCashier: Boolean = true,

    // The active plan's granted features, comma-separated keys, or "all" for an
    // unmetered session. Checked via [allows]. Defaults to "all".
    val packageFeatures: String = "all",

    // Per-branch stock levels: productId → branchId → qty. Empty until loaded.
    val branchStock: Map<Long, Map<Long, Int>> = emptyMap()
) {
    /**
     * Whether the active plan grants [feature]. "all" (or blank) → everything granted.
     * Otherwise the feature must appear in the comma-separated list.
     */
    fun allows(feature: String): Boolean {
        // The match against "all" is exact and case-sensitive, so "ALL" falls through to the list
        // check.
        if (packageFeatures.isBlank() || packageFeatures == "all") return true
        // Each entry is trimmed but the argument is not, and comparison is exact. For example,
        // "reports, loyalty" grants "loyalty" but not " loyalty" or "Loyalty".
        return feature in packageFeatures.split(',').map { it.trim() }
    }

    /** Resolve a product's stock at the active shelf. Branchless mode falls back to the global column. */
    fun stockHere(p: Product): Int =
        if (branches.isEmpty()) p.stockQuantity else BranchStockCalc.stockAt(p, stockBranchId, branchStock)

    /** Products visible at the active shelf, with [stockQuantity] overridden to the per-branch value. */
    fun productsHere(): List<Product> {
        // In branchless mode the list comes back unchanged. Zero-stock products are kept, and no
        // visibility check is applied.
        if (branches.isEmpty()) return inventoryProducts
        // Services show regardless of assignment; the 0-qty hide applies only while a
        // real branch is picked — at 0 ("All") every assigned row shows.
        val hideAtZero = stockBranchId != 0L
        // mapNotNull keeps the original order and drops rows mapped to null. Kept non-service rows
        // are copies, so inventoryProducts itself is never altered.
        return inventoryProducts.mapNotNull { p ->
            val isService = ServiceCharges.isService(p)
            // This is computed for every row, but services are returned as they are, so they keep
            // their own stockQuantity rather than this branch value.
            val atBranch = stockHere(p)
            when {
                // Services are never filtered.
                isService -> p
                // Hide any product not visible at this branch.
                !ProductBranch.visibleAt(p, stockBranchId) -> null
                // This check applies only after visibleAt has passed. With branchStock {5: {2:
                // 0}}, product 5 is hidden when stockBranchId is 2. At stockBranchId 0 the same
                // product stays, with stockQuantity set to whatever stockAt returns.
                hideAtZero && atBranch <= 0 -> null
                else -> p.copy(stockQuantity = atBranch)
            }
        }
    }
}
