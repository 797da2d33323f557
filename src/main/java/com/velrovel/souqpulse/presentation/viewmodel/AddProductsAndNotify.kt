/*
 * Adds a batch of product inputs and skips any that fail validation or whose trimmed barcode
 * already exists in that input's branch scope. It then prints labels for the stored items and
 * shows one summary message that names the skipped items. A catalog sync starts only if something
 * was added.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.ProductBranch
import com.velrovel.souqpulse.domain.model.ProductInput
import com.velrovel.souqpulse.utils.StockUpdateStore

internal suspend fun PosViewModel.addProductsAndNotify(inputs: List<ProductInput>) {
    var added = 0
    val skipped = mutableListOf<String>()
    val addedInputs = mutableListOf<ProductInput>()
    inputs.forEach { input ->
        val cleanBarcode = input.barcode.trim()
        // Both checks must pass. validateProductInput must return null, and the barcode must not
        // already exist in the scope.
        if (validateProductInput(cleanBarcode, input.name, input.price, input.costPrice, input.stockQuantity) == null &&
            repository.getProductByBarcodeInScope(cleanBarcode, ProductBranch.scopeOfValue(input.branchId)) == null
        ) {
            val id = repository.addProduct(buildNewProduct(input))
            StockUpdateStore.add(id, cleanBarcode, input.name.trim(), 0, input.stockQuantity, "New item", staffName())
            addedInputs += input
            added++
        } else {
            skipped += input.name
        }
    }
    // Only inputs that were actually stored get labels. If none were stored, an empty list is
    // passed.
    autoPrintItemLabels(addedInputs)
    notify(
        t("$added items added", "تمت إضافة $added صنف", "$added টি আইটেম যোগ হয়েছে") +
            if (skipped.isNotEmpty()) {
                " · " +
                    t(
                        "skipped",
                        "تم تخطي",
                        "বাদ গেছে",
                    ) + ": " + skipped.joinToString(", ")
            } else {
                ""
            },
    )
    // For example, 0 added and 3 skipped starts no sync.
    if (added > 0) triggerAutoCatalogSync()
}
