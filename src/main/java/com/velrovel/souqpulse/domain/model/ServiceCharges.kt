/*
 * Turns sales and return transactions into service-job rows by picking out line items whose
 * barcode carries the service prefix, then rolls those rows up into totals, per-service and
 * per-branch breakdowns, and payment-channel amounts. jobs is the core step, and summary,
 * summaryOf, paymentsOf and reportJobs all work on its output. reportJobs first calls matchQuick
 * to link quick repair records to invoices, then drops quick-cost rows whose invoice found no
 * link. No state is kept between calls, and quick costs default to whatever QuickSaleStore returns
 * at call time.
 */
package com.velrovel.souqpulse.domain.model

import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.QuickSaleStore
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * أعمال الخدمة محسوبة من سطور الفواتير: كل بند يبدأ باركوده
 * بـ "SVC-" يُعدّ بند خدمة.
 */
object ServiceCharges {
    /** بادئة باركود بنود الخدمة. */
    const val BARCODE_PREFIX = "SVC-"

    /** كمية غير محدودة لبند الخدمة. */
    const val UNLIMITED_STOCK = 999_999

    /** تصنيف بند الخدمة. */
    const val CATEGORY = "Service"

    /**
     * The match ignores case, so a barcode starting with lowercase "svc-" also counts as a
     * service.
     */
    fun isService(product: Product): Boolean =
        product.barcode.startsWith(BARCODE_PREFIX, ignoreCase = true)

    /**
     * الباركود "SVC-" + الأحرف اللاتينية والأرقام من اسم الخدمة
     * (حتى 24 حرفاً)، أو بصمة الاسم إن بقي منها أقل من حرفين.
     */
    fun barcodeFor(serviceName: String): String {
        // Lowercasing before the Latin filter keeps capital letters, so "Screen Fix 2" becomes
        // "SCREENFIX2" and the barcode is "SVC-SCREENFIX2".
        val clean = serviceName.trim().lowercase()
        val ascii = clean
            .filter { it in 'a'..'z' || it in '0'..'9' }
            .uppercase()
        val captured = ascii.take(24)
        // With fewer than two usable characters (for example "A"), the hex of String.hashCode of
        // the trimmed, lowercased name is used, so equal names always give equal barcodes.
        return BARCODE_PREFIX + if (captured.length >= 2) captured
        // Arabic-only names project to nothing: key off stable hash.
        else Integer.toHexString(clean.hashCode()).uppercase()
    }

    /**
     * Payouts are skipped, and each service line becomes one job. Return lines get a negative
     * amount and cost, and rows are ordered by time and then by invoice id.
     */
    fun jobs(
        transactions: List<Transaction>,
        quickCosts: Map<Long, Map<String, Double>> = QuickSaleStore.costs(),
    ): List<ServiceJob> = transactions.asSequence()
        .filter { !it.isPayout }
        .flatMap { tx ->
            tx.items.asSequence()
                .filter { isService(it.product) }
                .map { item ->
                    val quickUnit = quickCosts[if (tx.isReturn) tx.returnOfId else tx.id]
                        ?.get(item.product.barcode)
                    // When no quick cost exists for this invoice and barcode, cost is zero and
                    // isQuick is false.
                    val unitCost = quickUnit ?: 0.0
                    // A return points at its original invoice. If returnOfId is not positive, the
                    // return's own id is used instead.
                    val invoiceSource = if (tx.isReturn)
                        tx.returnOfId.takeIf { it > 0L } ?: tx.id else tx.id
                    // The service name prefers nameEn, then name, and keeps only the text before "
                    // / ". txTotal is absolute so that paymentsOf gets a positive divisor.
                    ServiceJob(
                        invoiceId = invoiceSource,
                        timestamp = tx.timestamp,
                        timestampMillis = tx.timestampMillis,
                        branchId = tx.branchId,
                        service = item.product.nameEn
                            .ifBlank { item.product.name }.substringBefore(" / "),
                        details = item.note,
                        customerId = tx.customerId,
                        quantity = item.quantity,
                        amount = CurrencyUtils.round3(
                            if (tx.isReturn) -item.totalPrice else item.totalPrice),
                        isReturn = tx.isReturn,
                        paymentMethod = tx.paymentMethod,
                        cashier = tx.cashierName,
                        cost = CurrencyUtils.round3(
                            if (tx.isReturn) -item.quantity * unitCost else item.quantity * unitCost),
                        isQuick = quickUnit != null,
                        txTotal = kotlin.math.abs(tx.totalAmount),
                    )
                }
        }
        .sortedWith(compareBy({ it.timestampMillis }, { it.invoiceId }))
        .toList()

