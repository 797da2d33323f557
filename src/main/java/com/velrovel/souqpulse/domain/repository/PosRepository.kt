/*
 * Defines the data-access contract for a point-of-sale app. It covers the product catalogue and
 * per-branch stock, the cart, customers, checkout, drawer payouts, returns, mirrored remote sales
 * and a customer credit ledger. Flow members emit live data, while suspend members answer once.
 * Most members have default bodies that do nothing or return an empty, zero, false or null value,
 * so an implementation must override only the abstract ones. The lookups by barcode, scope, serial
 * and id all scan getAllProductsList, and receiveStock chains changeBranchStock, getProductById
 * and updateProduct, so what these defaults do depends on which of those members an implementation
 * overrides.
 */
package com.velrovel.souqpulse.domain.repository

import com.velrovel.souqpulse.domain.model.BranchStock
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.DuePayment
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ProductBranch
import com.velrovel.souqpulse.domain.model.Transaction
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface PosRepository {
    // ── Catalogue ───────────────────────────────────────────────────────
    fun getAllProducts(): Flow<List<Product>>
    /**
     * With this empty default, every default lookup built on the list finds nothing.
     * getProductByBarcodeAt then relies on its fallback, and the scope, serial and id lookups
     * return null.
     */
    suspend fun getAllProductsList(): List<Product> = emptyList() // one-shot list, not a Flow
    /**
     * Abstract, and used as the fallback of getProductByBarcodeAt whenever the per-branch pick
     * gives no result.
     */
    suspend fun getProductByBarcode(barcode: String): Product?

    /** Barcode lookup that prefers the line [ProductBranch.pick] chooses for
     *  [activeBranchId] among the products sharing this barcode. Falls back to
     *  [getProductByBarcode] when none is picked. */
    suspend fun getProductByBarcodeAt(barcode: String, activeBranchId: Long): Product? {
        // Keeps every product that carries this exact barcode, since several lines of one item can
        // share a barcode; ProductBranch.pick then chooses among them for activeBranchId.
        val matches = getAllProductsList().filter { it.barcode == barcode }
        // The elvis fallback runs whenever pick returns null. With the default empty
        // getAllProductsList, this method therefore behaves exactly like getProductByBarcode.
        return ProductBranch.pick(matches, activeBranchId) ?: getProductByBarcode(barcode)
    }

    /** Barcode lookup within one branch *scope*, never falling back to another
     *  shop's line of the product. */
    suspend fun getProductByBarcodeInScope(barcode: String, scope: Long): Product? =
        getAllProductsList().firstOrNull { it.barcode == barcode && ProductBranch.scopeOf(it) == scope }

    /** First product whose comma-separated serial numbers contain [serial]
     *  (trimmed, case-insensitive); a blank [serial] matches nothing. */
    suspend fun getProductBySerial(serial: String): Product? =
        getAllProductsList().firstOrNull { p ->
            p.serialNumber.split(',').any { it.trim().equals(serial.trim(), ignoreCase = true) } &&
                serial.isNotBlank()
        }

    /**
     * Finds the id by a linear scan of the whole product list on each call. It returns null both
     * for an unknown id and when getAllProductsList keeps its empty default.
     */
    suspend fun getProductById(id: Long): Product? =
        getAllProductsList().firstOrNull { it.id == id }

    /**
     * Abstract. Unlike receiveStock, which adds to stock through updateProduct, this sets the
     * price and stock quantity directly.
     */
    suspend fun updateProductStockAndPrice(productId: Long, price: Double, stockQuantity: Int)

    /** Per-branch stock quantities; emits an empty list by default. */
    fun getBranchStock(): Flow<List<BranchStock>> = flowOf(emptyList())

    /** Change this product's stock at one branch by [delta]. No-op by default. */
    suspend fun changeBranchStock(productId: Long, branchId: Long, delta: Int) {}

    /** Inventory audit: set the stock to counted per-branch quantities in one
     *  pass ([mainQty] = main shop, [perBranch] = branch id → counted qty).
     *  No-op by default. */
    suspend fun setBranchStock(productId: Long, mainQty: Int, perBranch: Map<Long, Int>) {}

    /** Receive inventory: add [quantity] to stock and set the purchase cost when
     *  [unitCost] is positive. A positive [sellPrice] also updates the selling
     *  price. A non-zero [branchId] additionally credits the stock to that
     *  branch via [changeBranchStock]; 0 = no branch known, total only. */
    suspend fun receiveStock(productId: Long, quantity: Int, unitCost: Double, sellPrice: Double, branchId: Long = 0L) {
        // The branch credit comes first and does not depend on the lookup below. A non-zero
        // branchId therefore reaches changeBranchStock even when the product id is then not found.
        if (branchId != 0L) changeBranchStock(productId, branchId, quantity)
        // An unknown product ends the call quietly, leaving the total stock, cost and price
        // untouched.
        val p = getProductById(productId) ?: return
        // Example: stock 10, quantity 5, unitCost 0 and sellPrice 12.5 give stock 15, the old
        // costPrice and price 12.5. Because the default updateProduct does nothing, the new totals
        // are stored only where updateProduct is overridden.
        updateProduct(p.copy(
            stockQuantity = p.stockQuantity + quantity,
            costPrice = if (unitCost > 0) unitCost else p.costPrice,
            price = if (sellPrice > 0) sellPrice else p.price
        ))
    }
    /**
     * Abstract, unlike the add, update and delete members below, which default to doing nothing.
     */
    suspend fun searchProducts(query: String): List<Product>
    /**
     * The default stores nothing and returns 0. Because the default importProducts calls this once
     * per item, an implementation must override it for that import to keep anything.
     */
    suspend fun addProduct(product: Product): Long = 0L
    suspend fun updateProduct(product: Product) {}
    suspend fun deleteProduct(productId: Long) {}
    /**
     * The default does nothing. Callers get no error when an implementation leaves it out.
     */
    suspend fun deleteAllProducts() {}

    /** Per-section record counts for the erase page. Empty by default. */
    suspend fun shopDataCounts(): Map<String, Int> = emptyMap()

    /** Erase the selected sections [kinds], backing them up into [backupDir].
     *  No-op by default. */
    suspend fun clearShopData(kinds: Set<String>, backupDir: File) {}

    /** Delete transactions completely. No-op by default. */
    suspend fun deleteTransactions(ids: List<Long>, paidAtInvoice: List<Long> = emptyList()) {}

    /** Backup: copy the database to [target]. No-op by default. */
    suspend fun copyDatabaseTo(target: File) {}

    /** Restore/import a list of products into the catalogue. Default impl just
     *  adds each item in turn. */
    suspend fun importProducts(products: List<Product>) { products.forEach { addProduct(it) } }

    // ── Cart ────────────────────────────────────────────────────────────
    fun getActiveCartItems(): Flow<List<CartItem>>
    /**
     * Abstract, so each implementation decides how quantity, the optional price override and
     * mergeSamePrice combine. A call with only productId adds one unit with no custom price and
     * mergeSamePrice off.
     */
    suspend fun addToCart(productId: Long, quantity: Int = 1, customUnitPrice: Double? = null, mergeSamePrice: Boolean = false)
    /**
     * Abstract, and the line is addressed by its cart line id rather than its product id.
     */
    suspend fun updateCartItemQuantity(cartItemId: Long, quantity: Int)

    /** Edit the unit price of this cart line. */
    suspend fun updateCartItemPrice(cartItemId: Long, unitPrice: Double)
    /**
     * Abstract, and like the price edit above it changes one cart line by its id.
     */
    suspend fun updateCartItemNote(cartItemId: Long, note: String)
    suspend fun removeCartItem(cartItemId: Long)
    /**
     * Abstract, and it empties the whole active cart, the list that getActiveCartItems emits.
     */
    suspend fun clearCart()

    // ── Customers ───────────────────────────────────────────────────────
    fun getAllCustomers(): Flow<List<Customer>>
    /**
     * The default returns 0 without saving, so a caller cannot tell an unsaved customer from a
     * stored one by this result alone.
     */
    suspend fun addCustomer(customer: Customer): Long = 0L
    /**
     * The default returns null for every id, the same answer as for a customer that does not
     * exist.
     */
    suspend fun getCustomerById(id: Long): Customer? = null
    suspend fun searchCustomers(query: String): List<Customer> = emptyList()
    /**
     * Takes the new points total rather than a change to add, and the default does nothing.
     */
    suspend fun updateCustomerPoints(customerId: Long, newPoints: Int) {}
    /**
     * Replaces both name and phone in one call, and the default does nothing.
     */
    suspend fun updateCustomer(customerId: Long, name: String, phone: String) {}
    /**
     * The date is passed as a plain String, and this layer applies no format to it. The default
     * does nothing.
     */
    suspend fun setCustomerDueDate(customerId: Long, date: String) {}
    /**
     * Takes its date as a String, like the due date above, and the default does nothing.
     */
    suspend fun setCustomerLastReminded(customerId: Long, date: String) {}

    // ── Checkout ────────────────────────────────────────────────────────
    /** Record a sale of [cartItems]; returns the generated transaction id.
     *  [cashierName] names who rang it and [branchId] the shop it belongs to;
     *  [timestampMillis] carries an explicit time for the record. */
    suspend fun checkout(
        subtotal: Double,
        vatAmount: Double,
        totalAmount: Double,
        paymentMethod: String,
        customerId: Long?,
        pointsRedeemed: Int,
        pointsEarned: Int,
        cartItems: List<CartItem>,
        discountAmount: Double = 0.0,
        tenderedAmount: Double = 0.0,
        changeDue: Double = 0.0,
        cashierName: String = "",
        branchId: Long = 0L,
        timestampMillis: Long = 0L,
        stockBranchId: Long = -1L
    ): Long

    // ── Cash register payouts ───────────────────────────────────────────
    /** Persist one "paid out of the drawer" entry; returns its id (0 by
     *  default). */
    suspend fun recordPayout(amount: Double, reason: String, cashierName: String = "", branchId: Long = 0L, remoteRef: String = "", timestampMillis: Long = 0L): Long = 0L

    /** Edit a payout matched by its [reason] and [amount]; [newReason]
     *  defaults to the current reason. Returns false by default. */
    suspend fun changePayout(reason: String, amount: Double, newReason: String = reason): Boolean = false

    /** Edit one payout addressed by [id] / [remoteRef]. Returns false by
     *  default. */
    suspend fun changePayoutAt(id: Long, remoteRef: String, amount: Double, reason: String): Boolean = false

    /** Change the payment method of a sale. Returns false by default. */
    suspend fun changeSaleMethod(id: Long, method: String): Boolean = false

    /** Change the payment method of a return. Returns false by default. */
    suspend fun changeReturnMethod(id: Long, method: String): Boolean = false

    /**
     * Abstract, like getAllProducts, getActiveCartItems and getAllCustomers, so every
     * implementation must supply it. getBranchStock and getDuePayments, by contrast, default to a
     * single empty list.
     */
    fun getAllTransactions(): Flow<List<Transaction>>

    // ── Returns ─────────────────────────────────────────────────────────────
    /** Record a (partial) return against an original sale.
     *  [lines] = (original sale line, qty returned). Returns the new return's
     *  id (0 by default). */
    suspend fun recordReturn(
        original: Transaction,
        lines: List<Pair<CartItem, Int>>,
        refundSubtotal: Double,
        refundVat: Double,
        refundTotal: Double,
        method: String,
        cashierName: String,
        branchId: Long,
        reason: String = ""
    ): Long = 0L

    // ── Sale mirroring ──────────────────────────────────────────────────────
    /** True if a sale with this [remoteRef] already exists; false by default. */
    suspend fun hasRemoteSale(remoteRef: String): Boolean = false

    /** Write one sale whose lines were resolved by the caller. Returns the
     *  sale's id, 0 by default. */
    suspend fun recordRemoteSale(
        remoteRef: String,
        timestampMillis: Long,
        lines: List<RemoteSaleLine>,
        subtotal: Double,
        vat: Double,
        total: Double,
        paymentMethod: String,
        customerId: Long?,
        tendered: Double,
        change: Double,
        cashierName: String
    ): Long = 0L

    // ── Due payments ledger (credit customers) ──────────────────────────────
    /** Live customer-credit ledger. Defaults to empty, so callers can collect it
     *  unconditionally. */
    fun getDuePayments(): Flow<List<DuePayment>> = flowOf(emptyList())

    /** Record a payment a credit customer made against their dues. Returns the
     *  new payment's id (0 by default). */
    suspend fun recordDuePayment(
        customerId: Long,
        amount: Double,
        cashierName: String = "",
        note: String = "",
        branchId: Long = 0L,
        timestampMillis: Long = 0L
    ): Long = 0L
}
