/*
 * Keeps the whole point-of-sale state in memory: products, customers, the active cart,
 * transactions, per-branch stock and due payments. Each of these is a MutableStateFlow whose value
 * is replaced with a new list or map on every change, so collectors of the exposed flows see each
 * update. A sale goes through checkout, which checks that the lines are still in the cart, lowers
 * product and branch stock, adjusts loyalty points, prepends a Transaction and removes the charged
 * lines. Returns, remote sales and payouts also prepend transactions, with refunds and payouts
 * stored as negative totals. A product's stockQuantity holds its full total, and the branch map
 * holds the shares of non-zero branches.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.domain.model.BranchStock
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.domain.repository.PosRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * Nothing here is persisted, so all data lives only as long as this instance. Every write reads
 * the current value and assigns a whole new collection.
 */
class InMemoryPosRepository : PosRepository {

    /**
     * The seed products use ids 1 to 7. The product counter starts at 100, so the first added or
     * imported product gets id 101 and cannot collide with them.
     */
    private val initialProducts = listOf(
        Product(1, "123456", "Omani Halwa Deluxe", 6.0, "Sweets", 50),
        Product(2, "101", "Omani Oudh Incense", 12.5, "Perfumes", 30),
        Product(3, "102", "Al Waha Karak Tea 250g", 1.8, "Beverages", 100),
        Product(4, "103", "Omani Kahwa Coffee 500g", 4.5, "Beverages", 40),
        Product(5, "104", "Royal Omani Dates 1kg", 8.0, "Groceries", 60),
        Product(6, "105", "Fresh Omani Laban 1L", 0.5, "Dairy", 80),
        Product(7, "106", "Oman Mineral Water 1.5L", 0.2, "Beverages", 200)
    )

    private val initialCustomers = listOf(
        Customer(1, "Yusuf Rahimi", "+968 90000001", 150),
        Customer(2, "Layla Qasemi", "+968 90000002", 300),
        Customer(3, "Omar Tahiri", "+968 90000003", 80)
    )

    /**
     * The product list starts as the seed list. Writers replace it with new lists and never change
     * it in place.
     */
    private val productsState = MutableStateFlow(initialProducts)
    private val customersState = MutableStateFlow(initialCustomers)
    private val cartItemsState = MutableStateFlow<List<CartItem>>(emptyList())
    private val transactionsState = MutableStateFlow<List<Transaction>>(emptyList())

    /**
     * The cart counter is post-incremented, so the first cart line id is 1. The other counters are
     * pre-incremented, so their first new id is 101.
     */
    private var cartItemCounter = 1L
    private var transactionCounter = 100L
    private var productCounter = 100L
    private var customerCounter = 100L

    // (productId, branchId) → qty. A missing pair counts as 0; branch 0 is
    // never stored.
    private val branchStockState = MutableStateFlow<Map<Pair<Long, Long>, Int>>(emptyMap())

    /**
     * Turns each stored ((productId, branchId), qty) entry into a BranchStock. Branches with no
     * stored entry do not appear, even though they count as 0.
     */
    override fun getBranchStock(): Flow<List<BranchStock>> = branchStockState.map { m ->
        m.map { (k, v) ->
            com.velrovel.souqpulse.domain.model.BranchStock(k.first, k.second, v)
        }
    }

    /**
     * Only the branch map changes here, never a product's stockQuantity; checkout and recordReturn
     * adjust the product separately. For example, a stored 3 with delta -5 becomes 0, not -2, and
     * a missing key with delta +4 stores 4.
     */
    override suspend fun changeBranchStock(productId: Long, branchId: Long, delta: Int) {
        if (branchId == 0L) return // central pool is products.stockQuantity
        val key = productId to branchId
        val cur = branchStockState.value[key] ?: 0
        branchStockState.value = branchStockState.value + (key to (cur + delta).coerceAtLeast(0))
    }

