/*
 * Writes product and sales lists to CSV files and reads products back. Both exports open their
 * file through openUtf8Writer and quote text fields with escapeCsv. Import splits each line with
 * parseCsvLine and reads columns in the order of CSV_HEADERS. Rows that fail validation are not
 * thrown out silently: their line numbers are collected so the caller can warn. A product export
 * can be re-imported, because the BOM is stripped and the header row is detected and skipped.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Transaction
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.util.Locale

object CsvUtils {

    // Producing/Export Sales CSV
    fun exportSalesToCsv(transactions: List<Transaction>, targetFile: File): Boolean {
        return try {
            val out = openUtf8Writer(targetFile)
            out.use { writer ->
                writer.println("invoiceId,timestamp,paymentMethod,itemsCount,subtotal,vatAmount,totalAmount")
                for (tx in transactions) {
                    // The id is zero-padded to six digits, so id 42 becomes INV#000042. Locale.US
                    // keeps the digits ASCII.
                    val invId = String.format(Locale.US, "INV#%06d", tx.id)
                    val time = escapeCsv(tx.timestamp)
                    val method = escapeCsv(tx.paymentMethod)
                    // This counts units, not lines: two items with quantities 3 and 1 give 4.
                    val itemsCount = tx.items.sumOf { it.quantity }
                    val subtotal = money(tx.subtotal)
                    val vat = money(tx.vatAmount)
                    val total = money(tx.totalAmount)
                    writer.println("$invId,$time,$method,$itemsCount,$subtotal,$vat,$total")
                }
            }
            !out.checkError()
        } catch (e: Exception) {
            // If opening or writing throws, the trace is printed and false returned. The target
            // file may already exist, truncated or partly written.
            e.printStackTrace()
            false
        }
    }

    // Exporting Products CSV - القيم الخام دون تقريب
    fun exportProductsToCsv(products: List<Product>, targetFile: File): Boolean {
        return try {
            val out = openUtf8Writer(targetFile)
            out.use { writer ->
                writer.println("barcode,nameEn,nameAr,price,costPrice,stockQty,vatPercent,category,imageUrl")
                for (p in products) {
                    val barcode = escapeCsv(p.barcode)
                    // A blank nameEn falls back to name, so the column import requires is filled
                    // whenever either is set.
                    val nameEn = escapeCsv(p.nameEn.ifBlank { p.name })
                    val nameAr = escapeCsv(p.nameAr)
                    // Numeric fields are written with Kotlin's default toString, unrounded, so 1.5
                    // stays "1.5" rather than "1.500".
                    val price = p.price
                    val costPrice = p.costPrice
                    val stockQty = p.stockQuantity
                    val vatPercent = p.vatPercent
                    val category = escapeCsv(p.category)
                    // A null imageUrl becomes an empty cell, which import turns back into null.
                    val imageUrl = escapeCsv(p.imageUrl ?: "")
                    writer.println("$barcode,$nameEn,$nameAr,$price,$costPrice,$stockQty,$vatPercent,$category,$imageUrl")
                }
            }
            !out.checkError()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /** نتيجة استيراد CSV: الأصناف الصالحة + أرقام الأسطر المُتخطّاة (لإظهار تنبيه للمستخدم). */
    data class CsvImportResult(val products: List<Product>, val skippedLines: List<Int>)

    // Importing Products CSV
    fun importProductsFromCsv(file: File): List<Product> = importProductsFromCsvDetailed(file).products

    // عند الالتباس يُتخطّى السطر بدل حفظ قيمة مريبة
    fun importProductsFromCsvDetailed(file: File): CsvImportResult {
        // These lists are returned even when an exception stops reading midway, so the caller gets
        // whatever parsed before the failure.
        val products = mutableListOf<Product>()
        val skipped = mutableListOf<Int>()
        try {
            file.bufferedReader(Charsets.UTF_8).use { raw ->
                val lines = joinQuotedLines(raw.readLines()).toMutableList()
                // An empty file returns no products and no skipped lines.
                if (lines.isEmpty()) return CsvImportResult(emptyList(), emptyList())
                // نُزيل BOM إن وُجد حتى لا يُفسد الترويسة
                lines[0] = lines[0].removePrefix("\uFEFF")
                val startIndex = if (parseCsvLine(lines[0]).first().trim().equals("barcode", ignoreCase = true)) 1 else 0

                for (i in startIndex until lines.size) {
                    val line = lines[i].trim()
                    if (line.isBlank()) continue
                    val tokens = parseCsvLine(line)
                    if (tokens.size < 1) continue
                    // The number is 1-based and counts the header record: the third record of the
                    // file (i = 2) is reported as 3.
                    val lineNo = i + 1
                    val barcode = tokens.getOrNull(0)?.trim().orEmpty()
                    val nameEn = tokens.getOrNull(1)?.trim().orEmpty()
                    // A missing fourth column gives null here, which makes the row invalid below.
                    val price = tokens.getOrNull(3)?.let { CurrencyUtils.parseAmount(it) }
                    val costText = tokens.getOrNull(4)?.trim().orEmpty()
                    val stockText = tokens.getOrNull(5)?.trim().orEmpty()
                    val vatText = tokens.getOrNull(6)?.trim().orEmpty()
                    // الحقول الاختيارية الفارغة تأخذ قيماً افتراضية (تكلفة 0، مخزون 0، ضريبة 5)
                    val cost = if (costText.isEmpty()) 0.0 else CurrencyUtils.parseAmount(costText)
                    // Stock must be a whole number: "3.5" gives null and the row is skipped.
                    val stock = if (stockText.isEmpty()) 0 else stockText.toIntOrNull()
                    val vat = if (vatText.isEmpty()) 5.0 else CurrencyUtils.parseAmount(vatText)
                    // الإلزامي: باركود + اسم إنجليزي + سعر (غير سالب، غير null) — الأصفار مسموحة
                    val valid = barcode.isNotBlank() && nameEn.isNotBlank() &&
                        price != null && price >= 0.0 &&
                        cost != null && cost >= 0.0 &&
                        stock != null &&
                        vat != null && vat >= 0.0 && vat <= 100.0 &&
                        !looksShifted(tokens, price, cost, stock)
                    // Rejected rows are skipped, not fatal; their numbers go into skippedLines.
                    if (!valid) { skipped.add(lineNo); continue }
                    val nameAr = tokens.getOrNull(2)?.trim().orEmpty()
                    // A blank or missing category becomes "General", and a blank image URL becomes
                    // null.
                    val category = tokens.getOrNull(7)?.trim()?.takeIf { it.isNotBlank() } ?: "General"
                    val imageUrl = tokens.getOrNull(8)?.trim()?.takeIf { it.isNotBlank() }
                    products.add(
                        Product(
                            barcode = barcode,
                            nameEn = nameEn,
                            nameAr = nameAr,
                            price = price,
                            category = category,
                            stockQuantity = stock,
                            costPrice = cost,
                            imageUrl = imageUrl,
                            name = nameEn,
                            vatPercent = vat
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // The trace is printed and the partial lists are returned as they stand; nothing is
            // rethrown.
            e.printStackTrace()
        }
        return CsvImportResult(products, skipped)
    }

    /** يكتشف إزاحة الأعمدة: سعر/تكلفة/مخزون بالملايين، أو رقم طويل (6 خانات فأكثر) داخل عمود الفئة. */
    internal fun looksShifted(tokens: List<String>, price: Double, cost: Double, stock: Int): Boolean {
        // A price or cost of 2,000,000 is treated as a column shift, and so is stock above one
        // million.
        if (price > 1_000_000.0 || cost > 1_000_000.0) return true   // سعر/تكلفة بالملايين = غير منطقي مطلقاً
        if (stock > 1_000_000) return true                           // مخزون بالملايين = مريب
        val cat = tokens.getOrNull(7)?.trim().orEmpty()              // الفئة
        // A run of six or more digits in the category cell, such as "Snacks 1234567", suggests a
        // barcode or number landed there.
        return cat.contains(Regex("\\d{6,}"))                        // رقم طويل داخل الفئة = إزاحة
    }

    private fun joinQuotedLines(physical: List<String>): List<String> {
        val records = mutableListOf<String>()
        val pending = StringBuilder()
        var open = false
        for (l in physical) {
            if (open) pending.append('\n') else pending.setLength(0)
            pending.append(l)
            open = endsOpen(l, open)
            if (!open) records.add(pending.toString())
        }
        if (open) records.add(pending.toString())
        return records
    }

    /**
     * Whether a quoted field is still open at the end of [l]. A quote opens a field only at its
     * start, so a stray inch mark (TV 32") does not join the lines after it.
     */
    private fun endsOpen(l: String, startOpen: Boolean): Boolean {
        var q = startOpen; var atStart = !startOpen; var closed = false
        for (c in l) {
            if (c == '"' && (q || atStart || closed)) { closed = q; q = !q; atStart = false; continue }
            closed = false; atStart = c == ',' && !q
        }
        return q
    }

    private fun openUtf8Writer(file: File): PrintWriter {
        val stream = FileOutputStream(file)
        // The three BOM bytes go out raw, before the encoding writer is wrapped. The stream
        // overwrites any existing file. The returned PrintWriter owns the stream, so closing it
        // closes the file.
        stream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
        val buffered = stream.bufferedWriter(Charsets.UTF_8)
        return PrintWriter(buffered)
    }

    /**
     * These strings match the header rows printed by the two exports, and import reads columns in
     * this same order.
     */
    const val CSV_HEADERS = "barcode,nameEn,nameAr,price,costPrice,stockQty,vatPercent,category,imageUrl"
    const val SALES_CSV_HEADERS = "invoiceId,timestamp,paymentMethod,itemsCount,subtotal,vatAmount,totalAmount"

    /**
     * Always three decimals with a dot separator: 1.5 becomes "1.500".
     */
    private fun money(value: Double): String = String.format(java.util.Locale.US, "%.3f", value)

    internal fun escapeCsv(value: String): String {
        // Only a comma, a quote or a newline triggers quoting. Inner quotes are doubled, so a"b,c
        // becomes "a""b,c".
        return if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            "\"${value.replace("\"", "\"\"")}\""
        } else {
            value
        }
    }

    // CSV line parser to respect quotes and commas
    private fun parseCsvLine(line: String): List<String> {
        // A single-pass state machine: inQuotes decides whether a comma ends a field or is kept as
        // text.
        val result = mutableListOf<String>()
        var inQuotes = false
        val currentToken = StringBuilder()
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (c == '"') {
                // Inside quotes, a doubled quote yields one literal quote, and i skips the second
                // one.
                if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                    // Escaped double quote
                    currentToken.append('"')
                    i++
                } else {
                    // Change quote state
                    inQuotes = !inQuotes
                }
            } else if (c == ',' && !inQuotes) {
                // End of token
                result.add(currentToken.toString())
                // A comma outside quotes ends the field, so empty fields survive: "a,,b" gives
                // ["a", "", "b"].
                currentToken.setLength(0)
            } else {
                currentToken.append(c)
            }
            i++
        }
        // The last field is always added, so a trailing comma yields a final empty token and an
        // empty line yields one empty token.
        result.add(currentToken.toString())
        return result
    }
}