    /**
     * بنود التقرير: البنود العادية تُعرض كما هي، والبند السريع لا
     * يُعرض إلا إذا كانت فاتورته مطابقة لسجل صيانة سريع (انظر
     * [matchQuick])، ويُعرض حينها كبند عادي.
     */
    fun reportJobs(
        transactions: List<Transaction>,
        repairJobs: List<RepairJob>,
        allTransactions: List<Transaction> = transactions,
    ): List<ServiceJob> {
        // Only the matched invoice ids are used here, plus the invoices that billed a repair job,
        // whose service line may share a quick item's barcode. The matched repair-record ids are ignored.
        val quickInvoices = matchQuick(repairJobs, allTransactions).first +
            repairJobs.filter { it.invoiceId > 0L }.map { it.invoiceId }
        // Quick rows survive only when their invoice matched. They are then cleared to ordinary
        // rows, so later steps do not treat them differently.
        return jobs(transactions)
            .filter { !it.isQuick || it.invoiceId in quickInvoices }
            .map { if (it.isQuick) it.copy(isQuick = false) else it }
    }

    /**
     * مطابقة سجلات الصيانة السريعة بفواتير البيع: السجل الذي يحمل
     * رقم فاتورة يُعتمد مباشرة، وغيره يُطابق بأقرب فاتورة خلال ثلاث
     * دقائق من وقت التسليم فيها بند خدمة بنفس الباركود والمبلغ،
     * وكل فاتورة تُطابق مرة واحدة فقط. يُرجع معرّفات الفواتير
     * المطابقة ومعرّفات سجلات الصيانة التي وجدت فاتورة.
     */
    fun matchQuick(
        repairJobs: List<RepairJob>,
        allTransactions: List<Transaction>,
    ): Pair<Set<Long>, Set<Long>> {
        val invoices = HashSet<Long>()
        val jobIds = HashSet<Long>()
        // Records that already carry an invoice are claimed first, so time-based matching can
        // never hand their invoices to another record.
        repairJobs.filter { it.quick && it.invoiceId > 0L }.forEach {
            invoices.add(it.invoiceId)
            jobIds.add(it.id)
        }
        // Only plain sales can be matched. Returns and payouts are excluded.
        val sales = allTransactions.filter { !it.isPayout && !it.isReturn }
        // The window is 180,000 ms, that is, three minutes on either side of delivery.
        val windowMs = 180_000L
        repairJobs.filter { it.quick && it.invoiceId <= 0L }.forEach { j ->
            val at = matchQuickMs(j.deliveredAt)
            // The barcode is rebuilt with barcodeFor from the service name, or from the device
            // name when the service name is blank.
            val code = barcodeFor(j.service.ifBlank { j.device })
            // The amount tolerance of 0.0006 absorbs rounding at three decimals. The nearest
            // timestamp wins, and minByOrNull keeps the first of equally near invoices.
            val hit = sales.filter { tx ->
                tx.id !in invoices &&
                    kotlin.math.abs(tx.timestampMillis - at) <= windowMs &&
                    tx.items.any { isService(it.product) &&
                        it.product.barcode == code &&
                        kotlin.math.abs(it.totalPrice - j.finalCharge) < 0.0006 }
            }.minByOrNull { kotlin.math.abs(it.timestampMillis - at) }
            // The invoice is claimed inside the loop, so the order of repairJobs decides which
            // record gets an invoice that several could match.
            if (hit != null) {
                invoices.add(hit.id); jobIds.add(j.id)
            }
        }
        return invoices to jobIds
    }