    override suspend fun setBranchStock(
        productId: Long,
        mainQty: Int,
        perBranch: Map<Long, Int>
    ) {
        // Branch 0 is dropped and negative quantities are raised to 0, so a zero row is still
        // stored. For example, perBranch {0:9, 2:3, 3:-1} becomes {2:3, 3:0}.
        val clean = perBranch.filterKeys { it != 0L }
            .mapValues { it.value.coerceAtLeast(0) }
        // All existing rows for this product are discarded, so branches missing from perBranch
        // lose their stock entirely. Rows of other products are kept.
        val others = branchStockState.value.filterKeys { it.first != productId }
        branchStockState.value = others +
            clean.map { (bid, qty) -> (productId to bid) to qty }
        productsState.value = productsState.value.map {
            if (it.id == productId)
                // The product total is rebuilt as the main quantity plus the branch shares. With
                // mainQty 5 and the clean map {2:3, 3:0}, stockQuantity becomes 8.
                it.copy(stockQuantity = mainQty.coerceAtLeast(0) + clean.values.sum())
            else it
        }
    }

    /**
     * Returns a read-only view of the same state, so the latest list is replayed to each new
     * collector.
     */
    override fun getAllProducts(): Flow<List<Product>> = productsState.asStateFlow()

    override suspend fun getAllProductsList(): List<Product> = productsState.value

    /**
     * Matches the barcode exactly. If several products share a barcode, the earliest in the list
     * wins.
     */
    override suspend fun getProductByBarcode(barcode: String): Product? {
        return productsState.value.find { it.barcode == barcode }
    }

    /**
     * Any id on the incoming product is ignored and replaced by the next counter value.
     */
    override suspend fun addProduct(product: Product): Long {
        val newId = ++productCounter
        val newProduct = product.copy(id = newId)
        productsState.value = productsState.value + newProduct
        return newId
    }

    /**
     * Replaces the whole stored product whose id matches. An unknown id changes nothing, and
     * branch rows are left untouched.
     */
    override suspend fun updateProduct(product: Product) {
        productsState.value = productsState.value.map {
            if (it.id == product.id) product else it
        }
    }

    /**
     * The product's branch rows are removed together with it, so getBranchStock stops listing
     * them. Cart lines and past transactions keep their own product copies.
     */
    override suspend fun deleteProduct(productId: Long) {
        productsState.value = productsState.value.filterNot { it.id == productId }
        branchStockState.value = branchStockState.value.filterKeys { it.first != productId }
    }

    override suspend fun deleteAllProducts() {
        productsState.value = emptyList()
        branchStockState.value = emptyMap()
    }

    /**
     * Works as an upsert by barcode. A known barcode keeps the stored id and takes every other
     * field from the import; an unknown barcode gets a new id. Two imported rows with the same new
     * barcode end as one product, because the second finds the first and overwrites it.
     */
    override suspend fun importProducts(products: List<Product>) {
        val currentProducts = productsState.value.toMutableList()
        for (p in products) {
            val idx = currentProducts.indexOfFirst { it.barcode == p.barcode }
            if (idx >= 0) {
                currentProducts[idx] = p.copy(id = currentProducts[idx].id)
            } else {
                val newId = ++productCounter
                currentProducts.add(p.copy(id = newId))
            }
        }
        productsState.value = currentProducts
    }

    /**
     * Sets the stock total directly, without touching the branch map. The branch shares may then
     * no longer add up to it.
     */
    override suspend fun updateProductStockAndPrice(productId: Long, price: Double, stockQuantity: Int) {
        productsState.value = productsState.value.map {
            if (it.id == productId) it.copy(price = price, stockQuantity = stockQuantity) else it
        }
    }

    /**
     * A blank query, after trimming, returns every product. Otherwise the match is a
     * case-insensitive substring test on name, barcode or category; for example, "tea" matches the
     * product named "Al Waha Karak Tea 250g".
     */
    override suspend fun searchProducts(query: String): List<Product> {
        val q = query.trim()
        if (q.isBlank()) return productsState.value
        return productsState.value.filter {
            it.name.contains(q, ignoreCase = true) ||
                    it.barcode.contains(q, ignoreCase = true) ||
                    it.category.contains(q, ignoreCase = true)
        }
    }

