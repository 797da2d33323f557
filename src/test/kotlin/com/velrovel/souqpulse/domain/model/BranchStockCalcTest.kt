/*
 * Checks how BranchStockCalc splits a product's quantity between the warehouse (the 0 key) and
 * each branch, using BranchStock rows indexed once for the class. It covers an item shared across
 * branches, one fixed to a single branch, and a warehouse-only item.
 */
package com.velrovel.souqpulse.domain.model

import kotlin.test.Test
import kotlin.test.assertEquals

class BranchStockCalcTest {
    /**
     * Product 1 has 4 at branch 3 and 8 at branch 5. Product 2 has 1 at branch 3. Branch 7 has no
     * row.
     */
    private val rows = BranchStockCalc.index(listOf(BranchStock(1, 3, 4), BranchStock(1, 5, 8), BranchStock(2, 3, 1)))
    private val branches = listOf(Branch(3, "North"), Branch(5, "South"), Branch(7, "East"))

    @Test
    fun allBranchItemIsSplitWithoutCountingTwice() {
        val shared = Product(id = 1, barcode = "1", name = "Tea", price = 1.0, stockQuantity = 10, branchId = 0)
        // Rows hold 12 of 10: the warehouse is clamped at 0, each branch is capped at the item's quantity.
        assertEquals(listOf(0L to 0, 3L to 4, 5L to 8, 7L to 0), BranchStockCalc.breakdown(shared, branches, rows))
        val plenty = shared.copy(stockQuantity = 20)
        // With a quantity of 20 against 12 in rows, the warehouse keeps 20 - 12 = 8.
        assertEquals(8, BranchStockCalc.stockAt(plenty, 0, rows))
    }

    @Test
    fun fixedAndWarehouseItemsLiveInOnePlace() {
        val fixed = Product(id = 2, barcode = "2", name = "Rice", price = 1.0, stockQuantity = 6, branchId = 5)
        // The fixed item shows its full 6 at branch 5 and 0 at branch 3, even though a row puts 1
        // of product 2 at branch 3.
        assertEquals(listOf(0L to 0, 3L to 0, 5L to 6, 7L to 0), BranchStockCalc.breakdown(fixed, branches, rows))
        val warehouse = fixed.copy(branchId = -1)
        // branchId -1 puts the whole quantity under the warehouse key 0.
        assertEquals(listOf(0L to 6, 3L to 0, 5L to 0, 7L to 0), BranchStockCalc.breakdown(warehouse, branches, rows))
    }
}
