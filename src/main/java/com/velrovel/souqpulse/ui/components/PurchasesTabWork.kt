/*
 * The purchases tab's own work, shared by the tab, its supplier screen and its handlers: reading
 * the purchase book for a branch, a scan into the bill lines, a typed new product, the draft lines
 * and the plain number text of the hand-entry dialog.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.SupplierDirectory
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads bills, supplier payments and returns (only [onlyBranch]'s when it is set) and the
 * suppliers: the directory first, then every company met in the bills.
 */
internal suspend fun purchasesTabReload(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>,
) {
    history.value = withContext(Dispatchers.IO) { PurchaseStore.getAll().filter { onlyBranch == null || it.branchId == onlyBranch } }
    payments.value = withContext(Dispatchers.IO) { PurchaseStore.payments().filter { onlyBranch == null || it.branchId == onlyBranch } }
    returns.value = withContext(Dispatchers.IO) { PurchaseStore.returns().filter { onlyBranch == null || it.branchId == onlyBranch } }
    suppliers.value = withContext(Dispatchers.IO) {
        (SupplierDirectory.all() + suppliersWithContact()).distinctBy { SupplierBook.key(it.company) }
    }
}

/** Keeps a supplier's company, seller and phone in the supplier list. */
internal suspend fun loadSupplierDetails(s: Supplier) = addSupplierToDirectory(s)

/**
 * A scanned or typed code: a product found by barcode goes on the bill (one more piece when its
 * line is there), one name match the same, several matches are offered as [suggestions], and an
 * unknown code opens the new-product row for it through [newBarcode].
 */
internal fun CoroutineScope.submitScan(
    scanText: MutableState<String>,
    findProduct: suspend (String) -> Product?,
    suggestProducts: (String) -> List<Product>,
    lines: SnapshotStateList<PurchaseLine>,
    printLabels: Boolean,
    suggestions: MutableState<List<Product>>,
    newBarcode: MutableState<String>,
    scanFocus: FocusRequester,
) {
    val text = scanText.value.trim()
    if (text.isEmpty()) return
    launch {
        val hit = findProduct(text)
        val matches = if (hit == null) suggestProducts(text) else emptyList()
        val product = hit ?: matches.singleOrNull()
        suggestions.value = emptyList()
        when {
            product != null -> { addPurchaseProduct(lines, product, printLabels); scanText.value = "" }
            matches.isNotEmpty() -> suggestions.value = matches
            else -> { newBarcode.value = text; scanText.value = "" }
        }
        if (product != null || matches.isNotEmpty()) runCatching { scanFocus.requestFocus() }
    }
}

/** One piece of [p] on the bill at its cost; a product already there gets its quantity raised. */
internal fun addPurchaseProduct(lines: SnapshotStateList<PurchaseLine>, p: Product, printLabels: Boolean) {
    val i = lines.indexOfFirst { (p.id != 0L && it.productId == p.id) || it.barcode == p.barcode }
    if (i >= 0) lines[i] = lines[i].copy(quantity = lines[i].quantity + 1)
    else lines.add(PurchaseLine(
        productId = p.id, barcode = p.barcode, name = p.name, quantity = 1, unitCost = p.costPrice,
        sellPrice = p.price, category = p.category, prevCost = p.costPrice, prevSell = p.price,
        printLabel = printLabels, nameAr = p.nameAr,
    ))
}

/**
 * The new-product row's line: its name is needed; the pieces are its serials when some were
 * typed, else one. The row's fields are cleared after the line is handed to [onAdd].
 */
internal fun newProductRowAdd(
    onAdd: (PurchaseLine) -> Unit,
    barcode: String,
    name: MutableState<String>,
    nameAr: MutableState<String>,
    serials: MutableState<List<String>>,
    cost: MutableState<String>,
    sell: MutableState<String>,
    category: MutableState<String>,
) {
    if (name.value.isBlank()) return
    val list = serials.value.map { it.trim() }.filter { it.isNotEmpty() }
    onAdd(PurchaseLine(
        barcode = barcode.trim(), name = name.value.trim(), quantity = list.size.coerceAtLeast(1),
        unitCost = CurrencyUtils.parseAmount(cost.value)?.coerceAtLeast(0.0) ?: 0.0,
        sellPrice = CurrencyUtils.parseAmount(sell.value)?.coerceAtLeast(0.0) ?: 0.0,
        category = category.value.trim(), serials = list.joinToString(","), nameAr = nameAr.value.trim(),
    ))
    name.value = ""; nameAr.value = ""; serials.value = emptyList(); cost.value = ""; sell.value = ""; category.value = ""
}

/** One bill line of the "purchase" draft. */
internal fun draftLineJson(l: PurchaseLine): JSONObject = JSONObject()
    .put("productId", l.productId).put("barcode", l.barcode).put("name", l.name)
    .put("qty", l.quantity).put("cost", l.unitCost).put("sell", l.sellPrice)
    .put("category", l.category).put("prevCost", l.prevCost).put("prevSell", l.prevSell)
    .put("label", l.printLabel).put("serials", l.serials).put("nameAr", l.nameAr)

/** The line [draftLineJson] wrote. */
internal fun draftLine(o: JSONObject): PurchaseLine = PurchaseLine(
    productId = o.optLong("productId"), barcode = o.optString("barcode"), name = o.optString("name"),
    quantity = o.optInt("qty", 1), unitCost = o.optDouble("cost", 0.0), sellPrice = o.optDouble("sell", 0.0),
    category = o.optString("category"), prevCost = o.optDouble("prevCost", 0.0), prevSell = o.optDouble("prevSell", 0.0),
    printLabel = o.optBoolean("label"), serials = o.optString("serials"), nameAr = o.optString("nameAr"),
)

/** An amount as a user types it: 1.5 gives "1.5", 2.0 gives "2". */
internal fun plain(v: Double): String =
    BigDecimal.valueOf(CurrencyUtils.round3(v)).stripTrailingZeros().toPlainString()