    override fun getActiveCartItems(): Flow<List<CartItem>> = cartItemsState.asStateFlow()

    override suspend fun addToCart(
        productId: Long,
        quantity: Int,
        customUnitPrice: Double?,
        mergeSamePrice: Boolean
    ) {
        // An unknown product id leaves the cart unchanged without any error. The line keeps the
        // Product object found now, so later edits to that product do not reach it.
        val product = productsState.value.find { it.id == productId } ?: return
        val currentCart = cartItemsState.value.toMutableList()
        val finalUnitPrice = customUnitPrice ?: product.price

        // Find item with same product + custom price
        val existingIndex = currentCart.indexOfFirst {
            // With no custom price, the first line of that product matches whatever its unit
            // price. With a custom price, only a line at exactly that unit price matches.
            it.product.id == productId && (customUnitPrice == null || it.unitPrice == finalUnitPrice)
        }

        // A custom-priced add merges only when mergeSamePrice is set. For example, with a line at
        // 6.0, adding at custom price 5.0 creates a new line, and adding again at 5.0 with merge
        // set raises that second line's quantity.
        if (existingIndex >= 0 && (customUnitPrice == null || mergeSamePrice)) {
            val existing = currentCart[existingIndex]
            val newQty = existing.quantity + quantity
            currentCart[existingIndex] = existing.copy(quantity = newQty)
        } else {
            val newCartItemId = cartItemCounter++
            currentCart.add(
                CartItem(
                    id = newCartItemId,
                    product = product,
                    quantity = quantity,
                    unitPrice = finalUnitPrice
                )
            )
        }
        cartItemsState.value = currentCart
    }

    /**
     * A quantity of zero or less deletes the line, so the cart never keeps a line with a
     * non-positive quantity set through this method.
     */
    override suspend fun updateCartItemQuantity(cartItemId: Long, quantity: Int) {
        if (quantity <= 0) {
            removeCartItem(cartItemId)
            return
        }
        cartItemsState.value = cartItemsState.value.map {
            if (it.id == cartItemId) it.copy(quantity = quantity) else it
        }
    }

    /**
     * The note is trimmed before storing, so a note of only spaces is stored as an empty string.
     */
    override suspend fun updateCartItemNote(cartItemId: Long, note: String) {
        cartItemsState.value = cartItemsState.value.map {
            if (it.id == cartItemId) it.copy(note = note.trim()) else it
        }
    }

    /**
     * Only the line's unitPrice changes; the product's own price stays as it is.
     */
    override suspend fun updateCartItemPrice(cartItemId: Long, unitPrice: Double) {
        cartItemsState.value = cartItemsState.value.map {
            if (it.id == cartItemId) it.copy(unitPrice = unitPrice) else it
        }
    }

    override suspend fun removeCartItem(cartItemId: Long) {
        cartItemsState.value = cartItemsState.value.filterNot { it.id == cartItemId }
    }

    override suspend fun clearCart() {
        cartItemsState.value = emptyList()
    }

    override fun getAllCustomers(): Flow<List<Customer>> = customersState.asStateFlow()

    /**
     * The date string is stored as given, with no parsing.
     */
    override suspend fun setCustomerDueDate(customerId: Long, date: String) {
        customersState.value = customersState.value.map {
            if (it.id == customerId) it.copy(dueDate = date) else it
        }
    }

    override suspend fun setCustomerLastReminded(customerId: Long, date: String) {
        customersState.value = customersState.value.map {
            if (it.id == customerId) it.copy(lastRemindedDate = date) else it
        }
    }

    /**
     * Like addProduct, this ignores the incoming id and returns the counter value it assigned.
     */
    override suspend fun addCustomer(customer: Customer): Long {
        val newId = ++customerCounter
        val newCust = customer.copy(id = newId)
        customersState.value = customersState.value + newCust
        return newId
    }

