/*
 * SupplierBook turns purchase bills, supplier payments and supplier returns into supplier ledger
 * figures. Every entry point matches records to a supplier through key. accounts builds one
 * summary per supplier, and balance runs accounts on one company's records. bills spreads payments
 * and returns across that supplier's bills, oldest first, while history lists statement lines
 * newest first. paidOutByWay totals card and wallet outflows inside a time window. Sorting
 * compares the timestamp strings as text, and only the window filter parses them into
 * milliseconds.
 */
package com.velrovel.souqpulse.domain.model

import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Supplier khata math, computed from purchase, payment and return records.
 *
 * Grouping is by the trimmed, lowercased company name so differently cased or
 * padded spellings of one company are one khata.
 */
object SupplierBook {

    /**
     * Both " ABC " and "abc" give the key "abc", so a record matches a supplier whenever the
     * spellings differ only in case or outer spaces.
     */
    fun key(company: String): String = company.trim().lowercase()

    /**
     * Summarise every supplier. [returns] are optional; they are grouped by
     * company like purchases and payments.
     */
    fun accounts(
        purchases: List<Purchase>,
        payments: List<SupplierPayment>,
        returns: List<SupplierReturn> = emptyList(),
    ): List<SupplierAccount> {
        val purByKey = purchases.groupBy { key(it.supplierCompany) }
        val payByKey = payments.groupBy { key(it.supplierCompany) }
        val retByKey = returns.groupBy { key(it.supplierCompany) }
        // The set union merges keys that appear in more than one list. Blank keys are dropped, so
        // records with an empty company name never get an account.
        return (purByKey.keys + payByKey.keys + retByKey.keys)
            .filter { it.isNotBlank() }
            .map { k ->
                val bills = purByKey[k].orEmpty().sortedByDescending { it.timestamp }
                val pays = payByKey[k].orEmpty()
                val rets = retByKey[k].orEmpty()
                // The key came from at least one of the three maps, so at least one of bills, pays
                // and rets is non-empty, and the rets.first() fallback below has a value to read.
                val latest = bills.firstOrNull()
                SupplierAccount(
                    company = latest?.supplierCompany
                        ?: pays.firstOrNull()?.supplierCompany
                        ?: rets.first().supplierCompany,
                    sellerName = bills.firstOrNull { it.sellerName.isNotBlank() }?.sellerName.orEmpty(),
                    phone = bills.firstOrNull { it.sellerPhone.isNotBlank() }?.sellerPhone.orEmpty(),
                    bought = roundMoney(bills.sumOf { it.totalCost }),
                    paid = roundMoney(
                        bills.sumOf { it.paidNow.coerceAtMost(it.totalCost) } + pays.sumOf { it.amount }
                    ),
                    lastDate = (bills.map { it.timestamp } + pays.map { it.timestamp } +
                        rets.map { it.timestamp }).maxOrNull().orEmpty(),
                    purchaseCount = bills.size,
                    returned = roundMoney(rets.sumOf { it.total }),
                )
            }
            // Suppliers we owe float to the top, then by what we owe, then newest; settled ones after.
            .sortedWith(compareByDescending<SupplierAccount> { it.balance > 0.0005 }
                .thenByDescending { it.balance }
                .thenByDescending { it.lastDate })
    }

    /** Outstanding balance for one supplier company (0 when unknown). */
    fun balance(
        company: String,
        purchases: List<Purchase>,
        payments: List<SupplierPayment>,
        returns: List<SupplierReturn> = emptyList(),
    ): Double {
        // Pre-filtering to one key leaves accounts at most one summary. A blank or unmatched
        // company therefore yields no account and the result is 0.0.
        return accounts(
            purchases.filter { key(it.supplierCompany) == key(company) },
            payments.filter { key(it.supplierCompany) == key(company) },
            returns.filter { key(it.supplierCompany) == key(company) },
        ).firstOrNull()?.balance ?: 0.0
    }

    /** Where supplier money was paid from. */
    const val FROM_CASH = "CASH"
    const val FROM_CARD = "CARD"
    const val FROM_WALLET = "WALLET"
    const val FROM_OTHER = "OTHER"

