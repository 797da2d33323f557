/*
 * The used-buy desk: buying items from a walk-in seller (stock in, payout, stored record) and
 * taking a buy back (stock out, payout undone, stamped returned).
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.USED_ITEMS_CATEGORY
import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.domain.model.UsedBuyItem
import com.velrovel.souqpulse.domain.model.UsedPay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The drawer payout reason of [buy]: a used-item expense named by its number, tagged by its way. */
fun usedBuyPayoutReason(buy: UsedBuy): String =
    Expenses.reason(Expenses.USED, buy.number) + Expenses.viaTag(buy.way)

/**
 * Buys [items] from [buy]'s seller: each stock line enters stock under a new shop barcode, the
 * buy is stored, and unless it is paid NONE its total is paid out under [usedBuyPayoutReason].
 */
suspend fun PosViewModel.buyUsedItems(buy: UsedBuy, items: List<UsedBuyItem>): UsedBuy = withContext(Dispatchers.IO) {
    val branch = activeBranchId.value
    val lines = items.map { i ->
        if (!i.toStock) i else {
            val code = i.barcode.ifBlank { newShopBarcode() }
            repository.addProduct(Product(
                barcode = code, name = i.name.trim(), price = i.sellPrice, category = USED_ITEMS_CATEGORY,
                stockQuantity = i.quantity, costPrice = i.price, vatPercent = settings.value.vatRatePercent,
                serialNumber = i.serial.trim(), branchId = branch,
            ))
            i.copy(barcode = code)
        }
    }
    val saved = saveUsedBuy(buy.copy(paidFromCash = buy.way == UsedPay.CASH), lines, deskName())
    if (saved.way != UsedPay.NONE && saved.total > 0.0)
        repository.recordPayout(saved.total, usedBuyPayoutReason(saved), deskName(), branch)
    saved
}

/**
 * Takes [buy] back: refused (false) when it is already returned or an item of it has been sold;
 * otherwise its stock leaves, its payout is undone and it is stamped returned.
 */
suspend fun PosViewModel.takeBackUsedBuy(buy: UsedBuy): Boolean = withContext(Dispatchers.IO) {
    if (buy.isReturned) return@withContext false
    val stocked = buy.items.filter { it.inStock }.map { it to repository.getProductByBarcode(it.barcode) }
    if (stocked.any { (item, p) -> p != null && p.stockQuantity < item.quantity }) return@withContext false
    stocked.forEach { (item, p) -> if (p != null) repository.receiveStock(p.id, -item.quantity, 0.0, 0.0, p.branchId) }
    if (buy.way != UsedPay.NONE && buy.total > 0.0) repository.changePayout(usedBuyPayoutReason(buy), 0.0)
    returnUsedBuy(buy)
}
