/*
 * Lets the user pick a CSV file, parses it on the IO dispatcher, saves the parsed products through
 * the repository, and then reports the outcome twice: as a localized notification and through
 * onComplete. Any exception thrown inside runCatching is printed, shown to the user as a
 * notification, and passed to onComplete as false with its message.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.awt.GraphicsEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosViewModel.importCsv(onComplete: (Boolean, String) -> Unit) {
        kotlin.runCatching {
            // Each early exit calls onComplete before returning, so the caller gets a single
            // result per run.
            if (GraphicsEnvironment.isHeadless()) { onComplete(false, "Headless mode"); return }
            val f = chooseFile("Import Inventory CSV", false, null, "CSV Files", "csv") ?: run { onComplete(false, "Cancelled"); return }
            val imported = withContext(Dispatchers.IO) { importCsvResult(f) }
            val products = imported.products
            // An empty parse stops here, before the repository is touched.
            if (products.isEmpty()) { notify(t("No valid products found in ${f.name}", "لم يتم العثور على منتجات صالحة في ${f.name}", "${f.name}-এ কোনো সঠিক পণ্য পাওয়া যায়নি")); onComplete(false, "No valid products found"); return }
            repository.importProducts(products)
            val skippedNote = if (imported.skippedLines.isNotEmpty()) {
                // Only the first ten skipped entries are listed. For example, with 12 skipped rows
                // the note shows ten entries followed by ", …".
                val head = imported.skippedLines.take(10).joinToString(", ")
                " — " + t(
                    "skipped ${imported.skippedLines.size} invalid row(s): line",
                    "تم تخطي ${imported.skippedLines.size} صف غير صالح: السطر",
                    "${imported.skippedLines.size}টি ভুল সারি বাদ দেওয়া হয়েছে: লাইন"
                ) + " $head" + if (imported.skippedLines.size > 10) ", …" else ""
            } else ""
            notify(t("Imported ${products.size} products", "تم استيراد ${products.size} منتج", "${products.size}টি পণ্য ইমপোর্ট হয়েছে") + skippedNote)
            // Catalog sync starts only after products were actually imported.
            triggerAutoCatalogSync()
            onComplete(true, "Imported ${products.size} products")
        }.onFailure { e -> e.printStackTrace(); notify(t("Import failed", "فشل الاستيراد", "ইমপোর্ট ব্যর্থ") + ": ${e.localizedMessage}"); onComplete(false, e.localizedMessage ?: e.toString()) }
    }
