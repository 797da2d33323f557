/*
 * Works out customer credit (DUE) bookkeeping from plain lists of transactions and payments, and
 * keeps no state between calls. The way money was taken, and the invoice a payment names, are both
 * read back from text markers in the payment note, so the note formats here have to match the
 * parsing. allocate is the core step: it first applies payments that name their bill, then spreads
 * the rest oldest-first over each customer's DUE bills. balances, openingLeft and history are all
 * built on its result, and opening balances are stored as negative payments and added on top.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

/**
 * Customer dues (credit) bookkeeping as pure functions: allocation of
 * payments to DUE bills, outstanding balances, period totals and the
 * per-customer ledger history.
 *
 * A payment that names its bill ("Paid at invoice #…") is allocated to that
 * bill; every other customer payment is spread oldest-first across that
 * customer's DUE bills.
 */
object DueBook {

    /**
     * Payment-method value that marks a credit sale; the filters below compare against the same
     * text written literally, so both must change together.
     */
    const val METHOD = "DUE"
    /**
     * Payments with this customer id are money paid in rather than customer dues: allocate and the
     * balances skip them, and periodMoney totals them separately.
     */
    const val CASH_IN_ID = -1L
    const val CASH = "CASH"
    const val CARD = "CARD"
    const val WALLET = "WALLET"
    /**
     * Way tags are suffixes added by noteWithWay and detected by wayOf with endsWith, so changing
     * this text makes notes already written in the old form read as cash.
     */
    private const val TAG_CARD = " · Card"
    private const val TAG_WALLET = " · Mobile wallet"
    /**
     * Must stay the same as the prefix that receivedForInvoiceNote formats, because
     * receivedForInvoice parses notes by this constant.
     */
    const val FOR_INVOICE = "Received for invoice #"

    /** Tags a note with the way the money was taken. */
    fun noteWithWay(note: String, way: String): String = when (way) {
        // For example, noteWithWay("Settled", CARD) gives "Settled · Card", which wayOf reads back
        // as CARD; an untagged note always reads as cash.
        CARD -> note + TAG_CARD
        WALLET -> note + TAG_WALLET
        else -> note // cash stays untagged
    }

    /** The way a paying note resolves to, from its tag. */
    fun wayOf(note: String) = when {
        // The tag has to be the very end of the note; any text added after it makes the note fall
        // back to CASH.
        note.endsWith(TAG_CARD) -> CARD
        note.endsWith(TAG_WALLET) -> WALLET
        else -> CASH
    }

    fun wayOf(p: DuePayment) = wayOf(p.note)

    /** The invoice a pay-at-invoice payment names, or null. */
    fun counterInvoiceOf(p: DuePayment): Long? {
        // Only a note that starts exactly with this prefix counts as pay-at-invoice; a tag
        // anywhere else does not.
        if (!p.note.startsWith("Paid at invoice #")) return null
        // Reads the leading digits, so "Paid at invoice #12 · Card" gives 12; a note with no
        // digits after the # gives null and is treated as a normal payment.
        return p.note.removePrefix("Paid at invoice #").takeWhile { it.isDigit() }.toLongOrNull()
    }

    /** The note for a payment received against an invoice. */
    fun receivedForInvoiceNote(invoiceId: Long): String =
        "Received for invoice #%06d".format(java.util.Locale.US, invoiceId)

    /** The invoice a received-for-invoice payment names, or null when it
     *  does not name one. */
    fun receivedForInvoice(p: DuePayment): Long? {
        if (!p.note.startsWith(FOR_INVOICE)) return null
        // Undoes the %06d padding: "Received for invoice #000042" gives 42.
        return p.note.removePrefix(FOR_INVOICE).takeWhile { it.isDigit() }.toLongOrNull()
    }

    /**
     * What pay-at-invoice payments paid on the period's DUE bills, split by way.
     */
    fun counterPaid(periodTransactions: List<Transaction>, payments: List<DuePayment>): CounterPaid {
        // Matches named invoices against local ids only, not against remoteRef as allocate does. A
        // payment counts whenever it was taken, as long as its bill falls in the period.
        val ids = periodTransactions.filter { it.paymentMethod == "DUE" }.map { it.id }.toSet()
        val mine = payments.filter { counterInvoiceOf(it) in ids }
        return CounterPaid(
            cash = round3(mine.filter { wayOf(it) == CASH }.sumOf { it.amount }),
            card = round3(mine.filter { wayOf(it) == CARD }.sumOf { it.amount }),
            wallet = round3(mine.filter { wayOf(it) == WALLET }.sumOf { it.amount })
        )
    }

