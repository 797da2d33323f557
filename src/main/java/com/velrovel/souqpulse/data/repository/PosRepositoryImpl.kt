/*
 * Stores and reads point-of-sale data through Room: products, branch stock, customers, the live
 * cart, sales, returns, remote sales, payouts and due payments. Reads are DAO flows mapped to
 * domain models, while writes go from domain models through mappers to entities. Any write that
 * touches several tables runs inside inTransaction, so a failure rolls back every step. Cart rows
 * serve twice: unattached they form the active cart, and once checkout or a return links them to a
 * transaction id they become that invoice's lines. Stock is counted on the product row and, for
 * every branch except central store 0, in branch stock rows that addToBranch keeps in step.
 */
package com.velrovel.souqpulse.data.repository

import androidx.room.Transactor
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.local.dao.BranchStockDao
import com.velrovel.souqpulse.data.local.dao.CartDao
import com.velrovel.souqpulse.data.local.dao.CustomerDao
import com.velrovel.souqpulse.data.local.dao.DuePaymentDao
import com.velrovel.souqpulse.data.local.dao.ProductDao
import com.velrovel.souqpulse.data.local.dao.TransactionDao
import com.velrovel.souqpulse.data.local.entity.BranchStockEntity
import com.velrovel.souqpulse.data.local.entity.CartItemEntity
import com.velrovel.souqpulse.data.local.entity.DuePaymentEntity
import com.velrovel.souqpulse.data.local.entity.TransactionEntity
import com.velrovel.souqpulse.data.mapper.toDomain
import com.velrovel.souqpulse.data.mapper.toEntity
import com.velrovel.souqpulse.domain.model.BranchStock
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.DuePayment
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ProductBranch
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.domain.repository.CartChangedException
import com.velrovel.souqpulse.domain.repository.PosRepository
import com.velrovel.souqpulse.domain.repository.RemoteSaleLine
import com.velrovel.souqpulse.utils.BranchTransferStore
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.SerialNotes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Holds no state of its own beyond the database handle and the DAOs taken from it, so every method
 * reads and writes straight through to Room.
 */