    /**
     * Supplier-book paid-out in the period, by source: (card, wallet). Bill
     * paidNow + supplier payments, matching the book's paid totals.
     */
    fun paidOutByWay(
        purchases: List<Purchase>,
        payments: List<SupplierPayment>,
        fromMs: Long,
        toMs: Long,
        branchId: Long? = null,
    ): Pair<Double, Double> {
        // Only CARD and WALLET are totalled. CASH, OTHER and any other code are read but add to
        // neither sum.
        var cardPaid = 0.0
        var walletPaid = 0.0
        purchases.forEach { p ->
            val t = timestampToMillis(p.timestamp)
            // The window includes both ends. A timestamp that fails to parse becomes 0 and counts
            // only when the window starts at the epoch.
            if (t !in fromMs..toMs) return@forEach
            if (branchId != null && p.branchId != branchId) return@forEach
            // paidNow is clamped to 0..totalCost, so a negative value adds nothing and an
            // overpayment adds only the bill total. For a bill of 100 with paidNow 120, the sum
            // grows by 100.
            val paidNow = p.paidNow.coerceIn(0.0, p.totalCost)
            when (p.paidFrom) {
                FROM_CARD -> cardPaid += paidNow
                FROM_WALLET -> walletPaid += paidNow
            }
        }
        payments.forEach { p ->
            val t = timestampToMillis(p.timestamp)
            if (t !in fromMs..toMs) return@forEach
            if (branchId != null && p.branchId != branchId) return@forEach
            when (p.paidFrom) {
                FROM_CARD -> cardPaid += p.amount
                FROM_WALLET -> walletPaid += p.amount
            }
        }
        return roundMoney(cardPaid) to roundMoney(walletPaid)
    }