    /**
     * Per-way totals, also returned by laterPaid.
     */
    data class CounterPaid(val cash: Double, val card: Double, val wallet: Double) {
        val total get() = round3(cash + card + wallet)
    }

    /**
     * Allocation of every customer's payments to their DUE bills. Returns,
     * per DUE bill, what was paid by each way and what is still left.
     */
    fun allocate(transactions: List<Transaction>, payments: List<DuePayment>): Map<Long, Alloc> {
        // Ordered by time, then by id, so that grouping by customer later keeps each customer's
        // bills oldest-first for the FIFO pass.
        val sales = transactions
            .filter { it.paymentMethod == "DUE" && it.customerId != null }
            .sortedWith(compareBy({ it.timestampMillis }, { it.id }))
        // Only returns with a DUE part above the rounding threshold reduce a bill; they are
        // grouped by the bill they return.
        val returnsByOf = transactions.filter { it.isReturn && RefundMix.parts(it).due > 0.0005 }
            .groupBy { it.returnOfId }
        val takenOff = returnsByOf.mapValues { it.value.sumOf { r -> RefundMix.parts(r).due } }

        val left = HashMap<Long, Double>()
        val cash = HashMap<Long, Double>()
        val card = HashMap<Long, Double>()
        val wallet = HashMap<Long, Double>()
        // Starting balance per bill. For example, a 10.000 bill with 3.500 returned on credit
        // starts at 6.500, floored at zero.
        for (t in sales) left[t.id] = round3(t.totalAmount - (takenOff[t.id] ?: 0.0)).coerceAtLeast(0.0)
        // A payment may name a bill by its remote reference rather than its
        // local id — map the reference to the local id.
        val byRef = sales.mapNotNull { t -> t.remoteRef.takeIf { it.isNotBlank() }?.let { it to t.id } }.toMap()
        // Pay-at-invoice payments first, against the bill they name,
        // capped at what it still owes.
        for (p in payments) {
            val n = counterInvoiceOf(p) ?: continue
            // Uses the named number as a local id if a bill has it; otherwise treats it as a
            // remote reference. If neither matches, the number is kept, and the next line skips
            // the payment.
            val id = if (n in left) n else byRef[n.toString()] ?: n
            val rem = left[id] ?: continue
            // Capped at what the bill still owes. An 8.000 payment on a bill with 5.000 left puts
            // 5.000 there, and the other 3.000 is not carried to other bills, because the second
            // pass leaves out pay-at-invoice payments.
            val a = minOf(p.amount, rem)
            if (a > 0) allocatePut(card, wallet, cash, left, id, wayOf(p), a)
        }
        // Then the remaining customer payments: oldest first (ties by id),
        // FIFO across that customer's bills.
        val salesOf = sales.groupBy { it.customerId }
        // Everything except cash-in rows and pay-at-invoice payments, applied oldest payment first
        // so earlier money settles earlier bills.
        val pending = payments
            .filter { it.customerId != CASH_IN_ID && counterInvoiceOf(it) == null }
            .sortedWith(compareBy({ it.timestampMillis }, { it.id }))
        for (p in pending) {
            var rest = p.amount
            // A payment received for a named invoice lands there first;
            // only the remainder falls to FIFO.
            receivedForInvoice(p)?.let { n ->
                salesOf[p.customerId].orEmpty().firstOrNull { it.id == n }?.let { target ->
                    // A later sale never absorbs an earlier payment, unless
                    // the payment has no time to compare (timestampMillis 0).
                    if (target.timestampMillis <= p.timestampMillis || p.timestampMillis <= 0L) {
                        // The target bill was looked up among this payment's own customer's bills,
                        // so a named invoice belonging to another customer is ignored, and the
                        // whole amount goes to FIFO.
                        val a = minOf(rest, left[target.id] ?: 0.0)
                        // 0.0005 is half of the 0.001 step that round3 keeps, so remainders
                        // smaller than that count as zero.
                        if (a > 0.0005) {
                            allocatePut(card, wallet, cash, left, target.id, wayOf(p), a)
                            rest = round3(rest - a)
                        }
                    }
                }
            }
            // Bills are walked oldest-first. Each one takes as much as it still owes until the
            // payment runs out; anything left after the last bill is not allocated.
            for (s in salesOf[p.customerId].orEmpty()) {
                if (rest <= 0.0005) break
                // A bill made after the payment is skipped (same-instant
                // bills are allowed).
                if (s.timestampMillis > p.timestampMillis && p.timestampMillis > 0L) continue
                // Bills already cleared, including by the first pass, are skipped.
                val rem = left[s.id] ?: 0.0
                if (rem <= 0.0005) continue
                val a = minOf(rest, rem)
                allocatePut(card, wallet, cash, left, s.id, wayOf(p), a)
                rest = round3(rest - a)
            }
        }
        // Every credit sale that has a customer gets an entry, even with no payments (paid 0, left
        // equal to its starting balance).
        return sales.associate {
            it.id to Alloc(
                cash = round3(cash[it.id] ?: 0.0),
                card = round3(card[it.id] ?: 0.0),
                wallet = round3(wallet[it.id] ?: 0.0),
                left = round3(left[it.id] ?: 0.0).coerceAtLeast(0.0)
            )
        }
    }