    /**
     * Only name and phone change; points, due date and reminder fields stay as they are.
     */
    override suspend fun updateCustomer(customerId: Long, name: String, phone: String) {
        customersState.value = customersState.value.map {
            if (it.id == customerId) it.copy(name = name, phone = phone) else it
        }
    }

    override suspend fun getCustomerById(id: Long): Customer? {
        return customersState.value.find { it.id == id }
    }

    override suspend fun checkout(
        subtotal: Double,
        vatAmount: Double,
        totalAmount: Double,
        paymentMethod: String,
        customerId: Long?,
        pointsRedeemed: Int,
        pointsEarned: Int,
        cartItems: List<CartItem>,
        discountAmount: Double,
        tenderedAmount: Double,
        changeDue: Double,
        cashierName: String,
        branchId: Long,
        timestampMillis: Long,
        stockBranchId: Long
    ): Long {
        // The sold items must not be empty and must all still be in the cart.
        val activeIds = cartItemsState.value.map { it.id }.toSet()
        // The check runs before any state changes, so a thrown CartChangedException leaves stock,
        // points and the transaction counter untouched. The quantities sold are the ones in
        // cartItems, not the cart's current ones.
        if (cartItems.isEmpty() || cartItems.any { it.id !in activeIds }) {
            throw com.velrovel.souqpulse.domain.repository.CartChangedException("Cart changed during checkout")
        }
        val newTxId = ++transactionCounter

        // Deduct sold quantities from product stock and from the stock branch.
        var currentProducts = productsState.value.toMutableList()
        // Product stock is floored at 0, so selling 5 units of a product with stock 2 leaves 0. A
        // line whose product has been deleted is skipped here but still reaches changeBranchStock.
        for (item in cartItems) {
            val idx = currentProducts.indexOfFirst { it.id == item.product.id }
            if (idx >= 0) {
                val p = currentProducts[idx]
                currentProducts[idx] = p.copy(
                    stockQuantity = (p.stockQuantity - item.quantity).coerceAtLeast(0)
                )
            }
            // A negative stockBranchId means the sale's own branch.
            val itemBranch =
                if (stockBranchId < 0) branchId
                else stockBranchId
            // For example, stockBranchId -1 with branchId 3 lowers branch 3. A stockBranchId of 0
            // points at the central pool, so changeBranchStock makes no branch change.
            changeBranchStock(item.product.id, itemBranch, -item.quantity)
        }
        productsState.value = currentProducts

        // Update customer loyalty points
        if (customerId != null) {
            customersState.value = customersState.value.map { cust ->
                if (cust.id == customerId) {
                    // For example, a balance of 150 with 50 redeemed and 10 earned becomes 110. A
                    // result below zero is stored as 0.
                    val updatedPoints = (cust.pointsBalance - pointsRedeemed + pointsEarned).coerceAtLeast(0)
                    cust.copy(pointsBalance = updatedPoints)
                } else cust
            }
        }

        // A positive timestampMillis is kept; otherwise the current time is used.
        val now = if (timestampMillis > 0L) timestampMillis else System.currentTimeMillis()
        // The receipt keeps the cartItems list passed in, with the prices and quantities actually
        // charged.
        val receipt = Transaction(
            id = newTxId,
            timestamp = com.velrovel.souqpulse.utils.CurrencyUtils.formatTimestamp(now),
            subtotal = subtotal,
            vatAmount = vatAmount,
            totalAmount = totalAmount,
            paymentMethod = paymentMethod,
            customerId = customerId,
            pointsRedeemed = pointsRedeemed,
            pointsEarned = pointsEarned,
            items = cartItems,
            timestampMillis = now,
            discountAmount = discountAmount,
            tenderedAmount = tenderedAmount,
            changeDue = changeDue,
            cashierName = cashierName,
            branchId = branchId
        )
        // Prepending keeps the transaction list newest first.
        transactionsState.value = listOf(receipt) + transactionsState.value

        // Clear cart — but only the lines just charged (their exact ids) so a
        // concurrent add-to-cart isn't silently dropped.
        val soldIds = cartItems.map { it.id }.toSet()
        // Any line added after the caller took its snapshot stays in the cart for the next sale.
        cartItemsState.value = cartItemsState.value.filterNot { it.id in soldIds }

        return newTxId
    }

