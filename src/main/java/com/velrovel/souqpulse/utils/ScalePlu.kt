/*
 * Finds products whose barcodes are short all-digit codes, sorts them by number, and writes them
 * as a CSV list to a folder under the user's home. export calls products, which filters through
 * isPlu, and then calls folder to decide where the timestamped file goes. Both isPlu and export
 * clamp the digit width from the settings to 4–6 in the same way.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Scale PLU codes. A product is a "PLU item" when its barcode is all-digits
 * and short (≤ scaleCodeDigits, clamped to 4–6).
 */
object ScalePlu {

    /** Products that carry a PLU code (all-digit barcode, short enough). */
    fun isPlu(p: Product, s: PosSettings): Boolean {
        val b = p.barcode.trim()
        // An empty or overlong code is rejected before the digit check. With scaleCodeDigits 9 the
        // limit becomes 6, so "1234567" fails.
        if (b.isEmpty() || b.length > s.scaleCodeDigits.coerceIn(4, 6)) return false
        return b.all { it.isDigit() }
    }

    /**
     * Sorts by numeric value, ignoring leading zeros, so "0012" (12) comes before "100". An
     * all-zero code trims to empty and gets Int.MAX_VALUE, so it sorts last.
     */
    fun products(all: List<Product>, s: PosSettings): List<Product> =
        all.filter { isPlu(it, s) }.sortedBy { it.barcode.trim().trimStart('0').toIntOrNull() ?: Int.MAX_VALUE }

    /** <user home>/Documents/GPOS Scale, or <user home>/GPOS Scale when there is no Documents folder. */
    fun folder(): File {
        val documents = File(System.getProperty("user.home"), "Documents")
        val base = if (documents.isDirectory) documents else File(System.getProperty("user.home"))
        // The result of mkdirs is not checked; if the folder cannot be created, the later write
        // throws and export returns null.
        return File(base, "GPOS Scale").apply { mkdirs() }
    }

    /**
     * Exports the PLU list as a CSV file. PLU No has no leading zeros;
     * Item Code is the PLU zero-padded to the configured width.
     * Returns null when the export fails.
     */
    fun export(all: List<Product>, s: PosSettings): File? = try {
        val items = products(all, s)
        val digits = s.scaleCodeDigits.coerceIn(4, 6)
        val sb = StringBuilder().append('\uFEFF') // UTF-8 byte order mark
        sb.append("PLU No,Item Code,Name,Arabic Name,Unit Price,Unit\r\n")
        items.forEach { p ->
            val plu = p.barcode.trim().trimStart('0').ifBlank { "0" }
            // With a width of 5, barcode "0042" gives PLU No "42" and Item Code "00042". "000"
            // gives "0" and "00000".
            sb.append(plu).append(',')
                .append(plu.padStart(digits, '0')).append(',')
                .append(csvQuote(p.nameEn.ifBlank { p.name })).append(',')
                .append(csvQuote(p.nameAr)).append(',')
                .append("%.3f".format(java.util.Locale.US, p.price)).append(',')
                .append("kg\r\n")
        }
        // The stamp only goes down to the minute, so two exports in the same minute write to the
        // same file name.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date())
        File(folder(), "PLU-list-$stamp.csv").also { it.writeText(sb.toString(), Charsets.UTF_8) }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Wraps the value in double quotes and doubles any quotes inside it, so commas and quotes in
     * names stay within one CSV field; Ab"c becomes "Ab""c".
     */
    private fun csvQuote(v: String) = "\"" + v.replace("\"", "\"\"") + "\""
}