    data class Alloc(val cash: Double, val card: Double, val wallet: Double, val left: Double) {
        /**
         * Sum of the three ways; left is kept separately, so paid + left can be less than the bill
         * total when a return took some off.
         */
        val paid get() = round3(cash + card + wallet)
    }

    /**
     * Customer payments taken in the time window (optionally in one branch)
     * that do not name a bill via pay-at-invoice, split by way.
     */
    fun laterPaid(
        payments: List<DuePayment>,
        fromMillis: Long,
        toMillis: Long,
        branchId: Long? = null
    ): CounterPaid {
        // Both window ends are inclusive. A null branchId counts payments from every branch.
        val mine = payments.filter {
            it.customerId != CASH_IN_ID && counterInvoiceOf(it) == null &&
                it.timestampMillis in fromMillis..toMillis &&
                (branchId == null || it.branchId == branchId)
        }
        return CounterPaid(
            cash = round3(mine.filter { wayOf(it) == CASH }.sumOf { it.amount }),
            card = round3(mine.filter { wayOf(it) == CARD }.sumOf { it.amount }),
            wallet = round3(mine.filter { wayOf(it) == WALLET }.sumOf { it.amount })
        )
    }

    /** Customer id -> still-outstanding balance (customers that owe). */
    fun balances(transactions: List<Transaction>, payments: List<DuePayment>): Map<Long, Double> {
        // Adds up each customer's bill leftovers from allocate. Customers who owe nothing are
        // dropped by the final filter, so a missing key means a zero balance.
        val owed = HashMap<Long, Double>()
        val byId = transactions.filter { it.paymentMethod == "DUE" && it.customerId != null }
            .associateBy { it.id }
        for ((id, a) in allocate(transactions, payments)) {
            val t = byId[id] ?: continue
            val cust = t.customerId ?: continue
            owed[cust] = (owed[cust] ?: 0.0) + a.left
        }
        return owed.mapValues { (_, v) -> round3(v) }.filterValues { it > 0.0005 }
    }

