/*
 * Derives a product's stock at the warehouse and at each branch from its own quantity and a
 * snapshot of branch-stock rows, so no per-location balance is ever stored. index builds a
 * productId → branchId → qty lookup once; stockAt reads it for one location; breakdown calls
 * stockAt for the warehouse and then each branch in list order.
 */
package com.velrovel.souqpulse.domain.model

/**
 * Pure math for the BRANCH model (products.branchId + branchStock table).
 *
 *   branchId = -1    → warehouse-only item (own qty = stockQuantity, held by the warehouse)
 *   branchId =  0    → ALL-BRANCH item: the quantity (stockQuantity) is split between the
 *                      warehouse and branches. Branches holding a share are recorded as rows
 *                      in branchStock. Never counted twice: the warehouse balance is the
 *                      item's quantity minus what the branch rows hold.
 *   branchId >  0    → fixed to that branch (own qty = stockQuantity)
 *
 * Every balance is DERIVABLE, never stored:
 *   allBranches item, by branch : derivable ✓
 *   allBranches item, total     : derivable ✓  (stockQuantity)
 *   allBranches item, warehouse : stockQuantity − Σbranches   ✓ (no column needed)
 *   fixed item                  : stockQuantity for its branch, 0 for others ✓
 */
object BranchStockCalc {

    /** productId → (branchId → qty) for the snapshot. */
    fun index(rows: List<BranchStock>): Map<Long, Map<Long, Int>> =
        rows.groupBy { it.productId }.mapValues { (_, v) -> v.associate { it.branchId to it.qty } }

    /** Qty of [p] attributed to [branchId] (0 = warehouse). */
    fun stockAt(p: Product, branchId: Long, index: Map<Long, Map<Long, Int>>): Int {
        // -1: warehouse-only — own qty to the warehouse, nothing at any branch.
        if (p.branchId == -1L) return if (branchId == 0L) p.stockQuantity else 0
        // 0: ALL-BRANCH — branchStock rows are branch holdings (capped at the item's quantity);
        // the warehouse holds what no row claims.
        if (p.branchId == 0L) {
            // A product with no rows has no branch shares, so the warehouse reads its full
            // quantity and every branch reads 0.
            val rows = index[p.id] ?: emptyMap()
            // Example: quantity 10 with rows {branch 3: 4, branch 5: 8} gives the warehouse 10 −
            // 12 = −2, clamped to 0. Branch 5 reads 8, under the cap of 10, and branch 7 reads 0.
            return if (branchId == 0L) (p.stockQuantity - rows.values.sum()).coerceAtLeast(0)
            else (rows[branchId] ?: 0).coerceAtMost(p.stockQuantity.coerceAtLeast(0))
        }
        // positive: fixed item living in its branch.
        return if (branchId == p.branchId) p.stockQuantity else 0
    }

    /** Warehouse (0) followed by each branch, paired with the quantity held there. */
    fun breakdown(p: Product, branches: List<Branch>, index: Map<Long, Map<Long, Int>>): List<Pair<Long, Int>> =
        (listOf(0L) + branches.map { it.id }).map { b -> b to stockAt(p, b, index) }

    /** Can the user split this item into branch shares? Only an all-branch item (branchId 0);
     *  a warehouse-only (-1) or branch-fixed item belongs wholly to its one location. */
    fun splittable(p: Product): Boolean = p.branchId == 0L
}