    override suspend fun recordReturn(
        original: Transaction,
        lines: List<Pair<CartItem, Int>>,
        refundSubtotal: Double,
        refundVat: Double,
        refundTotal: Double,
        method: String,
        cashierName: String,
        branchId: Long,
        reason: String
    ): Long {
        // The current time is always used here; unlike checkout, there is no timestamp parameter.
        val newTxId = ++transactionCounter
        val now = System.currentTimeMillis()
        // Lines with a quantity of zero or less are dropped. Each kept line gets the id now + i
        // and a note built by SerialNotes from the reason and the serials in the old note.
        // Quantities are not checked against the original sale.
        val returned = lines.filter { it.second > 0 }.mapIndexed { i, (item, qty) ->
            item.copy(
                id = now + i,
                quantity = qty,
                note = com.velrovel.souqpulse.utils.SerialNotes
                    .compose(reason, com.velrovel.souqpulse.utils.SerialNotes.serials(item.note))
            )
        }
        // The refund amounts are stored negated, so a refundTotal of 4.5 appears as -4.5. The link
        // to the sale is kept in returnOfId, and loyalty points are not changed.
        transactionsState.value = listOf(
            Transaction(
                id = newTxId,
                timestamp = com.velrovel.souqpulse.utils.CurrencyUtils.formatTimestamp(now),
                subtotal = -refundSubtotal,
                vatAmount = -refundVat,
                totalAmount = -refundTotal,
                paymentMethod = method,
                customerId = original.customerId,
                pointsRedeemed = 0,
                pointsEarned = 0,
                items = returned,
                timestampMillis = now,
                cashierName = cashierName,
                branchId = branchId,
                returnOfId = original.id
            )
        ) + transactionsState.value

        // Returned quantities go back into product stock and the return's branch.
        val returnedByProduct = returned
            .groupBy { it.product.id }
            .mapValues { (_, v) -> v.sumOf { ln -> ln.quantity } }
        // Returned units are added with no upper limit. For example, two lines of product 3 with
        // quantities 1 and 2 give back {3:3}, raising its stock by 3. Products no longer in the
        // list are skipped.
        productsState.value = productsState.value.map { p ->
            val returnedQty = returnedByProduct[p.id]
            if (returnedQty != null) p.copy(stockQuantity = p.stockQuantity + returnedQty) else p
        }
        // Stock goes back to the return's branchId, not the original sale's branch. Branch 0 makes
        // no change.
        for ((productId, q) in returnedByProduct) {
            changeBranchStock(productId, branchId, q)
        }

        return newTxId
    }

    override suspend fun hasRemoteSale(remoteRef: String): Boolean =
        transactionsState.value.any { it.remoteRef == remoteRef }