class PosRepositoryImpl(
    private val database: SouqPulseDatabase,
) : PosRepository {

    /**
     * The DAO handles are fetched once when the object is built and are shared by every method
     * below.
     */
    private val productDao = database.productDao()
    private val cartDao = database.cartDao()
    private val transactionDao = database.transactionDao()
    private val customerDao = database.customerDao()
    private val duePaymentDao = database.duePaymentDao()
    private val branchStockDao = database.branchStockDao()

    // ---- الأقساط: تحصيل دفعة على الحساب ----
    override fun getDuePayments(): Flow<List<DuePayment>> =
        duePaymentDao.getAll().map { list -> list.map { it.toDomain() } }
            .distinctUntilChanged().flowOn(Dispatchers.Default)

    /**
     * The returned Long is the value from the DAO insert of the new due-payment row.
     */
    override suspend fun recordDuePayment(
        customerId: Long,
        amount: Double,
        cashierName: String,
        note: String,
        branchId: Long,
        timestampMillis: Long,
    ): Long {
        // The amount passes through CurrencyUtils.round3 before it is stored, so the saved row may
        // differ from the raw argument.
        val round3 = CurrencyUtils.round3(amount)
        // A zero or negative timestampMillis stands for "now"; for example 0 becomes
        // System.currentTimeMillis(), while 1700 is kept as given.
        val ts = if (timestampMillis > 0) timestampMillis else System.currentTimeMillis()
        return duePaymentDao.insert(
            DuePaymentEntity(
                customerId = customerId,
                amount = round3,
                timestamp = ts,
                cashierName = cashierName,
                note = note,
                branchId = branchId,
            )
        )
    }

    /**
     * ينفّذ block داخل معاملة كتابية على اتصال الكتابة في Room ويعيد قيمته.
     */
    private suspend fun <R> inTransaction(block: suspend () -> R): R {
        // IMMEDIATE begins the SQLite transaction with the write lock already taken, so a read
        // made inside block cannot be followed by another writer changing the same rows before
        // this block writes. If block throws, the transaction rolls back and the exception reaches
        // the caller.
        return database.useWriterConnection { transactor: Transactor ->
            transactor.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) { block() }
        }
    }

    // ---- Products ----
    override fun getAllProducts(): Flow<List<Product>> =
        productDao.getAllProducts().map { list -> list.map { it.toDomain() } }
            .distinctUntilChanged().flowOn(Dispatchers.Default)

    /**
     * A one-shot list, unlike getAllProducts, which keeps emitting as the table changes.
     */
    override suspend fun getAllProductsList(): List<Product> =
        productDao.getAllProductsList().map { it.toDomain() }

    override suspend fun getProductByBarcode(barcode: String): Product? =
        productDao.getProductByBarcode(barcode)?.toDomain()

    override suspend fun getProductByBarcodeAt(barcode: String, activeBranchId: Long): Product? =
        // يختار من بين الأصناف ذات الباركود نفسه ما يناسب الفرع النشط.
        productDao.getProductsByBarcode(barcode).map { it.toDomain() }
            .let { ProductBranch.pick(it, activeBranchId) }

    /**
     * Returns the first product with this barcode whose ProductBranch.scopeOf equals scope, or
     * null when none matches, even if other products share the barcode.
     */
    override suspend fun getProductByBarcodeInScope(barcode: String, scope: Long): Product? =
        productDao.getProductsByBarcode(barcode).map { it.toDomain() }
            .firstOrNull { ProductBranch.scopeOf(it) == scope }

    override suspend fun getProductBySerial(serial: String): Product? {
        // Surrounding spaces are trimmed before the lookup, so " A12 " finds "A12", and a blank
        // serial returns null without querying.
        val code = serial.trim()
        if (code.isEmpty()) return null
        return productDao.getProductBySerial(code)?.toDomain()
    }

    override suspend fun getProductById(id: Long): Product? =
        productDao.getProductById(id)?.toDomain()

    /**
     * Whatever id the caller's product carries is replaced with 0 before the insert, and the
     * caller receives the value the insert returns.
     */
    override suspend fun addProduct(product: Product): Long =
        productDao.insertProduct(product.toEntity().copy(id = 0))

    override suspend fun updateProduct(product: Product) {
        // The product update and the cart refresh share one transaction, so the active cart never
        // shows a name or barcode the product no longer has.
        inTransaction {
            productDao.updateProduct(product.toEntity())
            // الاسم والباركود المحفوظان في السلة النشطة يُحدَّثان مع الصنف.
            cartDao.refreshActiveSnapshot(
                product.id,
                product.nameEn.ifBlank { product.name },
                product.nameAr,
                product.barcode,
            )
        }
    }

    /**
     * The two deletes run one after the other, not inside inTransaction.
     */
    override suspend fun deleteProduct(productId: Long) {
        productDao.deleteProductById(productId)
        // حذف الصنف يحذف مخزون فروعه أيضاً.
        branchStockDao.deleteForProduct(productId)
    }

    /**
     * Clears the product table and every branch stock row together, leaving no per-branch balance
     * behind.
     */
    override suspend fun deleteAllProducts() {
        productDao.deleteAllProducts()
        branchStockDao.deleteAll()
    }

    override suspend fun shopDataCounts(): Map<String, Int> = database.useReaderConnection { t -> t.shopDataCounts() }

    /**
     * The ids are joined into one comma-separated string, so [4, 9] becomes "4,9". An empty list
     * returns before a connection is opened.
     */
    override suspend fun deleteTransactions(ids: List<Long>, paidAtInvoice: List<Long>) {
        if (ids.isEmpty()) return
        val idList = ids.joinToString(",")
        database.useWriterConnection { t -> deleteTransactions(t, idList, paidAtInvoice) }
    }

    override suspend fun copyDatabaseTo(target: File) {
        // Missing parent folders are created and any existing file at target is removed, so the
        // copy always starts from an empty target.
        target.parentFile?.mkdirs()
        target.delete()
        database.useWriterConnection { t -> copyDatabaseTo(t, target) }
    }

    override suspend fun clearShopData(kinds: Set<String>, backupDir: File) {
        // An empty kinds set returns before backupDir is created or any connection is opened.
        if (kinds.isEmpty()) return
        backupDir.mkdirs()
        database.useWriterConnection { t -> clearShopData(t, backupDir, kinds) }
        // دفاتر خارج قاعدة Room.
        if ("purchases" in kinds) {
            // Purchases and branch transfers live outside Room, so the "purchases" kind also
            // clears both of these stores with the same backupDir.
            PurchaseStore.clearAll(backupDir)
            BranchTransferStore.clearAll(backupDir)
        }
    }

    override suspend fun importProducts(products: List<Product>) {
        // All imported rows go in one transaction, so a failure partway leaves none of them saved.
        inTransaction { importProducts(products, productDao) }
    }

    override suspend fun searchProducts(query: String): List<Product> =
        productDao.searchProducts(query).map { it.toDomain() }

    /**
     * Writes price and stock to the product row only; branch stock rows are left as they are.
     */
    override suspend fun updateProductStockAndPrice(productId: Long, price: Double, stockQuantity: Int) =
        productDao.updateStockAndPrice(productId, price, stockQuantity)

    override suspend fun receiveStock(
        productId: Long,
        quantity: Int,
        unitCost: Double,
        sellPrice: Double,
        branchId: Long,
    ) {
        // The product-level receive and the branch increment commit together. Receiving into
        // branch 0 changes only the product row, because addToBranch ignores branch 0.
        inTransaction {
            productDao.receiveStock(productId, quantity, unitCost, sellPrice)
            // الكمية تدخل فرع الاستلام أيضاً (إلا المخزن المركزي 0).
            addToBranch(productId, branchId, quantity)
        }
    }

    override fun getBranchStock(): Flow<List<BranchStock>> =
        branchStockDao.getAll().map { list -> list.map { it.toDomain() } }
            .distinctUntilChanged().flowOn(Dispatchers.Default)

    /**
     * Accepts negative deltas, and shares the rules of addToBranch, including the no-op for branch
     * 0.
     */
    override suspend fun changeBranchStock(productId: Long, branchId: Long, delta: Int) =
        addToBranch(productId, branchId, delta)

    /**
     * إضافة كمية لفرع (upsert: صف بصفر عند أول دخول). المخزن المركزي 0 لا يُعدَّل هنا.
     */
    private suspend fun addToBranch(productId: Long, branchId: Long, delta: Int) {
        // Returns without writing for central store 0, a product id of 0 or less, or a zero delta.
        // Otherwise a zero row is inserted first, so a first movement of -2 into branch 3 starts
        // from 0 rather than finding no row to change.
        if (branchId == 0L || productId <= 0 || delta == 0) return
        branchStockDao.insertIfMissing(BranchStockEntity(productId, branchId, 0))
        branchStockDao.change(productId, branchId, delta)
    }

    override suspend fun setBranchStock(productId: Long, mainQty: Int, perBranch: Map<Long, Int>) {
        // Branch 0 is dropped and negative quantities are raised to 0; for example {0: 9, 2: -3,
        // 4: 6} becomes {2: 0, 4: 6}.
        val balances = perBranch
            .filterKeys { it != 0L }
            .mapValues { it.value.coerceAtLeast(0) }
        inTransaction {
            // The product's branch rows are deleted and rebuilt in the same transaction, so
            // branches missing from perBranch end up with no row.
            branchStockDao.deleteForProduct(productId)
            // Zero balances get no row, so in the example above only branch 4 with 6 is inserted.
            val rows = balances
                .filterValues { it > 0 }
                .map { (branchId, qty) -> BranchStockEntity(productId, branchId, qty) }
            branchStockDao.insert(rows)
            // صف الصنف يحمل مجموع الكميات: المركزي + كل الفروع.
            productDao.setStock(productId, mainQty.coerceAtLeast(0) + balances.values.sum())
        }
    }

    override fun getAllCustomers(): Flow<List<Customer>> =
        customerDao.getAllCustomers().map { list -> list.map { it.toDomain() } }
            .distinctUntilChanged().flowOn(Dispatchers.Default)

    override suspend fun addCustomer(customer: Customer): Long =
        customerDao.insertCustomer(customer.toEntity())

    override suspend fun getCustomerById(id: Long): Customer? =
        customerDao.getCustomerById(id)?.toDomain()

    override suspend fun searchCustomers(query: String): List<Customer> =
        customerDao.searchCustomers(query).map { it.toDomain() }

    /**
     * Sets the balance outright to newPoints, unlike checkout, which adds to and subtracts from
     * the stored balance.
     */
    override suspend fun updateCustomerPoints(customerId: Long, newPoints: Int) =
        customerDao.updatePoints(customerId, newPoints)

    override suspend fun updateCustomer(customerId: Long, name: String, phone: String) =
        customerDao.updateNamePhone(customerId, name, phone)

    override suspend fun setCustomerDueDate(customerId: Long, date: String) =
        customerDao.updateDueDate(customerId, date)

    override suspend fun setCustomerLastReminded(customerId: Long, date: String) =
        customerDao.updateLastReminded(customerId, date)

    // ---- Cart ----
    override fun getActiveCartItems(): Flow<List<CartItem>> =
        cartDao.getActiveCartItems().map { list -> list.map { it.toDomain() } }
            .flowOn(Dispatchers.Default)

    override suspend fun addToCart(
        productId: Long,
        quantity: Int,
        customUnitPrice: Double?,
        mergeSamePrice: Boolean,
    ) {
        // A zero or negative quantity adds nothing and opens no transaction.
        if (quantity <= 0) return
        // The lookup and the merge/insert run in one write transaction.
        inTransaction {
            // A product id that is not found ends the transaction quietly, with no cart change and
            // no error.
            val product = productDao.getProductById(productId) ?: return@inTransaction
            // a custom price merges into an existing line only when mergeSamePrice is set
            val existing = if (customUnitPrice != null) {
                // With a custom price and mergeSamePrice false, a new line is always inserted, so
                // two adds at 2.5 give two separate lines.
                if (mergeSamePrice) {
                    cartDao.getActiveCartItemByProductAndPrice(productId, customUnitPrice)
                } else {
                    null
                }
            } else {
                // Without a custom price, the add merges into a line already priced at the
                // product's current price; a line at an older or manual price stays separate.
                cartDao.getActiveCartItemByProductAndPrice(productId, product.price)
            }
            if (existing == null) {
                // The name, Arabic name and barcode are copied into the cart row as a snapshot,
                // which updateProduct later refreshes for active lines.
                cartDao.insertCartItem(
                    CartItemEntity(
                        productId = productId,
                        quantity = quantity,
                        unitPrice = customUnitPrice ?: product.price,
                        productName = product.nameEn.ifBlank { product.name },
                        productNameAr = product.nameAr,
                        barcode = product.barcode,
                    )
                )
            } else {
                // Merging adds to the stored quantity, so a line of 3 plus an add of 2 becomes 5.
                cartDao.updateCartItem(existing.copy(quantity = existing.quantity + quantity))
            }
        }
    }

    override suspend fun updateCartItemQuantity(cartItemId: Long, quantity: Int) {
        // A quantity of zero or less deletes the line instead of storing it.
        if (quantity <= 0) {
            cartDao.deleteCartItemById(cartItemId)
        } else {
            cartDao.updateQuantity(cartItemId, quantity)
        }
    }

    /**
     * The note is trimmed before it is stored, so " gift " is saved as "gift".
     */
    override suspend fun updateCartItemNote(cartItemId: Long, note: String) =
        cartDao.updateNote(cartItemId, note.trim())

    override suspend fun updateCartItemPrice(cartItemId: Long, unitPrice: Double) =
        cartDao.updateUnitPrice(cartItemId, unitPrice)

    override suspend fun removeCartItem(cartItemId: Long) =
        cartDao.deleteCartItemById(cartItemId)

    override suspend fun clearCart() =
        cartDao.clearActiveCart()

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
        // فرع خصم المخزون: سالب = فرع الفاتورة، 0 = لا خصم من الفروع، وإلا فرع محدد.
        stockBranchId: Long,
    ): Long {
        // An empty list is rejected before any transaction starts, with the same exception type
        // the count check below uses.
        if (cartItems.isEmpty()) throw CartChangedException("Cart is empty")

        return inTransaction {
            // a positive timestampMillis keeps the sale's own time; otherwise "now"
            val transactionTimestamp =
                if (timestampMillis > 0) timestampMillis else System.currentTimeMillis()
            // The header row is inserted first because its id is needed to attach the cart lines.
            // If the attach check below throws, the rollback removes this header as well.
            val transactionId = transactionDao.insertTransaction(
                TransactionEntity(
                    timestamp = transactionTimestamp,
                    subtotal = subtotal,
                    vatAmount = vatAmount,
                    totalAmount = totalAmount,
                    paymentMethod = paymentMethod,
                    customerId = customerId,
                    pointsRedeemed = pointsRedeemed,
                    pointsEarned = pointsEarned,
                    discountAmount = discountAmount,
                    tenderedAmount = tenderedAmount,
                    changeDue = changeDue,
                    cashierName = cashierName,
                    branchId = branchId,
                )
            )

            val expectedIds = cartItems.map { it.id }
            // Attach exactly the cart rows the totals were computed from; a count
            // mismatch means the cart changed meanwhile, so the whole sale is aborted.
            val attached = cartDao.attachItemsToTransaction(transactionId, expectedIds)
            if (attached != cartItems.size) {
                throw CartChangedException("Cart changed during checkout")
            }

            // Lines whose product id is 0 or less are not stock-tracked and move no stock.
            for (item in cartItems) {
                if (item.product.id > 0) {
                    productDao.decrementStock(item.product.id, item.quantity)
                    // الخصم من فرع المخزون، أو من فرع الفاتورة إن كان سالباً.
                    val bid = if (stockBranchId < 0) branchId else stockBranchId
                    addToBranch(item.product.id, bid, -item.quantity)
                }
            }

            if (customerId != null) {
                // A customer id that no longer exists leaves points untouched, and the sale still
                // commits.
                val customer = customerDao.getCustomerById(customerId)
                if (customer != null) {
                    // The balance never goes below zero; for example 10 − 15 redeemed + 2 earned =
                    // −3, which is stored as 0.
                    val updatedBalance =
                        (customer.pointsBalance - pointsRedeemed + pointsEarned).coerceAtLeast(0)
                    customerDao.updatePoints(customerId, updatedBalance)
                }
            }

            transactionId
        }
    }

    /**
     * A return is a new transaction row, and the original sale and its lines are left unchanged.
     */
    override suspend fun recordReturn(
        original: Transaction,
        lines: List<Pair<CartItem, Int>>,
        refundSubtotal: Double,
        refundVat: Double,
        refundTotal: Double,
        method: String,
        cashierName: String,
        branchId: Long,
        reason: String,
    ): Long = inTransaction {
        // Money fields are stored negated, so a refund total of 12.5 is saved as −12.5, and
        // returnOfId links it to the original. The time is always "now", never the original
        // sale's.
        val id = transactionDao.insertTransaction(
            TransactionEntity(
                timestamp = System.currentTimeMillis(),
                subtotal = -refundSubtotal,
                vatAmount = -refundVat,
                totalAmount = -refundTotal,
                paymentMethod = method,
                customerId = original.customerId,
                cashierName = cashierName,
                branchId = branchId,
                returnOfId = original.id,
            )
        )
        // Each pair is a sold line and the quantity returned; a quantity of 0 or less writes
        // nothing.
        lines.forEach { (item, qty) ->
            if (qty > 0) {
                // The new line is attached to the return id straight away, so it never appears in
                // the active cart. A product id of 0 or less is stored as null, and a negative
                // cost is stored as 0.0.
                cartDao.insertCartItem(
                    CartItemEntity(
                        productId = item.product.id.takeIf { it > 0 },
                        transactionId = id,
                        quantity = qty,
                        unitPrice = item.unitPrice,
                        productName = item.product.name,
                        productNameAr = item.product.nameAr,
                        barcode = item.product.barcode,
                        note = SerialNotes
                            .compose(reason, SerialNotes.serials(item.note)),
                        costPrice = item.product.costPrice.coerceAtLeast(0.0),
                        category = item.product.category,
                    )
                )
                // restock the returned units
                if (item.product.id > 0) {
                    // Returned units go back to the product total and to the return's branch, not
                    // to the original sale's branch.
                    productDao.incrementStock(item.product.id, qty)
                    addToBranch(item.product.id, branchId, qty)
                }
            }
        }
        id
    }

    /**
     * A quick check outside any transaction; recordRemoteSale repeats the check inside its own
     * transaction.
     */
    override suspend fun hasRemoteSale(remoteRef: String): Boolean =
        transactionDao.countByRemoteRef(remoteRef) > 0

    override suspend fun recordRemoteSale(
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
        cashierName: String,
    ): Long = inTransaction {
        // الفحص داخل المعاملة الكتابية نفسها وقبل أي إدراج، فلا تُسجَّل الفاتورة نفسها مرتين.
        if (transactionDao.countByRemoteRef(remoteRef) > 0) return@inTransaction 0L
        // A return value of 0L, from the early exit above, means the reference was already
        // recorded. Otherwise the caller receives the new transaction id.
        val txId = transactionDao.insertTransaction(
            TransactionEntity(
                timestamp = timestampMillis,
                subtotal = subtotal,
                vatAmount = vat,
                totalAmount = total,
                paymentMethod = paymentMethod,
                customerId = customerId,
                tenderedAmount = tendered,
                changeDue = change,
                cashierName = cashierName,
                remoteRef = remoteRef,
            )
        )
        for (l in lines) {
            val pid = l.productId
            // Cost and category come from the local product; cost -1 and an empty
            // category when the line has no product or the product is not found.
            val cost = pid?.let { productDao.getProductById(it)?.costPrice } ?: -1.0
            val cat = pid?.let { productDao.getProductById(it)?.category } ?: ""
            cartDao.insertCartItem(
                CartItemEntity(
                    productId = pid,
                    transactionId = txId,
                    quantity = l.quantity,
                    unitPrice = l.unitPrice,
                    productName = l.name.substringBefore(" / "),
                    productNameAr = l.name.substringAfter(" / ", ""),
                    barcode = l.barcode,
                    note = l.note,
                    costPrice = cost,
                    category = cat,
                )
            )
            // only lines linked to a product move stock
            if (pid != null) productDao.decrementStock(pid, l.quantity)
        }
        txId
    }

    /**
     * A payout is stored as a transaction with negated subtotal and total, and its reason is
     * folded into paymentMethod after a "PAYOUT: " prefix, which the change methods below match
     * on.
     */
    override suspend fun recordPayout(
        amount: Double,
        reason: String,
        cashierName: String,
        branchId: Long,
        remoteRef: String,
        timestampMillis: Long,
    ): Long = transactionDao.insertTransaction(
        TransactionEntity(
            // a positive timestampMillis keeps the payout's own time; otherwise "now"
            timestamp = if (timestampMillis > 0) timestampMillis else System.currentTimeMillis(),
            subtotal = -amount,
            vatAmount = 0.0,
            totalAmount = -amount,
            paymentMethod = "PAYOUT: $reason",
            cashierName = cashierName,
            branchId = branchId,
            remoteRef = remoteRef,
        )
    )

    /**
     * The match is on the prefixed reason string, so reason "rent" targets rows whose method is
     * "PAYOUT: rent". An amount of 0 or less deletes instead of editing, and true means at least
     * one row was affected.
     */
    override suspend fun changePayout(reason: String, amount: Double, newReason: String): Boolean =
        if (amount <= 0.0) {
            transactionDao.deletePayout("PAYOUT: $reason") > 0
        } else {
            transactionDao.changePayout("PAYOUT: $reason", amount, "PAYOUT: $newReason") > 0
        }

    /**
     * True only when the DAO reports at least one changed row, so an unknown id gives false.
     */
    override suspend fun changeSaleMethod(id: Long, method: String): Boolean =
        transactionDao.changeSaleMethod(id, method) > 0

    override suspend fun changeReturnMethod(id: Long, method: String): Boolean =
        transactionDao.changeReturnMethod(id, method) > 0

    /**
     * Targets a payout by both id and remoteRef rather than by its reason. As with changePayout,
     * an amount of 0 or less deletes it, and the new reason gets the same "PAYOUT: " prefix.
     */
    override suspend fun changePayoutAt(
        id: Long,
        remoteRef: String,
        amount: Double,
        reason: String,
    ): Boolean =
        if (amount <= 0.0) {
            transactionDao.deletePayoutAt(id, remoteRef) > 0
        } else {
            transactionDao
                .changePayoutAt(id, remoteRef, amount, "PAYOUT: $reason") > 0
        }

    // ---- Transactions ----
    override fun getAllTransactions(): Flow<List<Transaction>> =
        transactionDao.getAllTransactionsWithItems().map { list -> list.map { it.toDomain() } }
            .distinctUntilChanged().flowOn(Dispatchers.Default)
}
