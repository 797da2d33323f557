/*
 * Converts Room entities to domain models and back, mostly by copying fields in order. A cart item
 * from a finished sale is rebuilt from the values saved on the line at sale time, laid over the
 * current product. A transaction gets a formatted timestamp plus its items, ordered by cart item
 * id.
 */
package com.velrovel.souqpulse.data.mapper

import com.velrovel.souqpulse.data.local.entity.BranchStockEntity
import com.velrovel.souqpulse.data.local.entity.CartItemWithProduct
import com.velrovel.souqpulse.data.local.entity.CustomerEntity
import com.velrovel.souqpulse.data.local.entity.DuePaymentEntity
import com.velrovel.souqpulse.data.local.entity.ProductEntity
import com.velrovel.souqpulse.data.local.entity.TransactionEntity
import com.velrovel.souqpulse.data.local.entity.TransactionWithItems
import com.velrovel.souqpulse.domain.model.BranchStock
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.DuePayment
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.CurrencyUtils

/**
 * A blank nameEn is replaced by name in both directions.
 */
fun ProductEntity.toDomain(): Product =
    Product(id, barcode, name, price, category, stockQuantity, costPrice, imageUrl, nameEn.ifBlank { name }, nameAr, vatPercent, mfgDate, expiryDate, serialNumber, branchId)
fun Product.toEntity(): ProductEntity =
    ProductEntity(id, barcode, name, price, category, stockQuantity, costPrice, imageUrl, nameEn.ifBlank { name }, nameAr, vatPercent, mfgDate, expiryDate, serialNumber, branchId)

fun CustomerEntity.toDomain(): Customer =
    Customer(id, name, phone, pointsBalance, dueDate, lastRemindedDate)
fun Customer.toEntity(): CustomerEntity =
    CustomerEntity(id, name, phone, pointsBalance, dueDate, lastRemindedDate)

/**
 * The timestamp is passed twice: once formatted for display and once as the raw value.
 */
fun DuePaymentEntity.toDomain(): DuePayment =
    DuePayment(id, customerId, amount, CurrencyUtils.formatTimestamp(timestamp), cashierName, note, timestamp, branchId)

fun BranchStockEntity.toDomain(): BranchStock = BranchStock(productId, branchId, qty)

fun CartItemWithProduct.toDomain(): CartItem {
    val live = product
    val snapshotName = cartItem.productName
    // Items of a completed transaction prefer the values captured at sale time
    val snapshotCost = cartItem.costPrice.takeIf { cartItem.transactionId != null && it >= 0.0 }
    // A negative cost or a blank category counts as not saved, so the current product's value or a
    // default is used instead.
    val snapshotCategory = cartItem.category.takeIf { cartItem.transactionId != null && it.isNotBlank() }
    val resolved = live?.let {
        val p = it.toDomain()
        if (cartItem.transactionId == null || snapshotName.isBlank()) {
            p
        } else {
            // Price is not replaced here; the line's own unitPrice is kept separately on CartItem.
            p.copy(
                barcode = cartItem.barcode.ifBlank { p.barcode },
                name = snapshotName,
                nameEn = snapshotName,
                nameAr = cartItem.productNameAr,
                costPrice = snapshotCost ?: p.costPrice,
                category = snapshotCategory ?: p.category
            )
        }
    } ?: Product(
        id = 0L,
        barcode = cartItem.barcode,
        name = snapshotName.ifBlank { "Deleted product" },
        price = cartItem.unitPrice,
        category = snapshotCategory ?: "General",
        costPrice = snapshotCost ?: 0.0,
        nameAr = cartItem.productNameAr
    )
    return CartItem(
        id = cartItem.id,
        product = resolved,
        quantity = cartItem.quantity,
        unitPrice = cartItem.unitPrice,
        note = cartItem.note
    )
}

/**
 * The timestamp is passed twice: once formatted for display and once as the raw value.
 */
fun TransactionEntity.toDomain(items: List<CartItem> = emptyList()): Transaction =
    Transaction(id, CurrencyUtils.formatTimestamp(timestamp), subtotal, vatAmount, totalAmount, paymentMethod,
        customerId, pointsRedeemed, pointsEarned, items, timestamp, discountAmount, tenderedAmount,
        changeDue, cashierName, branchId, returnOfId, remoteRef)

/**
 * Sorting by cart item id gives a fixed line order, whatever order Room returns the items in.
 */
fun TransactionWithItems.toDomain(): Transaction =
    transaction.toDomain(items.sortedBy { it.cartItem.id }.map { it.toDomain() })