    /**
     * Uses the default quick costs from QuickSaleStore.
     */
    fun summary(transactions: List<Transaction>): ServiceSummary =
        summaryOf(jobs(transactions))

    /**
     * توزيع مبالغ الخدمة على القنوات الأربع (نقد، بطاقة، محفظة،
     * آجل) حسب وسيلة دفع كل فاتورة؛ المرتجع والدفع المجزأ يُوزَّعان
     * بنسبة حصة البند من إجمالي الفاتورة.
     */
    fun paymentsOf(jobs: List<ServiceJob>): ServicePayments {
        var cash = 0.0; var card = 0.0; var wallet = 0.0; var due = 0.0
        jobs.forEach { j ->
            val share = if (j.txTotal > 0.0005) kotlin.math.abs(j.amount) / j.txTotal else 1.0
            val sign = when { j.amount < 0 -> -1.0; else -> 1.0 }
            when {
                // The refund mix is split over the whole invoice total, then scaled by share. The
                // sign of -1, taken from the negative return amount, makes each channel negative.
                j.isReturn -> RefundMix.parts(j.paymentMethod, j.txTotal).let {
                    cash += sign * it.cash * share
                    card += sign * it.card * share
                    wallet += sign * it.wallet * share
                    due += sign * it.due * share
                }
                // Cash is whatever card and wallet leave. With txTotal 10, card 4 and wallet 1,
                // cash is 5, and at share 0.25 the result is card 1, wallet 0.25 and cash 1.25.
                SplitPayment.isSplit(j.paymentMethod) -> {
                    val c = SplitPayment.card(j.paymentMethod)
                    val w = SplitPayment.wallet(j.paymentMethod)
                    card += c * share; wallet += w * share
                    cash += (j.txTotal - c - w) * share
                }
                // Single-method invoices take the full job amount. Any unrecognised method counts
                // as cash.
                j.paymentMethod.equals("CARD", true) -> card += j.amount
                j.paymentMethod.equals("WALLET", true) -> wallet += j.amount
                j.paymentMethod.equals("DUE", true) -> due += j.amount
                else -> cash += j.amount
            }
        }
        // Rounds to three decimals with Math.round, so halves round upward.
        fun r(v: Double) = Math.round(v * 1000) / 1000.0
        return ServicePayments(r(cash), r(card), r(wallet), r(due))
    }

    /**
     * The job count adds quantities of sales only, while the money totals net returns against
     * sales.
     */
    fun summaryOf(jobs: List<ServiceJob>): ServiceSummary = ServiceSummary(
        total = CurrencyUtils.round3(jobs.sumOf { it.amount }),
        count = jobs.sumOf { if (!it.isReturn) it.quantity else 0 },
        cost = CurrencyUtils.round3(jobs.sumOf { it.cost }),
        byService = totals(jobs) { it.service },
        byBranch = totals(jobs) { it.branchId },
    )

    /**
     * Groups rows by key, sums their amounts and sorts the groups largest first.
     */
    private fun <K> totals(
        jobs: List<ServiceJob>,
        key: (ServiceJob) -> K,
    ): List<Pair<K, Double>> =
        jobs.groupBy(key)
            .map { (k, v) -> k to CurrencyUtils.round3(v.sumOf { it.amount }) }
            .sortedByDescending { it.second }

    /**
     * Accepts a date and time with a space or a "T" separator. It keeps the first 19 characters,
     * so fractions and offsets are dropped, and reads the result in the system zone. A parse
     * failure returns 0.
     */
    private fun matchQuickMs(ts: String): Long = runCatching {
        LocalDateTime.parse(ts.trim().replace(' ','T').take(19))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrDefault(0L)
}
