/*
 * Lets the user pick where to save the inventory CSV, writes every product there on the IO
 * dispatcher and reports the outcome as a notification and through onComplete.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.awt.GraphicsEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosViewModel.exportCsv(onComplete: (Boolean, String) -> Unit) {
    if (GraphicsEnvironment.isHeadless()) { onComplete(false, "Headless mode"); return }
    val f = chooseFile("Export Inventory CSV", true, "inventory.csv", "CSV Files", "csv") ?: run { onComplete(false, "Cancelled"); return }
    val file = if (f.name.endsWith(".csv", true)) f else java.io.File(f.parentFile, f.name + ".csv")
    val products = repository.getAllProductsList()
    val ok = withContext(Dispatchers.IO) { writeInventoryCsv(products, file) }
    if (ok) notify(t("Exported ${products.size} products to ${file.name}", "تم تصدير ${products.size} منتج إلى ${file.name}", "${products.size}টি পণ্য ${file.name}-এ এক্সপোর্ট হয়েছে"))
    else notify(t("Export failed", "فشل التصدير", "এক্সপোর্ট ব্যর্থ"))
    onComplete(ok, file.absolutePath)
}
