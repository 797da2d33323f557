/*
 * Supplier contact record whose search needs every query word in the combined lowercased fields,
 * though a phone-like query may also match by digits.
 */
package com.velrovel.souqpulse.domain.model

data class Supplier(val company: String, val sellerName: String, val phone: String) {
    /** Multi-word, case-insensitive search matched against company + seller name + phone. */
    fun matches(query: String): Boolean {
        // Blank or whitespace-only queries match nothing.
        val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        val haystack = "$company $sellerName $phone".lowercase()
        // A phone-like query (digits, spaces, "+-()") with 3+ digits also matches the phone by its
        // digits alone, ignoring formatting. Other queries fall through to the normal token match.
        val digits = query.filter { it.isDigit() }
        if (digits.length >= 3 && query.all { it.isDigit() || it in " +-()" }) {
            val phoneDigits = phone.filter { it.isDigit() }
            // Keeps at most as many query digits as the phone has, so "00 1234 5678" matches phone
            // "1234-5678" through tail "12345678".
            val tail = digits.takeLast(maxOf(phoneDigits.length, 3))
            if (phoneDigits.contains(tail)) return true
        }
        return words.all { haystack.contains(it) }
    }
}