    private fun timestampToMillis(ts: String): Long = runCatching {
        // A space separator becomes 'T' and everything after the seconds field is cut off, which
        // drops fractional seconds and zone suffixes. The result is read in the device's default
        // zone.
        LocalDateTime.parse(ts.trim().replace(' ', 'T').take(19))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrDefault(0L)

    /** Where a payment came from as a human label for statements. */
    fun wayName(paidFrom: String): String = when (paidFrom) {
        // FROM_OTHER has no branch here, so it and any unknown code get the else label.
        FROM_CASH -> "cash drawer"
        FROM_CARD -> "card"
        FROM_WALLET -> "mobile wallet"
        else -> "bank / other"
    }

    /**
     * Per-bill breakdown of one supplier's book (oldest bill first regardless
     * of caller order). Supplier payments recorded against a specific bill
     * count toward that bill's paid; unattributed payments (and payments
     * pointing at a since-deleted bill) FIFO-settle the oldest unpaid bills
     * first.
     */
    fun bills(
        company: String,
        purchases: List<Purchase>,
        payments: List<SupplierPayment>,
        returns: List<SupplierReturn> = emptyList(),
    ): List<SupplierBill> {
        val k = key(company)
        // Sorting by id as well as timestamp fixes the order of bills with the same timestamp, and
        // that order decides which bill the free money reaches first.
        val mine = purchases.filter { key(it.supplierCompany) == k }
            .sortedWith(compareBy({ it.timestamp }, { it.id }))
        val pays = payments.filter { key(it.supplierCompany) == k }
        val rets = returns.filter { key(it.supplierCompany) == k }
        val billIds = mine.map { it.id }.toSet()
        // Only payments naming a bill in this supplier's list count toward that bill. Any other
        // purchaseId, such as 0, goes to the free pool.
        val paidByBill = pays.filter { it.purchaseId in billIds }
            .groupBy { it.purchaseId }
        val returnedByBill = rets.filter { it.purchaseId in billIds }
            .groupBy { it.purchaseId }
        // Unattributed money — also catches payments whose bill id no longer exists.
        var freePool = pays.filter { it.purchaseId !in billIds }.sumOf { it.amount }
        // Returns against a missing/unknown bill FIFO-settle too.
        var freeReturned = rets.filter { it.purchaseId !in billIds }.sumOf { it.total }
        return mine.map { p ->
            val total = roundMoney(p.totalCost)
            // A bill's own returns are capped at its total, so over-returning one bill cannot
            // reduce another.
            val billReturned = (returnedByBill[p.id] ?: emptyList())
                .sumOf { it.total }.coerceAtMost(total)
            // The attributed payments are not capped here. The cap comes later, when paid is
            // built.
            val direct = p.paidNow.coerceAtMost(p.totalCost) +
                (paidByBill[p.id] ?: emptyList()).sumOf { it.amount }
            // Free money fills only what the bill still owes, and bills are visited oldest first.
            // With a pool of 150 and bills of 100 (direct 20) then 80 (direct 0), the first bill
            // takes 80 and the second takes the remaining 70.
            val allocated = freePool.coerceAtMost(
                (total - billReturned - direct).coerceAtLeast(0.0))
            // Once freePool reaches zero, later bills receive nothing. Whatever remains after the
            // last bill appears in no entry of the result.
            freePool -= allocated
            // Leftover returns only fill what's still owed.
            val allocatedReturn = freeReturned.coerceAtMost(
                (total - billReturned - direct - allocated).coerceAtLeast(0.0))
            freeReturned -= allocatedReturn
            // paid is capped at the total minus everything returned, so paid plus returned never
            // exceeds a non-negative total. For a total of 100, returned 30 and direct 90, paid
            // comes out as 70.
            SupplierBill(
                purchase = p,
                paid = roundMoney((direct + allocated)
                    .coerceAtMost((total - roundMoney(billReturned + allocatedReturn)).coerceAtLeast(0.0))),
                returned = roundMoney(billReturned + allocatedReturn),
            )
        }
    }

    /**
     * One supplier's statement: bills, direct payments, and returns of goods,
     * listed newest first.
     */
    fun history(
        company: String,
        purchases: List<Purchase>,
        payments: List<SupplierPayment>,
        returns: List<SupplierReturn> = emptyList(),
    ): List<SupplierEntry> {
        val k = key(company)
        val entries = mutableListOf<SupplierEntry>()
        purchases.filter { key(it.supplierCompany) == k }.forEach { p ->
            val oldBalance = p.items.isNotEmpty() &&
                p.items.all { it.barcode == OLD_BALANCE }
            entries.add(SupplierEntry(
                timestamp = p.timestamp,
                amount = roundMoney(p.totalCost),
                isPayment = false,
                purchaseId = p.id,
                note = (if (oldBalance) "Old balance" else "${p.totalQuantity} pcs") +
                    (if (p.supplierInvoiceNo.isNotBlank()) " · bill ${p.supplierInvoiceNo}" else "")))
            // Money paid when the bill was entered becomes its own payment line with the bill's
            // timestamp. That amount is capped at the bill total.
            if (p.paidNow > 0.0005) {
                entries.add(SupplierEntry(
                    timestamp = p.timestamp,
                    amount = roundMoney(p.paidNow.coerceAtMost(p.totalCost)),
                    isPayment = true,
                    purchaseId = p.id,
                    note = wayName(p.paidFrom)))
            }
        }
        payments.filter { key(it.supplierCompany) == k }.forEach { p ->
            entries.add(SupplierEntry(
                timestamp = p.timestamp,
                amount = roundMoney(p.amount),
                isPayment = true,
                purchaseId = p.purchaseId.takeIf { it != 0L },
                note = listOf(wayName(p.paidFrom), p.note)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                paymentId = p.id))
        }
        returns.filter { key(it.supplierCompany) == k }.forEach { r ->
            // Goods sent back reduce what we owe, so they are flagged like payments.
            entries.add(SupplierEntry(
                timestamp = r.timestamp,
                amount = roundMoney(r.total),
                isPayment = true,
                purchaseId = r.purchaseId.takeIf { it != 0L },
                note = listOf("${r.totalQuantity} pcs", r.number, r.note)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                isReturn = true,
                returnId = r.id))
        }
        // sortedByDescending keeps insertion order for equal timestamps. A bill therefore stays
        // listed just before the payment line made at purchase time.
        return entries.sortedByDescending { it.timestamp }
    }

    /**
     * Rounding is half up to three decimals. For example, 12.3456 × 1000 rounds to 12346, which
     * gives 12.346.
     */
    private fun roundMoney(value: Double): Double = Math.round(value * 1000) / 1000.0

    /** Barcode of purchase lines that carry a supplier's old balance. */
    const val OLD_BALANCE = "OLD-BALANCE"
}