    // Records a sale made elsewhere; a remoteRef that is already recorded
    // returns 0 without changes.
    override suspend fun recordRemoteSale(
        remoteRef: String,
        timestampMillis: Long,
        lines: List<com.velrovel.souqpulse.domain.repository.RemoteSaleLine>,
        subtotal: Double,
        vat: Double,
        total: Double,
        paymentMethod: String,
        customerId: Long?,
        tendered: Double,
        change: Double,
        cashierName: String
    ): Long {
        // Returning 0 signals a replay. A real transaction id is never 0, because the counter
        // starts at 100 and is pre-incremented.
        if (hasRemoteSale(remoteRef)) return 0L // idempotent replay
        val newTxId = ++transactionCounter
        // A line with a null or unknown productId gets a placeholder Product with id 0, built from
        // the line's barcode, name and unit price; its other fields use their defaults.
        val items = lines.mapIndexed { i, l ->
            val product = l.productId?.let { id -> productsState.value.find { it.id == id } }
                ?: Product(
                    id = 0,
                    barcode = l.barcode,
                    name = l.name,
                    price = l.unitPrice
                )
            // Line ids are derived from the sale's timestamp, not from the cart counter.
            CartItem(
                id = timestampMillis + i, product = product, quantity = l.quantity,
                unitPrice = l.unitPrice, note = l.note
            )
        }
        // The given timestamp is used as is, with no fall-back to the current time. Customer
        // points are not touched.
        transactionsState.value = listOf(
            Transaction(
                id = newTxId,
                timestamp = com.velrovel.souqpulse.utils.CurrencyUtils.formatTimestamp(timestampMillis),
                subtotal = subtotal, vatAmount = vat, totalAmount = total,
                paymentMethod = paymentMethod, customerId = customerId,
                pointsRedeemed = 0, pointsEarned = 0, items = items,
                timestampMillis = timestampMillis, tenderedAmount = tendered,
                changeDue = change, cashierName = cashierName, remoteRef = remoteRef
            )
        ) + transactionsState.value
        // Only product stock is reduced; branch rows stay as they are.
        val sold = lines.filter { it.productId != null }.groupBy { it.productId!! }
            .mapValues { (_, v) -> v.sumOf { ln -> ln.quantity } }
        // Sold quantities are summed per productId, and ids not in the product list are skipped.
        // Stock is floored at 0, as in checkout.
        productsState.value = productsState.value.map { p ->
            val s = sold[p.id]
            if (s != null) p.copy(stockQuantity = (p.stockQuantity - s).coerceAtLeast(0)) else p
        }
        return newTxId
    }

    override suspend fun recordPayout(
        amount: Double, reason: String, cashierName: String, branchId: Long,
        remoteRef: String, timestampMillis: Long
    ): Long {
        val newTxId = ++transactionCounter
        // A timestamp of zero or below is replaced by the current time.
        val now = if (timestampMillis > 0L) timestampMillis else System.currentTimeMillis()
        // The payout is stored as a negative total, and its reason is embedded in paymentMethod as
        // "PAYOUT: " followed by the reason. changePayout and changePayoutAt find payouts through
        // that prefix.
        val tx = Transaction(
            id = newTxId,
            timestamp = com.velrovel.souqpulse.utils.CurrencyUtils.formatTimestamp(now),
            subtotal = -amount,
            vatAmount = 0.0,
            totalAmount = -amount,
            paymentMethod = "PAYOUT: $reason",
            customerId = null,
            pointsRedeemed = 0,
            pointsEarned = 0,
            timestampMillis = now,
            discountAmount = 0.0,
            tenderedAmount = 0.0,
            changeDue = 0.0,
            cashierName = cashierName,
            branchId = branchId,
            remoteRef = remoteRef
        )
        transactionsState.value = listOf(tx) + transactionsState.value
        return newTxId
    }

    override suspend fun changePayout(
        reason: String, amount: Double, newReason: String
    ): Boolean {
        val method = "PAYOUT: $reason"
        // Matching is by exact reason text, so every payout with that reason is affected. For
        // example, two "Fuel" payouts changed to 3.0 and "Diesel" both become -3.0 with the method
        // "PAYOUT: Diesel".
        if (transactionsState.value.none { it.paymentMethod == method }) return false
        // An amount of zero or less deletes the matching payouts instead of updating them.
        transactionsState.value = if (amount <= 0.0) {
            transactionsState.value.filterNot { it.paymentMethod == method }
        } else {
            transactionsState.value.map {
                if (it.paymentMethod == method)
                    it.copy(
                        subtotal = -amount, totalAmount = -amount,
                        paymentMethod = "PAYOUT: $newReason"
                    )
                else it
            }
        }
        return true
    }

