/*
 * Builds and writes the profit report PDF for one period. It first combines the period's payment
 * breakdown with due-payment allocations and supplier payments. It then builds a money summary of
 * sales, credit, collections and payouts. Both go to the PDF exporter together with quick-sale
 * lines matched from service jobs. Inputs come from the passed UI state and transactions, plus the
 * view model's due-payment and service-job flows. The function returns whatever the exporter
 * reports.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.PaymentBreakdown
import com.velrovel.souqpulse.domain.model.ProfitReport
import com.velrovel.souqpulse.domain.model.QuickSales
import com.velrovel.souqpulse.domain.model.RefundMix
import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.ProfitReportPdf
import com.velrovel.souqpulse.utils.PurchaseStore
import java.io.File
import kotlin.math.abs

/** Write the profit report PDF to [file]; returns whether it was saved. */
suspend fun PosViewModel.exportProfitReportSuccess(
        txs: List<Transaction>,
        state: PosUiState,
        from: Long,
        to: Long,
        periodLabel: String,
        branchLabel: String,
        file: File
): Boolean {
    // Rounds to three decimals: 1.23456 becomes 1234.56 thousandths, which rounds to 1235 and
    // gives 1.235.
    fun roundTo3(v: Double) = Math.round(v * 1000) / 1000.0

    val payBase = PaymentBreakdown.of(txs)
    // Allocation runs over every transaction in the state, not only txs, and its result is looked
    // up by invoice id below.
    val allProc =
            com.velrovel.souqpulse.domain.model.DueBook.allocate(
                    state.transactionsList,
                    _duePayments.value
            )
    // Allocations of due payments to the period's DUE invoices
    val dueProc =
            txs
                    .filter { it.paymentMethod == "DUE" }
                    .mapNotNull { allProc[it.id] }
    // Totals what the period's DUE invoices have received so far in cash, card and wallet, and
    // what is still outstanding.
    val dueCashIn = dueProc.sumOf { it.cash }
    val dueCardIn = dueProc.sumOf { it.card }
    val dueWalletIn = dueProc.sumOf { it.wallet }
    val dueLeftNow = dueProc.sumOf { it.left }
    // Adds collected due money to each way's totals and replaces due with the remaining amount;
    // for example, cash 100 plus 20 collected gives 120.
    val salePayDue =
            payBase.copy(
                    cash = payBase.cash + dueCashIn,
                    card = payBase.card + dueCardIn,
                    wallet = payBase.wallet + dueWalletIn,
            due = roundTo3(dueLeftNow)
    )
    // Supplier payments for the period and branch, split by way; below, first is read as card and
    // second as wallet.
    val purRaw =
            SupplierBook.paidOutByWay(
                    PurchaseStore.getAll(),
                    PurchaseStore.payments(),
                    from,
                    to,
                    state.reportBranchFilter
            )
    val purCard = (purRaw.first as Number).toDouble()
    val purWallet = (purRaw.second as Number).toDouble()
    val walletPayOut = salePayDue.walletOut + purWallet
    // Adds supplier card and wallet payments to the outgoing totals, next to the sales' own
    // outgoing amounts.
    val payOnly =
            salePayDue.copy(
                    cardOut = salePayDue.cardOut + purCard,
                    walletOut = walletPayOut
            )
    val periodInvoices = txs
    val dueData =
            DueBook.periodMoney(
                    txs,
                    _duePayments.value,
                    from,
                    state.reportBranchFilter,
                    to
            )
    // Non-payout, non-return totals minus the absolute value of return totals, so a return of -50
    // or 50 both reduce sales of 500 to 450.
    val dueSalesNet =
            periodInvoices.filter { !it.isPayout && !it.isReturn }.sumOf { it.totalAmount } -
                    periodInvoices.filter { it.isReturn }.sumOf { abs(it.totalAmount) }
    // The share of returns refunded against due, which is removed from the period's due sales to
    // give net credit sales.
    val dueRetNet = periodInvoices.filter { it.isReturn }.sumOf { RefundMix.parts(it).due }
    val creditSale = dueData.dueSales - dueRetNet
    val purRawEx =
            SupplierBook.paidOutByWay(
                    PurchaseStore.getAll(),
                    PurchaseStore.payments(),
                    from,
                    to,
                    state.reportBranchFilter
            )
    val purCardEx = (purRawEx.first as Number).toDouble()
    val purWalletEx = (purRawEx.second as Number).toDouble()
    // Payouts in each way from the due data, plus supplier card and wallet payments.
    val purTotal =
            dueData.payouts +
                    dueData.payoutsCard +
                    dueData.payoutsWallet +
                    purCardEx +
                    purWalletEx
    val selfInvoices = txs
    val selfPay = PaymentBreakdown.of(selfInvoices)
    // Net card from the period's invoices, minus supplier card payments, plus due collected by
    // card; for example, 300 - 50 + 20 = 270.
    val selfCardOwed = selfPay.cardNet - purCardEx + dueData.dueCollectedCard
    val selfWalletOwed = selfPay.walletNet - purWalletEx + dueData.dueCollectedWallet
    // Positional order is net sales, credit sales, net sales minus credit sales, collections, cash
    // in, payouts, expected cash, card owed, wallet owed and remaining due.
    val due =
            ProfitReportPdf.MoneyBook(
                    roundTo3(dueSalesNet),
                    roundTo3(creditSale),
                    roundTo3(dueSalesNet - creditSale),
                    dueData.dueCollected,
                    dueData.cashIn,
                    roundTo3(purTotal),
                    dueData.expectedCash,
                    roundTo3(selfCardOwed),
                    roundTo3(selfWalletOwed),
                    payOnly.due
    )
    val statsJobs = _serviceJobs.value
    val invoices = state.transactionsList
    // Only the first part of the match result is used, as the quick invoices for both the profit
    // calculation and the quick-sale lines.
    val repairLines = ServiceCharges.matchQuick(statsJobs, invoices)
    return ProfitReportPdf.export(
            ProfitReport.calculate(txs, quickServiceInvoices = repairLines.first),
            shopAt(),
            periodLabel,
            branchLabel,
            file,
            ProfitReportPdf.SalesExtra(
                    payments = payOnly,
                    quickLines = QuickSales.lines(txs, excludeInvoices = repairLines.first),
                    book = due
            )
        )
}
