package com.velrovel.souqpulse.domain.model

/**
 * Period money totals: sale revenue by collection method and the cash moving
 * through the drawer, from which the expected cash is derived.
 */
data class PeriodMoney(
    val dueSales: Double,
    val dueCount: Int,
    /** Due collected in the window. */
    val dueCollected: Double,
    val cashSales: Double,
    /** Cash payouts: subtracted from the expected cash. */
    val payouts: Double,
    val returnsTotal: Double = 0.0,
    val returnsCount: Int = 0,
    /** Cash-method refunds: subtracted from the expected cash. */
    val cashRefunds: Double = 0.0,
    /** Non-sale drawer money in: added to the expected cash. */
    val cashIn: Double = 0.0,
    /** The CARD / WALLET legs of [dueCollected]. CASH = dueCollected − these. */
    val dueCollectedCard: Double = 0.0,
    val dueCollectedWallet: Double = 0.0,
    /** Card / wallet payouts; never subtracted from the expected cash. */
    val payoutsCard: Double = 0.0,
    val payoutsWallet: Double = 0.0,
) {
    /**
     * The CASH actually collected against due — dueCollected minus its card /
     * wallet legs.
     */
    val dueCollectedCash: Double
        get() = Math.round((dueCollected - dueCollectedCard - dueCollectedWallet) * 1_000.0) / 1_000.0

    /**
     * Expected physical cash in the drawer for the period: cash sales + due
     * collected in cash + cash in − payouts − cash refunds.
     */
    val expectedCash: Double
        get() = Math.round((cashSales + dueCollectedCash + cashIn - payouts - cashRefunds) * 1_000.0) / 1_000.0
}