    /**
     * What the time window takes, pays out and gives back.
     */
    fun periodMoney(
        periodTransactions: List<Transaction>,
        payments: List<DuePayment>,
        cutoffMillis: Long,
        branchId: Long? = null,
        endMillis: Long = Long.MAX_VALUE
    ): PeriodMoney {
        // Only credit sales inside the period feed the due total and count.
        val due = periodTransactions.filter { it.paymentMethod == "DUE" }
        // Payments count by when they were taken, not by their bill's period.
        val inWindow: (DuePayment) -> Boolean =
            { p -> p.timestampMillis in cutoffMillis..endMillis &&
                (branchId == null || p.branchId == branchId) }
        // Every customer payment taken in the window, whether or not it names a bill; the card and
        // wallet figures below are subsets of it, and the remainder is cash.
        val repaid = payments.filter { it.customerId != CASH_IN_ID && inWindow(it) }
        // Arguments are passed by position, so this order must match PeriodMoney's parameter
        // order: due total, due count, repaid, sales cash, cash payouts, returns total, return
        // count, return cash, cash-in, repaid card, repaid wallet, card payouts and wallet
        // payouts.
        return PeriodMoney(
            round3(due.sumOf { it.totalAmount }),
            due.size,
            round3(repaid.sumOf { it.amount }),
            round3(
                periodTransactions.filter { !it.isPayout }
                    .sumOf { SplitPayment.cashOf(it.paymentMethod, it.totalAmount) }
            ),
            round3(
                periodTransactions.filter { it.isPayout && Expenses.wayOf(it) == CASH }
                    .sumOf { kotlin.math.abs(it.totalAmount) }
            ),
            round3(
                periodTransactions.filter { it.isReturn }
                    .sumOf { kotlin.math.abs(it.totalAmount) }
            ),
            periodTransactions.count { it.isReturn },
            round3(periodTransactions.filter { it.isReturn }
                .sumOf { RefundMix.parts(it).cash }),
            round3(
                payments.filter { it.customerId == CASH_IN_ID && inWindow(it) }.sumOf { it.amount }
            ),
            round3(repaid.filter { wayOf(it) == CARD }.sumOf { it.amount }),
            round3(repaid.filter { wayOf(it) == WALLET }.sumOf { it.amount }),
            round3(
                periodTransactions.filter { it.isPayout && Expenses.wayOf(it) == CARD }
                    .sumOf { kotlin.math.abs(it.totalAmount) }
            ),
            round3(
                periodTransactions.filter { it.isPayout && Expenses.wayOf(it) == WALLET }
                    .sumOf { kotlin.math.abs(it.totalAmount) }
            )
        )
    }

    /** An opening row: a negative amount on a customer, noted as the
     *  previous balance. */
    fun isOpening(p: DuePayment): Boolean =
        p.amount < 0.0 && p.customerId != CASH_IN_ID && p.note.startsWith(OPENING)

    // Opening balance: a starting balance is stored as a DuePayment with a
    // NEGATIVE amount and a note starting with [OPENING]. [allocate] and
    // [balances] do not include it; [openingLeft] gives what of it is still
    // owed per customer.
    const val OPENING = "Previous balance"

    /** The stored form of an opening's note. */
    fun openingNote(note: String) = if (note.isBlank()) OPENING else "$OPENING · " + note.trim()


    /**
     * Current outstanding per customer with each customer's opening balance
     * folded in as debt.
     */
    fun balancesWith(
        transactions: List<Transaction>,
        payments: List<DuePayment>,
        openings: List<DuePayment>
    ): Map<Long, Double> {
        // Bill balances from allocate first; openings only add to them.
        val base = balances(transactions, payments)
        if (openings.isEmpty()) return base
        // Copied, so the map returned by balances is not modified.
        val out = HashMap(base)
        for ((c, left) in openingLeft(transactions, payments, openings)) {
            out[c] = round3((out[c] ?: 0.0) + left)
        }
        return out.filterValues { it > 0.0005 }
    }

    /**
     * What is still owed per customer out of the opening balance alone. The
     * opening is cleared only by what the customer paid beyond what was
     * allocated to their bills, so the same money cannot settle both.
     */
    fun openingLeft(
        transactions: List<Transaction>,
        payments: List<DuePayment>,
        openings: List<DuePayment>
    ): Map<Long, Double> {
        // With no openings, every customer's opening balance is zero.
        if (openings.isEmpty()) return emptyMap()
        val al = allocate(transactions, payments)
        val billOwner = transactions
            .filter { it.paymentMethod == "DUE" && it.customerId != null }
            .associate { it.id to it.customerId!! }
        // What each customer's payments have already paid on their bills.
        val allocated = HashMap<Long, Double>()
        for ((id, a) in al) {
            val c = billOwner[id] ?: continue
            // Adds up what allocate placed on each customer's bills, across all three ways.
            allocated[c] = (allocated[c] ?: 0.0) + a.paid
        }
        // Everything each customer paid in, whether it names a bill or not.
        val paid = payments
            .filter { it.customerId != CASH_IN_ID }
            .groupBy { it.customerId }
            .mapValues { (_, ps) -> ps.sumOf { it.amount } }
        val out = HashMap<Long, Double>()
        for ((c, rows) in openings.groupBy { it.customerId }) {
            // Openings are stored as negative amounts, so negating gives the debt; for example, an
            // opening of -50.000 gives 50.000.
            val prev = rows.sumOf { -it.amount }
            // Only money beyond what went to bills clears the opening. For example, 120.000 paid
            // with 100.000 allocated leaves 20.000 spare, and 50.000 − 20.000 leaves 30.000 owed.
            val spare = ((paid[c] ?: 0.0) - (allocated[c] ?: 0.0)).coerceAtLeast(0.0)
            out[c] = round3((prev - spare).coerceAtLeast(0.0))
        }
        return out.filterValues { it > 0.0005 }
    }