    override suspend fun changePayoutAt(
        id: Long, remoteRef: String, amount: Double, reason: String
    ): Boolean {
        // Payouts only: a blank remoteRef matches by id, otherwise by remoteRef.
        fun sel(t: Transaction) = t.paymentMethod.startsWith("PAYOUT") && if (remoteRef.isBlank()) {
            t.id == id
        } else {
            t.remoteRef == remoteRef
        }
        // Returns false when nothing matches. Otherwise it follows the same rule as changePayout:
        // an amount of zero or less removes the matches, and any other amount rewrites their
        // amount and reason.
        if (transactionsState.value.none(::sel)) return false
        transactionsState.value = if (amount <= 0.0) {
            transactionsState.value.filterNot(::sel)
        } else {
            transactionsState.value.map {
                if (sel(it)) it.copy(
                    subtotal = -amount, totalAmount = -amount,
                    paymentMethod = "PAYOUT: $reason"
                ) else it
            }
        }
        return true
    }

    override suspend fun changeSaleMethod(id: Long, method: String): Boolean {
        // Only a plain sale method qualifies: CASH, CARD, WALLET or a SPLIT: entry. Payouts and
        // returns with the same id are refused.
        fun sel(t: Transaction) = t.id == id && (
            t.paymentMethod in listOf("CASH", "CARD", "WALLET") ||
                t.paymentMethod.startsWith("SPLIT:")
            )
        // The new method string is stored without any check of its form.
        if (transactionsState.value.none(::sel)) return false
        transactionsState.value = transactionsState.value.map {
            if (sel(it)) it.copy(paymentMethod = method) else it
        }
        return true
    }

    override suspend fun changeReturnMethod(id: Long, method: String): Boolean {
        // Only a transaction whose method starts with RETURN qualifies; any other id returns
        // false.
        if (transactionsState.value.none { it.id == id && it.paymentMethod.startsWith("RETURN") })
            return false
        transactionsState.value = transactionsState.value.map {
            if (it.id == id) it.copy(paymentMethod = method) else it
        }
        return true
    }

    override fun getAllTransactions(): Flow<List<Transaction>> = transactionsState.asStateFlow()

    override suspend fun deleteTransactions(
        ids: List<Long>, paidAtInvoice: List<Long>
    ) {
        // Removing transactions does not restore stock or loyalty points.
        transactionsState.value = transactionsState.value.filterNot { it.id in ids }
        // Due payments noted as paid at one of the given invoices are removed too.
        val notes = paidAtInvoice
            .map { "Paid at invoice #%06d".format(java.util.Locale.US, it) }.toSet()
        // Each id is formatted as "Paid at invoice #" plus a six-digit number, with Locale.US
        // fixing ASCII digits; id 123 gives "Paid at invoice #000123". Due payments whose note
        // starts with such text are removed.
        duePaymentsState.value = duePaymentsState.value.filter { p ->
            notes.none { p.note.startsWith(it) }
        }
    }

    /**
     * This property is initialised at construction like the others, so it exists before any
     * method, including deleteTransactions, can run.
     */
    private val duePaymentsState = kotlinx.coroutines.flow.MutableStateFlow(
        listOf<com.velrovel.souqpulse.domain.model.DuePayment>()
    )

    override fun getDuePayments(): kotlinx.coroutines.flow.Flow<List<com.velrovel.souqpulse.domain.model.DuePayment>> =
        duePaymentsState.asStateFlow()

    override suspend fun recordDuePayment(
        customerId: Long, amount: Double, cashierName: String, note: String,
        branchId: Long, timestampMillis: Long
    ): Long {
        // The new id is one more than the largest id present, not a counter, so the first due
        // payment gets id 1.
        val id = (duePaymentsState.value.maxOfOrNull { it.id } ?: 0L) + 1L
        val at = if (timestampMillis > 0L) timestampMillis else System.currentTimeMillis()
        // The amount is passed through CurrencyUtils.round3 before storing. The list is kept
        // newest first, like the transactions.
        duePaymentsState.value = listOf(
            com.velrovel.souqpulse.domain.model.DuePayment(
                id = id, customerId = customerId,
                amount = com.velrovel.souqpulse.utils.CurrencyUtils.round3(amount),
                timestamp = com.velrovel.souqpulse.utils.CurrencyUtils.formatTimestamp(at),
                cashierName = cashierName, note = note, timestampMillis = at, branchId = branchId
            )
        ) + duePaymentsState.value
        return id
    }
}
