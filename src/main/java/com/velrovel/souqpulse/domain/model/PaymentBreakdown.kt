/*
 * Folds a period's transactions into per-method sums of what was collected, refunded and paid out,
 * and derives net figures from them. of() makes one pass over the list. Payouts go to card or
 * wallet outflow, and returns are split into per-method refunds. Every other transaction counts as
 * one bill, and its amount lands on one method or, when split, on each leg. Stored sums and
 * derived nets are each rounded to three decimals.
 */
package com.velrovel.souqpulse.domain.model

/**
 * Period payment-mix analytics over transactions: total Cash, Card, Wallet & Due
 * collected and the count of non-return bills. Split sales contribute each leg.
 */
data class PaymentBreakdown(
    val cash: Double,
    val card: Double,
    val due: Double,
    val cashRefunds: Double,
    val dueReturns: Double,
    val bills: Int,
    // wallet leg + the per-method refunded amounts so net tiles can
    // subtract card/wallet returns (not just total).
    val wallet: Double = 0.0,
    val cardRefunds: Double = 0.0,
    val walletRefunds: Double = 0.0,
    // Payouts in the same window, by tag: card-tagged ones come off the Card
    // tile and wallet-tagged ones off the Wallet tile.
    val cardOut: Double = 0.0,
    val walletOut: Double = 0.0
) {
    /**
     * Cash payouts are not subtracted here, because of() only tallies card and wallet payouts.
     */
    val cashNet: Double get() = round(cash - cashRefunds)
    /**
     * E.g. card 50.0, cardRefunds 5.0, cardOut 2.5 gives 42.5.
     */
    val cardNet: Double get() = round(card - cardRefunds - cardOut)
    val walletNet: Double get() = round(wallet - walletRefunds - walletOut)
    // Total collected (uses pre-refund gross method amounts).
    val total: Double get() = round(cash + card + wallet + due)

    companion object {
        // Rounds to three decimal places.
        private fun round(v: Double) = Math.round(v * 1_000.0) / 1_000.0

        /** Aggregate the mix over [transactions] (e.g. today or a date range). */
        fun of(transactions: List<Transaction>): PaymentBreakdown {
            var cash = 0.0; var card = 0.0; var due = 0.0
            var cashRefunds = 0.0; var dueReturns = 0.0; var bills = 0
            var wallet = 0.0; var cardRefunds = 0.0; var walletRefunds = 0.0
            var cardOut = 0.0; var walletOut = 0.0
            for (t in transactions) {
                // Tally payouts by method so they net out of the right tile
                // instead of counting as income.
                if (t.isPayout) {
                    // A payout with any way other than CARD or WALLET adds to no field.
                    when (Expenses.wayOf(t)) {
                        "CARD" -> cardOut += kotlin.math.abs(t.totalAmount)
                        "WALLET" -> walletOut += kotlin.math.abs(t.totalAmount)
                        else -> {}
                    }
                    continue
                }
                val amt = t.totalAmount
                // Returns add nothing to bills or gross totals; each refunded part feeds its
                // method's refund sum.
                if (t.isReturn) {
                    val r = RefundMix.parts(t)
                    cashRefunds += r.cash
                    cardRefunds += r.card
                    walletRefunds += r.wallet
                    dueReturns += r.due
                    continue
                }
                bills++
                val m = t.paymentMethod
                // A split payment credits each leg, and the cash leg is computed with the bill
                // total as input.
                if (SplitPayment.isSplit(m)) {
                    cash += SplitPayment.cash(m, amt)
                    card += SplitPayment.card(m)
                    wallet += SplitPayment.wallet(m)
                } else when {
                    // DUE matches exactly, while CARD and WALLET ignore case; any other method,
                    // including an unknown one, counts as cash.
                    m == "DUE" -> due += amt
                    m.equals("CARD", ignoreCase = true) -> card += amt
                    m.equals("WALLET", ignoreCase = true) -> wallet += amt
                    else -> cash += amt
                }
            }
            // Sums are rounded to three decimals once, after all additions.
            return PaymentBreakdown(
                round(cash), round(card), round(due),
                round(cashRefunds), round(dueReturns), bills, round(wallet),
                round(cardRefunds), round(walletRefunds),
                round(cardOut), round(walletOut)
            )
        }

    }
}