    /**
     * A customer's ledger with their opening balance rows included,
     * newest first.
     */
    fun historyWith(
        customerId: Long,
        transactions: List<Transaction>,
        payments: List<DuePayment>,
        openings: List<DuePayment>
    ): List<DueEntry> = (
        history(customerId, transactions, payments) +
        openings.filter { it.customerId == customerId }.map {
            // The opening shows up as a positive debt entry flagged the same way as a sale; it has
            // no bill id.
            DueEntry(it.timestamp, -it.amount, false, null, it.note)
        }
    ).sortedByDescending { it.timestamp }

    /**
     * A customer's due ledger: due sales (each annotated with what was paid
     * and what is left), payments, and returns credited against the balance.
     * Sorted newest first.
     */
    fun history(customerId: Long, transactions: List<Transaction>, payments: List<DuePayment>): List<DueEntry> {
        // Runs the full allocation over all customers, because FIFO depends on the order of every
        // payment and bill.
        val al = allocate(transactions, payments)
        val txEntries = transactions
            .filter { it.paymentMethod == "DUE" && it.customerId == customerId }
            .map { t ->
                val a = al[t.id]
                // Adds the allocation state to the bill's text; for example, paid 4.000 with 6.000
                // left gives "  ·  paid 4.000, left 6.000".
                val state = when {
                    a == null -> ""
                    a.left <= 0.0005 -> "  ·  paid in full"
                    else -> "  ·  paid ${money(a.paid)}, left ${money(a.left)}"
                }
                // Each item is shown by the part of its product name before " / ", with its
                // quantity.
                DueEntry(t.timestamp, t.totalAmount, false, t.id,
                    t.items.joinToString(", ") { i ->
                        "${i.product.name.substringBefore(" / ")} ×${i.quantity}"
                    } + state, a?.left)
            }
        val paymentEntries = payments
            .filter { it.customerId == customerId }
            .map { DueEntry(it.timestamp, it.amount, true, null, it.note) }
        // A return credits the balance only by its DUE part.
        val returnEntries = transactions
            .filter { it.isReturn && it.customerId == customerId && RefundMix.parts(it).due > 0.0005 }
            .map {
                // The amount is only the return's DUE part, not its full total, and it is flagged
                // like a payment because it lowers the balance.
                DueEntry(
                    it.timestamp, RefundMix.parts(it).due, true, it.id,
                    "Return of #%06d".format(it.returnOfId)
                )
            }
        // sortedByDescending is stable, so entries with the same timestamp keep the order sales,
        // payments, returns.
        return (txEntries + paymentEntries + returnEntries).sortedByDescending { it.timestamp }
    }

    /** Three decimal places, US format. */
    private fun money(v: Double) = "%.3f".format(Locale.US, v)

    /**
     * Rounds to three decimals, half up: 2.34567 becomes 2346 / 1000 = 2.346.
     */
    private fun round3(v: Double) = Math.round(v * 1000) / 1000.0

    /** File one allocated amount into the way bucket the note recorded,
     *  and draw it off that bill — shared by both allocation passes. */
    private fun allocatePut(
        card: HashMap<Long, Double>,
        wallet: HashMap<Long, Double>,
        cash: HashMap<Long, Double>,
        left: HashMap<Long, Double>,
        id: Long,
        way: String,
        a: Double
    ) {
        // Any way other than CARD or WALLET is filed as cash, matching wayOf's default.
        when (way) {
            CARD -> card[id] = (card[id] ?: 0.0) + a
            WALLET -> wallet[id] = (wallet[id] ?: 0.0) + a
            else -> cash[id] = (cash[id] ?: 0.0) + a
        }
        // Rounded on every draw so repeated subtractions do not build up floating-point error in
        // the remaining balance.
        left[id] = round3((left[id] ?: 0.0) - a)
    }

}
