/*
 * Builds a detail breakdown for one totals kind and shows it in a wide dialog. The transaction
 * list is first split into sales, which are neither payouts nor returns, and returns. A single
 * `when` over the kind then fills five local variables: title, lines, total label, total and note.
 * Their sources are the transactions, the profit report, the extra bundle and the customer name
 * map. Most kinds total their own line amounts, but some take the total from the profit report or
 * a cash summary, so the total shown need not equal the sum of the visible rows. After the `when`,
 * the dialog renders the note, a height-capped scrolling list of lines and a bold total row.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.domain.model.PreviousDues
import com.velrovel.souqpulse.domain.model.ProfitReport
import com.velrovel.souqpulse.domain.model.RefundMix
import com.velrovel.souqpulse.domain.model.SplitPayment
import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.WalletStore
import com.velrovel.souqpulse.utils.tr
import java.util.Locale

/** Builds the title, lines, total and note for the chosen totals kind and shows them in a dialog. */
@Composable
fun TotalsDetailDialog(
    kind: TotalsDetail,
    transactions: List<Transaction>,
    profit: ProfitReport,
    customerNames: Map<Long, String>,
    currency: String,
    extra: TotalsExtra = TotalsExtra(),
    onDismiss: () -> Unit
) {
    // Sales leave out both payouts and returns. The cash, card, wallet and due branches read their
    // incoming lines from this list, while refund, supplier and expense lines are built from the
    // full transaction list.
    val sales = transactions.filter { !it.isPayout && !it.isReturn }
    // Only the refund branch reads this list. Every other branch filters the full list on its own
    // terms.
    val returns = transactions.filter { it.isReturn }
    // These words are resolved once, before the `when`, so the cash, card, wallet and refund
    // branches pass identical labels to the shared helpers and the mixed-refund description.
    val returnWord = tr("Return ", "مرتجع ", "রিটার্ন ")
    val ofInvoiceWord = tr("of invoice", "من الفاتورة", "ইনভয়েস")
    val mixWord = tr("mixed", "مختلط", "মিশ্র")
    val cashWord = tr("cash", "نقداً", "ক্যাশ")
    val cardWord = tr("card", "بطاقة", "কার্ড")
    val walletWord = tr("wallet", "محفظة", "ওয়ালেট")
    val dueWord = tr("due", "آجل", "বাকি")
    val paidSupplierWord = tr("Paid supplier ", "دفع لمورد ", "সাপ্লায়ারকে দেওয়া ")
    val paidExpenseWord = tr("Paid ", "دفع ", "দেওয়া হয়েছে ")

    // An empty note hides the note text, and an empty total label hides the total row in the
    // dialog below. Branches that want no note set it to an empty string explicitly.
    var title = ""
    var lines: List<DetailLine> = emptyList()
    var totalLabel = ""
    var total = 0.0
    var note = ""

    // Each branch assigns the title, lines, total label and total. The note is optional. The
    // dialog code after the `when` only reads these five values.
    when (kind) {
        TotalsDetail.SALES -> {
            title = tr("Total sales (without VAT, after discounts)", "إجمالي المبيعات", "মোট বিক্রি (ভ্যাট ছাড়া, ছাড়ের পর)")
            // Payouts are dropped but returns stay in with a negative sign, so the total is net of
            // returns. Example: a sale with items 10 and 5 and a discount of 2 gives 13. A return
            // whose items total 4 gives −4. The total is then 9.
            lines = transactions.filter { !it.isPayout }.map { t ->
                val sign = if (t.isReturn) -1 else 1
                // Each item price goes through abs, so the sign of a line comes only from isReturn
                // and never from how the item prices are stored.
                val gross = sign * t.items.sumOf { kotlin.math.abs(it.totalPrice) }
                // The discount is taken off sales only. A return's amount is its negated gross
                // with no discount adjustment.
                val salesNet = gross - if (t.isReturn) 0.0 else t.discountAmount
                // Only the joined item names are cut to 90 characters, because take binds to the
                // joinToString result. The customer label in front of them is kept whole.
                DetailLine(
                    (if (t.isReturn) returnWord else "") + invoiceLabel(t),
                    customerLabel(customerNames, t) +
                        t.items.joinToString("") { " · " + it.product.name }.take(90),
                    salesNet
                )
            }
            totalLabel = tr("Total sales", "إجمالي المبيعات", "মোট বিক্রি")
            // Every line built above has a non-null amount. The `?: 0.0` only satisfies the
            // nullable amount field of DetailLine.
            total = lines.sumOf { it.amount ?: 0.0 }
        }
        TotalsDetail.COST -> {
            title = tr("Bought price of the goods sold", "سعر شراء ما بيع", "বিক্রি হওয়া মালের কেনা দাম")
            // Products are listed with the largest cost first. Each product's sales revenue is
            // shown as the alternative amount under the line.
            lines = profit.products.sortedByDescending { it.cost }.map {
                DetailLine(it.name,
                    tr("sold", "مباع", "বিক্রি") + " ${it.quantity}", it.cost,
                    tr("sold for ", "بيع بـ ", "বিক্রি ") + totalsMoney(currency, it.revenue))
            }
            // The service cost gets its own line only above 0.0005. The total below always adds
            // serviceCost, so a tiny service cost still counts even when its line is hidden.
            if (profit.serviceCost > 0.0005) lines = lines + DetailLine(
                tr("Quick Sales / service cost", "تكلفة البيع السريع / الخدمات",
                    "কুইক সেল / সার্ভিসের খরচ"), "", profit.serviceCost)
            totalLabel = tr("Total bought price", "إجمالي سعر الشراء", "মোট কেনা দাম")
            // The total is taken from the report, not summed from the lines. Example: goodsCost
            // 120 and serviceCost 30 give 150, whatever rows are shown.
            total = profit.goodsCost + profit.serviceCost
            // The note appears only when some sold lines have no cost price, and it shows how many
            // such lines there are.
            note = if (profit.linesWithoutCost > 0) tr(
                "${profit.linesWithoutCost} sold lines have no cost price (counted as all profit).",
                "${profit.linesWithoutCost} سطر بلا سعر شراء.",
                "${profit.linesWithoutCost}টি আইটেমের কেনা দাম নেই (পুরোটা লাভ ধরা হয়েছে)।")
            else ""
        }
        TotalsDetail.PROFIT -> {
            title = tr("Profit on the goods", "ربح البضاعة", "মালে লাভ")
            // Products are listed with the largest profit first. The sub text shows quantity,
            // revenue and cost, so each amount reads as revenue minus cost.
            lines = profit.products.sortedByDescending { it.profit }.map {
                DetailLine(it.name,
                    tr("sold", "مباع", "বিক্রি") + " ${it.quantity} · " +
                        tr("sales ", "مبيعات ", "বিক্রি ") + totalsMoney(currency, it.revenue) +
                        " − " + tr("cost ", "تكلفة ", "কেনা ") + totalsMoney(currency, it.cost),
                    it.profit)
            }
            val extraLines = mutableListOf<DetailLine>()
            // The service line is added when the income, taken by absolute value, or the cost
            // exceeds 0.0005. A negative income from service returns therefore still shows. The
            // line's amount is the report's serviceProfit.
            if (kotlin.math.abs(profit.serviceIncome) > 0.0005 || profit.serviceCost > 0.0005)
                extraLines += DetailLine(
                    tr("Services & Quick Sales", "الخدمات والبيع السريع", "সার্ভিস ও কুইক সেল"),
                    tr("charges ", "رسوم ", "চার্জ ") + totalsMoney(currency, profit.serviceIncome) +
                        " − " + tr("cost ", "تكلفة ", "খরচ ") + totalsMoney(currency, profit.serviceCost),
                    profit.serviceProfit)
            // Discounts appear as one negative line, and only when they are positive.
            if (profit.discounts > 0.0005)
                extraLines += DetailLine(
                    tr("Discounts given", "الخصومات", "ছাড় দেওয়া হয়েছে"), "", -profit.discounts)
            lines = lines + extraLines
            totalLabel = tr("Profit on the goods", "ربح البضاعة", "মালে লাভ")
            // The total comes from report fields, not from the lines. Example: goodsProfit 200,
            // serviceProfit 40 and discounts 15 give 225. Service or discount values too small to
            // get a line still count.
            total = profit.goodsProfit + profit.serviceProfit - profit.discounts
            note = tr("Sales − bought price, item by item. Expenses are taken off on the next card.",
                "المبيعات − سعر الشراء لكل صنف.", "প্রতিটা আইটেমে বিক্রি − কেনা দাম। খরচ পরের কার্ডে বাদ যায়।")
        }
        TotalsDetail.CASH -> {
            title = tr("Cash received", "النقد المستلم", "ক্যাশে যা এসেছে")
            // The cash part of each sale comes from SplitPayment.cashOf with the payment method
            // and total. takeIf turns a cash part at or below 0.0005 into null, so that sale gets
            // no line.
            val cashIn = sales.mapNotNull { t ->
                val cash = SplitPayment.cashOf(t.paymentMethod, t.totalAmount).takeIf { it > 0.0005 }
                if (cash == null) null else DetailLine(
                    invoiceLabel(t),
                    customerLabel(customerNames, t) +
                        if (SplitPayment.isSplit(t.paymentMethod))
                            tr("  (cash part)", "  (جزء نقدي)", "  (ক্যাশের অংশ)") else "",
                    cash
                )
            }
            // Refunds whose method matches the plain RETURN value are placed after the incoming
            // lines. Because the total sums every line, they are counted in the cash total.
            val cashOut = refundLines(transactions, returnWord, ofInvoiceWord, "RETURN")
            lines = cashIn + cashOut
            totalLabel = tr("Total cash (after returns)", "إجمالي النقد (بعد المرتجعات)", "মোট ক্যাশ (রিটার্ন বাদে)")
            // The total here is the plain sum of the incoming lines and the refund lines, so a
            // line added or removed above changes it directly.
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Invoices paid in cash (VAT included); returns paid back in cash are taken off.",
                "فواتير مدفوعة نقداً (شامل الضريبة)؛ تُخصم المرتجعات النقدية.",
                "যেসব ইনভয়েস ক্যাশে পেমেন্ট হয়েছে (ভ্যাটসহ); নগদে ফেরত দেওয়া রিটার্ন বাদ যায়।")
        }
        TotalsDetail.CARD -> {
            title = tr("Card received", "المبالغ بالبطاقة", "কার্ডে যা এসেছে")
            // A split payment contributes only its card part. A sale paid wholly by card (compared
            // ignoring case) contributes its full total. Any other method yields 0, and that sale
            // is dropped by the check below.
            val cardIn = sales.mapNotNull { t ->
                val card = if (SplitPayment.isSplit(t.paymentMethod)) SplitPayment.card(t.paymentMethod)
                else if (t.paymentMethod.equals("CARD", true)) t.totalAmount else 0.0
                if (card <= 0.0005) null else DetailLine(
                    invoiceLabel(t),
                    customerLabel(customerNames, t) +
                        if (SplitPayment.isSplit(t.paymentMethod))
                            tr("  (card part)", "  (جزء البطاقة)", "  (কার্ডের অংশ)") else "",
                    card
                )
            }
            // The card total sums four groups: incoming card lines, card refunds, card supplier
            // payments from the extra bundle, and card expense lines from the transactions.
            lines = cardIn + refundLines(transactions, returnWord, ofInvoiceWord, "RETURN:CARD") +
                supplierLines(extra, paidSupplierWord, "CARD") +
                expenseLines(transactions, paidExpenseWord, "CARD")
            totalLabel = tr("Total card (after returns)", "إجمالي البطاقة (بعد المرتجعات)", "মোট কার্ড (রিটার্ন বাদে)")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Invoices paid by card, and the card part of Cash + Card bills; returns paid back to the card are taken off.",
                "فواتير مدفوعة بالبطاقة؛ تُخصم المرتجعات إلى البطاقة.",
                "কার্ডে পেমেন্ট হওয়া ইনভয়েস, আর ক্যাশ+কার্ড বিলের কার্ডের অংশ; কার্ডে ফেরত দেওয়া রিটার্ন বাদ যায়।")
        }
        TotalsDetail.WALLET -> {
            title = tr("Mobile wallet received", "المبالغ بالمحفظة الإلكترونية", "মোবাইল ওয়ালেটে যা এসেছে")
            // Wallet details are looked up by transaction id. A sale with no stored entry shows
            // only its customer label, or the fallback text when that label is blank too.
            val walletPeople = WalletStore.all()
            // This keeps sales paid wholly by wallet (compared ignoring case) and split sales
            // whose wallet part is above 0.0005.
            val walletIn = sales.filter {
                it.paymentMethod.equals("WALLET", true) ||
                    (SplitPayment.isSplit(it.paymentMethod) && SplitPayment.wallet(it.paymentMethod) > 0.0005)
            }.map { t ->
                val w = walletPeople[t.id]
                // A split sale contributes only its wallet part. A sale paid wholly by wallet
                // contributes its full total.
                val part = if (SplitPayment.isSplit(t.paymentMethod)) SplitPayment.wallet(t.paymentMethod)
                else t.totalAmount
                // Each detail becomes null when it is missing or blank. filterNotNull then drops
                // those entries so the joined text has no empty separators.
                val bits = arrayOf(
                    w?.wallet?.takeIf { it.isNotBlank() },
                    w?.txnId?.takeIf { it.isNotBlank() }?.let { tr("Txn ", "عملية ", "ট্রানজেকশন ") + it },
                    w?.payer?.takeIf { it.isNotBlank() }?.let { tr("from ", "من ", "প্রেরক ") + it },
                    w?.note?.takeIf { it.isNotBlank() },
                    customerLabel(customerNames, t).takeIf { it.isNotBlank() }
                ).filterNotNull()
                DetailLine(
                    invoiceLabel(t),
                    bits.joinToString("  ·  ").ifBlank {
                        tr("no details written", "بلا تفاصيل", "কোনো তথ্য লেখা নেই")
                    } + if (SplitPayment.isSplit(t.paymentMethod))
                        tr("  (wallet part)", "  (جزء المحفظة)", "  (ওয়ালেটের অংশ)") else "",
                    part
                )
            }
            lines = walletIn +
                refundLines(transactions, returnWord, ofInvoiceWord, "RETURN:WALLET") +
                supplierLines(extra, paidSupplierWord, "WALLET") +
                expenseLines(transactions, paidExpenseWord, "WALLET")
            totalLabel = tr("Total mobile wallet (after returns)", "إجمالي المحفظة (بعد المرتجعات)", "মোট মোবাইল ওয়ালেট (রিটার্ন বাদে)")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Invoices paid by mobile transfer, with the wallet, transaction id and note written at the till.",
                "فواتير مدفوعة بتحويل جوال مع التفاصيل.",
                "মোবাইল ট্রান্সফারে পেমেন্ট হওয়া ইনভয়েস, কাউন্টারে লেখা ওয়ালেট, ট্রানজেকশন আইডি ও নোটসহ।")
        }
        TotalsDetail.DUE -> {
            title = tr("Sold on credit (due)", "مبيعات آجلة", "বাকিতে বিক্রি")
            // A hand-written due is listed only when that customer's current due in the extra
            // bundle is above 0.0005. The amount shown is the value stored in PreviousDues, not
            // the current due.
            val handWritten = PreviousDues.byCustomer.filter { (extra.customerDues[it.key] ?: 0.0) > 0.0005 }
            // Unlike the card and wallet branches, this matches the DUE method exactly, including
            // case.
            val invoiceLines = sales.filter { it.paymentMethod == "DUE" }.map {
                DetailLine(invoiceLabel(it), customerLabel(customerNames, it), it.totalAmount)
            }
            // Hand-written dues are listed largest first, labelled by customer name, or by "#" and
            // the id when no name is known.
            val handLines = handWritten.entries.sortedByDescending { it.value }.map { (id, v) ->
                DetailLine("✍ " + (customerNames[id] ?: "#$id"),
                    tr("written by hand (no invoice) · still owed", "مكتوب يدوياً (بدون فاتورة) · المتبقي",
                        "হাতে লেখা বাকি (ইনভয়েস নেই) · এখনও বাকি"), v)
            }
            val invSum = invoiceLines.sumOf { it.amount ?: 0.0 }
            val handSum = handLines.sumOf { it.amount ?: 0.0 }
            // When hand lines exist, a summary row with a null amount is placed first. It shows no
            // amount text and no divider. Example: invoices summing 50 and hand dues summing 30
            // give a header showing both sums and a total of 80.
            lines = (if (handLines.isNotEmpty()) listOf(DetailLine(
                tr("By invoices", "بالفواتير", "ইনভয়েসে বাকি") + ": " + formatMoney3(invSum),
                tr("By hand", "يدوياً", "হাতে লেখা বাকি") + ": " + formatMoney3(handSum) + "  (✍ ${handLines.size})",
                null)) else emptyList()) + invoiceLines + handLines
            totalLabel = tr("Total not paid yet", "إجمالي غير المدفوع", "মোট বাকি")
            total = invSum + handSum
            note = tr("Invoices given on credit in this period, and dues written by hand (✍). What customers paid later is in the Due book.",
                "فواتير آجلة في هذه الفترة والديون المكتوبة يدوياً (✍).",
                "এই সময়ে বাকিতে দেওয়া ইনভয়েস এবং হাতে লেখা বাকি (✍)। পরে যা জমা দিয়েছে তা Due book-এ।")
        }
        TotalsDetail.REFUND -> {
            title = tr("Refunds (returns)", "المرتجعات", "ফেরত দেওয়া (রিটার্ন)")
            // Each return shows its own id and short time, the invoice it reverses, and how the
            // money went back. The amount is made positive with abs, so this total is a positive
            // refunded sum.
            lines = returns.map { t ->
                DetailLine(
                    "#${t.id}  ${shortTime(t.timestamp)}",
                    tr("of invoice", "من الفاتورة", "ইনভয়েস") + " #${t.returnOfId} · " +
                        (if (RefundMix.isMix(t.paymentMethod)) RefundMix.describe(
                            t.paymentMethod, t.totalAmount, { totalsMoney(currency, it) },
                            mixWord
                        ) { way ->
                            when (way) {
                                "CASH" -> cashWord
                                "CARD" -> cardWord
                                "WALLET" -> walletWord
                                "DUE" -> dueWord
                                else -> way
                            }
                        }
                        else when (t.paymentMethod) {
                            "RETURN:DUE" -> tr("taken off the due", "خُصم من الدين", "বাকি থেকে কমেছে")
                            "RETURN:CARD" -> tr("paid back to the card", "أُعيد إلى البطاقة", "কার্ডে ফেরত")
                            "RETURN:WALLET" -> tr("paid back to the mobile wallet", "أُعيد إلى المحفظة", "মোবাইল ওয়ালেটে ফেরত")
                            else -> tr("paid back in cash", "أُعيد نقداً", "ক্যাশ ফেরত")
                        }) + t.items.joinToString("") { " · " + it.product.name }.take(80),
                    kotlin.math.abs(t.totalAmount)
                )
            }
            totalLabel = tr("Total refunded", "إجمالي المرتجع", "মোট ফেরত")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = ""
        }
        TotalsDetail.EXPENSES -> {
            title = tr("Expenses", "المصروفات", "খরচ")
            // Supplier payments and owner withdrawals are not expenses.
            val realExpenses = transactions.filter { it.isPayout && !ProfitReport.isSupplierPayout(it) && !Expenses.isOwnerWithdrawal(it) }
            // Each expense is labelled by Expenses.typeOf. The sub text keeps what follows the
            // first " · " once the PAYOUT: prefix is removed. substringAfter with an empty default
            // yields nothing when there is no separator. Example: "PAYOUT: Rent · shop front"
            // gives "shop front".
            lines = realExpenses.map { t ->
                DetailLine(
                    Expenses.typeOf(t),
                    shortTime(t.timestamp) + "  " +
                        t.paymentMethod.removePrefix("PAYOUT:").trim()
                            .substringAfter(" · ", "") +
                        if (t.cashierName.isNotBlank()) "  · " + t.cashierName else "",
                    kotlin.math.abs(t.totalAmount)
                )
            }
            totalLabel = tr("Total expenses", "إجمالي المصروفات", "মোট খরচ")
            // The total is the report's expense figure rather than the sum of the listed lines.
            total = profit.expenses
            note = tr("Rent, bills, salary… (money paid to suppliers and the owner's own withdrawals are not expenses).", "إيجار وفواتير ورواتب…", "ভাড়া, বিল, বেতন… (সাপ্লায়ারকে দেওয়া টাকা আর মালিকের নিজের তোলা টাকা খরচ নয়।)")
        }
        TotalsDetail.SERVICE_CHARGES -> {
            title = tr("Service charges", "رسوم الخدمات", "সার্ভিস চার্জ")
            // Each service job is listed with its quantity made positive. Parts of the sub text
            // that are null or blank (details, customer name found by id, cashier) are dropped.
            // The amount keeps its own sign, so returned jobs reduce the total.
            lines = extra.jobs.map { j ->
                DetailLine(
                    (if (j.isReturn) tr("Return ", "مرتجع ", "রিটার্ন ") else "") +
                        "#${j.invoiceId}  ${shortTime(j.timestamp)}",
                    listOf(j.service + " ×${kotlin.math.abs(j.quantity)}", j.details,
                        j.customerId?.let { customerNames[it] }, j.cashier.takeIf { it.isNotBlank() })
                        .filterNotNull().filter { it.isNotBlank() }.joinToString(" · "),
                    j.amount
                )
            }
            totalLabel = tr("Total service charges", "إجمالي رسوم الخدمات", "মোট সার্ভিস চার্জ")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Every service line and Quick Sale of the period, without VAT.",
                "كل بنود الخدمات والبيع السريع في الفترة بدون ضريبة.",
                "এই সময়ের সব সার্ভিস ও কুইক সেল, ভ্যাট ছাড়া।")
        }
        TotalsDetail.SERVICE_COST -> {
            title = tr("Cost of the Quick Sales", "تكلفة البيع السريع", "কুইক সেলের কেনা দাম")
            // Only jobs whose cost is above 0.0005 in absolute value are listed. Each line shows
            // the charge as the alternative amount.
            lines = extra.jobs.filter { kotlin.math.abs(it.cost) > 0.0005 }.map { j ->
                DetailLine(
                    "#${j.invoiceId}  ${shortTime(j.timestamp)}",
                    listOf(j.service + " ×${kotlin.math.abs(j.quantity)}", j.details)
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    j.cost,
                    tr("sold for ", "بيع بـ ", "বিক্রি ") + totalsMoney(currency, j.amount)
                )
            }
            totalLabel = tr("Total cost", "إجمالي التكلفة", "মোট কেনা দাম")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("What the goods of each Quick Sale cost the shop (cost × pieces).",
                "تكلفة بضاعة كل بيع سريع.", "প্রতিটা কুইক সেলের মালের কেনা দাম (দাম × পিস)।")
        }
        TotalsDetail.SERVICE_PROFIT -> {
            title = tr("Service profit", "ربح الخدمات", "সার্ভিসের লাভ")
            // Each line's profit is the charge minus the cost, rounded by round3. Example: 12.5 −
            // 7.25 gives 5.25. The total below sums these rounded values.
            lines = extra.jobs.map { j ->
                DetailLine(
                    (if (j.isReturn) tr("Return ", "مرتجع ", "রিটার্ন ") else "") +
                        "#${j.invoiceId}  ${shortTime(j.timestamp)}",
                    listOf(j.service + " ×${kotlin.math.abs(j.quantity)}", j.details)
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    CurrencyUtils.round3(j.amount - j.cost),
                    totalsMoney(currency, j.amount) + " − " + totalsMoney(currency, j.cost)
                )
            }
            totalLabel = tr("Total service profit", "إجمالي ربح الخدمات", "মোট সার্ভিস লাভ")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Charges − cost, line by line.", "الرسوم − التكلفة لكل بند.", "প্রতিটা লাইনে চার্জ − কেনা দাম।")
        }
        // Both kinds share one layout. They differ only in the summary read (period or all time),
        // the title, the total label and the note.
        TotalsDetail.DRAWER, TotalsDetail.CASH_NOW -> {
            title = if (kind == TotalsDetail.DRAWER) tr("Cash in the drawer (this period)",
                "النقد في الدرج (هذه الفترة)", "ড্রয়ারে নগদ (এই সময়ে)")
            else tr("Cash you have now", "النقد الموجود الآن", "এখন ক্যাশ আছে")
            val m = if (kind == TotalsDetail.DRAWER) extra.period else extra.allTime
            // With no summary available, the list is empty and the total falls back to 0.
            lines = if (m == null) emptyList() else listOf(
                DetailLine("+ " + tr("Cash sales", "مبيعات نقدية", "ক্যাশে বিক্রি"),
                    tr("cash part of every invoice", "الجزء النقدي من كل فاتورة", "প্রতিটা ইনভয়েসের ক্যাশের অংশ"), m.cashSales),
                DetailLine("+ " + tr("Due collected", "ديون محصّلة", "বাকি আদায়"),
                    tr("customers paid back in cash", "سدد العملاء نقداً", "কাস্টমার ক্যাশে জমা দিয়েছে"), m.dueCollectedCash),
                DetailLine("+ " + tr("Cash In", "إيداع نقدي", "ক্যাশ ইন"),
                    tr("put into the drawer", "أُضيف للدرج", "ড্রয়ারে জমা"), m.cashIn),
                DetailLine("− " + tr("Cash Out", "سحب نقدي", "ক্যাশ আউট"),
                    tr("expenses, suppliers, withdrawals", "مصروفات وموردون وسحوبات", "খরচ, সাপ্লায়ার, উত্তোলন"), -m.payouts),
                DetailLine("− " + tr("Cash refunds", "مرتجعات نقدية", "নগদ ফেরত"),
                    tr("returns paid back in cash", "مرتجعات أُعيدت نقداً", "রিটার্নে ক্যাশ ফেরত"), -m.cashRefunds)
            )
            totalLabel = if (kind == TotalsDetail.DRAWER) tr("Cash in the drawer", "النقد في الدرج", "ড্রয়ারে নগদ")
            else tr("Cash you have now", "النقد الموجود الآن", "এখন ক্যাশ আছে")
            // The total is the summary's expectedCash, not the sum of the lines. The five lines
            // explain the figure but do not produce it.
            total = m?.expectedCash ?: 0.0
            note = if (kind == TotalsDetail.DRAWER)
                tr("What came in and went out of the drawer in the chosen period.",
                    "ما دخل وخرج من الدرج في الفترة.", "বেছে নেওয়া সময়ে ড্রয়ারে যা ঢুকেছে ও বেরিয়েছে।")
            else tr("Every day together: cash sales + due collected + cash in − cash out − cash refunds.",
                "كل الأيام معاً.", "সব দিন মিলিয়ে: ক্যাশ বিক্রি + বাকি আদায় + ক্যাশ ইন − ক্যাশ আউট − নগদ ফেরত।")
        }
        TotalsDetail.DUE_COLLECTED -> {
            title = tr("Due collected", "المحصّل من الديون", "বাকি আদায়")
            // Payments are sorted newest first by their millisecond timestamp, while the timestamp
            // string is what gets displayed.
            lines = extra.duePayments.sortedByDescending { it.timestampMillis }.map {
                DetailLine(
                    shortTime(it.timestamp),
                    listOf(customerNames[it.customerId] ?: "#${it.customerId}",
                        it.cashierName.takeIf { n -> n.isNotBlank() },
                        it.note.takeIf { n -> n.isNotBlank() }).filterNotNull().joinToString(" · "),
                    it.amount
                )
            }
            totalLabel = tr("Total collected", "إجمالي المحصّل", "মোট আদায়")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Money customers paid back on their due in this period.",
                "ما سدده العملاء من الديون في هذه الفترة.", "এই সময়ে কাস্টমাররা বাকির যত টাকা জমা দিয়েছে।")
        }
        TotalsDetail.DUE_OWED -> {
            title = tr("Still owed (all days)", "المتبقي (كل الأيام)", "মোট পাওনা (সব দিন)")
            // The hand-written dues map is used only to annotate lines. Each amount is the
            // customer's current due from the extra bundle, listed largest first, and these
            // entries are not filtered by any threshold.
            val paidBefore = PreviousDues.byCustomer
            lines = extra.customerDues.entries.sortedByDescending { it.value }.map { (id, v) ->
                val before = paidBefore[id] ?: 0.0
                DetailLine(customerNames[id] ?: "#$id",
                    if (before > 0.0005) "✍ " + tr("added by hand", "أُضيف يدوياً", "হাতে লেখা") + ": " + "%.3f".format(Locale.US, before) else "",
                    v)
            }
            totalLabel = tr("Total owed to the shop", "إجمالي المستحق للمتجر", "দোকানের মোট পাওনা")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Every customer who still owes money, biggest first. ✍ = a due written by hand (Due book → Add due), not from a bill.",
                "كل عميل عليه مبلغ، الأكبر أولاً. ✍ = دين مكتوب يدوياً.",
                "যাদের কাছে এখনও টাকা পাওনা, বড় থেকে ছোট। ✍ = হাতে লেখা বাকি (Due book → বাকি যোগ করুন), বিল থেকে নয়।")
        }
        TotalsDetail.CASH_IN -> {
            title = tr("Cash In", "إيداع نقدي", "ক্যাশ ইন")
            // Entries are listed newest first. A leading "Cash in" and then a leading "·" are
            // stripped from the note. Example: "Cash in · float" gives "float", and a note that
            // becomes blank is dropped.
            lines = extra.cashIn.sortedByDescending { it.timestampMillis }.map {
                DetailLine(
                    shortTime(it.timestamp),
                    listOf(it.cashierName.takeIf { n -> n.isNotBlank() },
                        it.note.removePrefix("Cash in").trim().removePrefix("·").trim()
                            .takeIf { n -> n.isNotBlank() }).filterNotNull().joinToString(" · "),
                    it.amount
                )
            }
            totalLabel = tr("Total cash in", "إجمالي الإيداع", "মোট ক্যাশ ইন")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Money put into the drawer (not a sale).", "نقود وُضعت في الدرج (ليست بيعاً).", "ড্রয়ারে জমা দেওয়া টাকা (বিক্রি নয়)।")
        }
        TotalsDetail.CASH_OUT -> {
            title = tr("Cash Out", "سحب نقدي", "ক্যাশ আউট")
            // Only payouts whose way, per Expenses.wayOf, is CASH are listed, newest first.
            val outs = transactions.filter { it.isPayout && Expenses.wayOf(it) == "CASH" }
                .sortedByDescending { it.timestampMillis }
            lines = outs.map { t ->
                val label = when {
                    Expenses.isOwnerWithdrawal(t) -> listOf(tr("Withdrawal", "سحب", "উত্তোলন"),
                        Expenses.detailOf(t)).filter { it.isNotBlank() }.joinToString(" · ")
                    ProfitReport.isSupplierPayout(t) -> t.paymentMethod.removePrefix("PAYOUT:").trim()
                    else -> listOf(Expenses.typeOf(t), Expenses.detailOf(t))
                        .filter { it.isNotBlank() }.joinToString(" · ")
                }
                DetailLine(shortTime(t.timestamp),
                    listOf(label, t.cashierName.takeIf { it.isNotBlank() }).filterNotNull()
                        .filter { it.isNotBlank() }.joinToString("  ·  "),
                    kotlin.math.abs(t.totalAmount))
            }
            totalLabel = tr("Total cash out", "إجمالي السحب", "মোট ক্যাশ আউট")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Expenses, supplier payments and withdrawals taken from the drawer.",
                "مصروفات ودفعات للموردين وسحوبات من الدرج.", "ড্রয়ার থেকে নেওয়া খরচ, সাপ্লায়ারকে দেওয়া টাকা ও উত্তোলন।")
        }
        TotalsDetail.PURCHASES -> {
            title = tr("Stock bought from suppliers", "بضاعة مشتراة من الموردين", "সাপ্লায়ার থেকে কেনা মাল")
            val paidWord = tr("paid", "مدفوع", "দেওয়া")
            tr("owed", "متبقي", "বাকি")
            // This local word shadows the outer return word inside this branch only, giving stock
            // sent back its own label.
            val returnWord = tr("Sent back ", "مرتجع ", "ফেরত ")
            // Each purchase yields a bill line at full cost. If something was paid, a negative
            // paid line follows, capped at the bill total. Example: cost 100 with 40 paid nets 60.
            // Cost 100 with 120 paid gives −100, netting 0.
            val bills = extra.purchases.flatMap { p ->
                val paid = minOf(p.paidNow, p.totalCost)
                listOfNotNull(
                    DetailLine("#${p.id}  ${shortTime(p.timestamp)}",
                        listOf(p.supplierCompany.takeIf { it.isNotBlank() },
                            p.items.joinToString(", ") { it.name }.take(60))
                            .filterNotNull().filter { it.isNotBlank() }.joinToString("  ·  "),
                        p.totalCost),
                    if (paid > 0.0005) DetailLine("   $paidWord PUR #${p.id}",
                        SupplierBook.wayName(p.paidFrom), -paid) else null)
            }
            // Separate supplier payments each subtract their amount. The sub text shows the time
            // and the paying way, plus the note when it is not blank.
            val payments = extra.supplierPayments.map { sp ->
                DetailLine(paidWord + " " + sp.supplierCompany,
                    shortTime(sp.timestamp) + "  ·  " + SupplierBook.wayName(sp.paidFrom) +
                        (if (sp.note.isNotBlank()) "  ·  " + sp.note else ""),
                    -sp.amount)
            }
            // Goods sent back to a supplier also subtract, by their total. The item names are cut
            // to 50 characters.
            val supplierReturnLines = extra.supplierReturns.map { sr ->
                DetailLine(
                    returnWord + sr.supplierCompany,
                    "${sr.number}  ·  ${shortTime(sr.timestamp)}  ·  " +
                        sr.items.joinToString(", ") { it.name }.take(50),
                    -sr.total
                )
            }
            lines = bills + payments + supplierReturnLines
            totalLabel = tr("Added to what is owed", "المضاف إلى المستحق", "বাকির সাথে যোগ হয়েছে")
            // The total sums bills, payments and returns, so it is the net change in what is owed
            // to suppliers for the period.
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Not an expense: the cost of this stock counts when the goods are sold. What is still owed is on the Purchases page.",
                "ليست مصروفاً: تُحسب التكلفة عند بيع البضاعة.",
                "খরচ নয়: মাল বিক্রি হলে কেনা দাম হিসাবে ধরা হয়। যা বাকি আছে তা Purchases পেজে।")
        }
        TotalsDetail.USED_BUYS -> {
            title = tr("Used items bought", "أغراض مستعملة مشتراة", "কেনা পুরাতন মাল")
            // This word is separate from the shared cash word and is used only to mark used items
            // paid from the drawer.
            val paidFromDrawerWord = tr("paid from the cash drawer", "من درج النقود", "ক্যাশ থেকে দেওয়া")
            // Used buys are listed newest first by createdAt. The same value is shortened for
            // display.
            lines = extra.usedBuys.sortedByDescending { it.createdAt }.map { b ->
                val what = b.items.joinToString("  ·  ") { it.name }
                DetailLine("${b.number}  ${shortTime(b.createdAt)}",
                    listOf(b.sellerName.takeIf { it.isNotBlank() }, what,
                        if (b.paidFromCash) paidFromDrawerWord else null)
                        .filterNotNull().joinToString("  ·  "),
                    b.total)
            }
            totalLabel = tr("Total spent on used items", "إجمالي ما أُنفق على المستعمل", "পুরাতন মালে মোট খরচ")
            total = lines.sumOf { it.amount ?: 0.0 }
            note = tr("Money spent buying second-hand goods from walk-in sellers (each is also an expense when paid from the cash drawer).",
                "ما أُنفق على شراء بضاعة مستعملة.",
                "খোলা বাজারের বিক্রেতার কাছ থেকে পুরাতন মাল কিনতে যা খরচ হয়েছে (ক্যাশ থেকে দিলে সেটাও খরচ হয়)।")
        }
        TotalsDetail.POCKET -> {
            // Sales here are goods sales plus service income minus discounts, and cost is goods
            // cost plus service cost. Example: 500 + 50 − 20 = 530 and 300 + 20 = 320, so the
            // profit line shows 210.
            val totalSales = profit.goodsSales + profit.serviceIncome - profit.discounts
            val cost = profit.goodsCost + profit.serviceCost
            title = tr("Profit in your pocket", "الربح في جيبك", "পকেটে লাভ")
            lines = listOf(
                DetailLine(tr("Total sales", "إجمالي المبيعات", "মোট বিক্রি"),
                    tr("without VAT, after discounts", "بدون ضريبة وبعد الخصم", "ভ্যাট ছাড়া, ছাড়ের পর"), totalSales),
                DetailLine("− " + tr("Bought price of the goods sold", "سعر شراء ما بيع", "বিক্রি মালের কেনা দাম"),
                    "", -cost),
                DetailLine("= " + tr("Profit on the goods", "ربح البضاعة", "মালে লাভ"),
                    "", totalSales - cost, isTotalLine = true),
                DetailLine("− " + tr("Expenses", "المصروفات", "খরচ"),
                    profit.expensesByType.take(4).joinToString("  ·  ") { "${it.first}: ${totalsMoney(currency, it.second)}" },
                    -profit.expenses)
            )
            totalLabel = tr("Profit in your pocket", "الربح في جيبك", "পকেটে লাভ")
            // The total is the report's netProfit, not the sum of these four lines, which would
            // double-count the profit row.
            total = profit.netProfit
            note = ""
        }
    }
    // Arguments go by position: dismiss callback, title content, body content, close button, then
    // null for the next slot, with wide set by name.
    CrossPlatformDialog(
        onDismiss,
        {
            Text(title, style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold)
        },
        {
            androidx.compose.foundation.layout.Column(
                Modifier.heightIn(max = 620.dp)
            ) {
                if (note.isNotBlank()) {
                    Text(note, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(6.dp))
                }
                androidx.compose.foundation.lazy.LazyColumn(Modifier.weight(1f, fill = false)) {
                    items(lines) { l ->
                        androidx.compose.foundation.layout.Column(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        ) {
                            androidx.compose.foundation.layout.Row(
                                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                            ) {
                                // Labels stay on one line with an ellipsis. The amount and its
                                // divider show only for non-null amounts, so header rows appear as
                                // plain text.
                                Text(l.label.toString(), style = MaterialTheme.typography.labelLarge,
                                    fontWeight = if (l.isTotalLine) FontWeight.Bold else FontWeight.Normal,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f))
                                if (l.amount != null) Text(totalsMoney(currency, l.amount), style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            }
                            // The sub text is single-line and ellipsized, and it is skipped
                            // entirely when blank.
                            if (l.sub.isNotBlank()) Text(l.sub.toString(), style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The alternative amount is printed through toString in the primary
                            // color, and only when it is present.
                            if (l.altAmount != null) Text(l.altAmount.toString(),
                                style = MaterialTheme.typography.labelSmall,
                                fontFamily = FontFamily.Monospace,
                                color = MaterialTheme.colorScheme.primary)
                            if (l.amount != null) androidx.compose.material3.HorizontalDivider(
                                thickness = 0.5.dp, color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                // The total row and its heavier divider show only when a total label was set.
                if (totalLabel.isNotBlank()) {
                    androidx.compose.material3.HorizontalDivider(thickness = 1.dp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    androidx.compose.foundation.layout.Row(Modifier.padding(vertical = 4.dp)) {
                        Text(totalLabel, style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(totalsMoney(currency, total), style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                            fontFamily = FontFamily.Monospace)
                    }
                }
            }
        },
        {
            // The close button calls the same dismiss callback as dismissing the dialog.
            androidx.compose.material3.TextButton(onClick = onDismiss) { Text(tr("Close", "إغلاق", "বন্ধ")) }
        },
        null,
        wide = true
    )
}

/**
 * Trims the string and keeps at most its first 16 characters. Shorter strings are returned whole
 * after trimming.
 */
internal fun shortTime(ts: String): String = ts.trim().take(16)

/*
 * Defines one row of a breakdown of a money total and a private dialog that lists such rows under
 * a header. The dialog picks a header icon and colour from the TotalsDetail kind. It then shows
 * each TotalLine as its own icon, label and amount, formatted to three decimals with the currency.
 * Both the platform dismiss request and the close button call onDismiss, so the caller owns the
 * visibility state and must stop composing the dialog when that callback fires.
 */

/**
 * One row of the breakdown; when the caller omits them, the icon falls back to
 * Icons.Filled.Assessment and the tint to Brand, so a plain label and amount are enough to build a
 * row.
 */
data class TotalLine(val label: String, val amount: Double, val icon: ImageVector = Icons.Filled.Assessment,
                     val tint: Color = Brand, val count: Int = 0, val note: String = "")

/**
 * Shown only while the caller keeps it in composition; onDismiss is passed to Dialog as its
 * dismiss request, so a back press or a tap outside invokes the same callback as the close button.
 */
@Composable
private fun TotalsDetailDialog(title: String, kind: TotalsDetail, lines: List<TotalLine>,
                               currency: String, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Capping the card at 650 dp keeps a long breakdown from growing past the screen; the list
        // below then scrolls inside this limit instead.
        Card(Modifier.fillMaxWidth().heightIn(max = 650.dp), shape = RoundedCornerShape(24.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Header: icon badge and tint chosen by the kind of total
                val (icon, tint) = when (kind) {
                    // Related kinds share one icon and colour, for example every cash-like kind
                    // gets the green payments badge, and any kind not named here falls to the else
                    // branch with the Assessment icon.
                    TotalsDetail.CASH, TotalsDetail.CASH_IN, TotalsDetail.DRAWER, TotalsDetail.CASH_NOW ->
                        Icons.Default.Payments to Color(0xFF059669)
                    TotalsDetail.CARD -> Icons.Default.CreditCard to Color(0xFF2563EB)
                    TotalsDetail.WALLET -> Icons.Default.PhoneAndroid to Color(0xFF7C3AED)
                    TotalsDetail.DUE, TotalsDetail.DUE_COLLECTED, TotalsDetail.DUE_OWED ->
                        Icons.AutoMirrored.Filled.MenuBook to Color(0xFFD97706)
                    TotalsDetail.REFUND -> Icons.Default.ArrowUpward to Color(0xFFDC2626)
                    TotalsDetail.COST -> Icons.Default.Inventory2 to Color(0xFF2563EB)
                    TotalsDetail.EXPENSES, TotalsDetail.CASH_OUT ->
                        Icons.Default.AccountBalanceWallet to Color(0xFFDC2626)
                    TotalsDetail.SERVICE_CHARGES, TotalsDetail.SERVICE_COST, TotalsDetail.SERVICE_PROFIT ->
                        Icons.Default.Build to Color(0xFF0E7490)
                    TotalsDetail.PURCHASES -> Icons.Default.LocalShipping to Color(0xFFC2410C)
                    TotalsDetail.USED_BUYS -> Icons.Default.Badge to Color(0xFF0F766E)
                    else -> Icons.Default.Assessment to Color(0xFF15803D)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The badge gradient runs from the full tint to the same colour at 72% alpha,
                    // so each kind keeps one hue with a slight fade.
                    Box(
                        Modifier.size(40.dp).background(
                            Brush.linearGradient(listOf(tint, tint.copy(alpha = 0.72f))),
                            RoundedCornerShape(12.dp)
                        ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icon, null, Modifier.size(22.dp), tint = Color.White)
                    }
                    Text(title, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                }
                // weight with fill set to false lets the list take only the height its rows need,
                // up to the space left, so a short list shrinks the card while a long one scrolls
                // and the header and close button stay visible.
                LazyColumn(Modifier.weight(1f, false), contentPadding = PaddingValues(6.dp)) {
                    // An empty lines list draws no rows, leaving just the header and the close
                    // button.
                    items(lines) { line ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(line.icon, null, Modifier.size(20.dp), tint = line.tint)
                            // Giving the label the leftover width pushes every amount to the right
                            // edge, so amounts line up down the list.
                            Text(line.label, Modifier.weight(1f))
                            // The currency is placed into the pattern before formatting, so an
                            // amount of 12.5 with currency KWD shows as 12.500 KWD, using the
                            // default locale's decimal separator.
                            Text("%.3f $currency".format(line.amount), fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The button ends the column, aligned right, and reuses the caller's onDismiss
                // rather than closing the dialog itself.
                TextButton({ onDismiss() }, Modifier.align(Alignment.End)) { Text(tr("Close", "إغلاق", "বন্ধ")) }
            }
        }
    }
}

/*
 * Builds the body of a totals detail dialog and its close button. The body stacks an optional
 * note, an empty-period message, a height-capped scrolling list of line rows and a grand-total
 * row. The rows come from linesContent, which adds items straight into the list's scope.
 */

/* ───────── the body ───────── */

@Composable
private fun TotalsDetailContent(note: String, lines: List<DetailLine>, currency: String,
                                totalLabel: String, total: Double) {
    // The column fills the width it is offered but never goes below 460dp, so a narrow parent
    // forces it wider.
    Column(
        modifier = Modifier
            .widthIn(min = 460.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A blank or whitespace-only note adds no text and no spacing slot.
        if (note.isNotBlank()) {
            Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        // The empty message does not replace the list or the total row. Both still render below
        // it, so the total shows even with no lines.
        if (lines.isEmpty()) {
            Text(tr("Nothing in this period.", "لا شيء في هذه الفترة.",
                    "\u098f\u0987 \u09b8\u09ae\u09af\u09bc\u09c7 \u0995\u09bf\u099b\u09c1 \u09a8\u09c7\u0987\u0964"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 12.dp))
        }

        // Line rows, capped in height so the dialog keeps a bounded size.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The LazyListScope receiver is passed as this, so linesContent adds its rows into
            // this list.
            linesContent(lines, currency, this)
        }

        // Grand-total strip.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1f lets the label take all the leftover width, which pushes the amount to the
            // row's end.
            Text(totalLabel, modifier = Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
            // Only a genuine negative (below rounding noise) gets “−”.
            val totText = ((if (total < -0.0005) "\u2212 " else "") + totalsMoney(currency, total))
            // For example, a total of -0.0004 shows no sign, while -0.01 is prefixed with "− ".
            Text(
                totText,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/* ───────── dialog buttons ───────── */

@Composable
private fun DismissButton(onDismiss: () -> Unit) {
    // Closing is left to the caller through onDismiss; the button holds no state.
    Button(onClick = onDismiss) { Text(tr("Close", "إغلاق", "বন্ধ")) }
}
