/*
 * Enumerates each figure, from cash takings to service profit, drawer cash and used buys, that a
 * detail view can be opened for.
 */
package com.velrovel.souqpulse.ui.components

/** Which totals figure a detail view is shown for. */
enum class TotalsDetail {
    CASH, CARD, WALLET, DUE, REFUND, SALES, COST, PROFIT, EXPENSES, POCKET,
    SERVICE_CHARGES, SERVICE_COST, SERVICE_PROFIT,
    DUE_COLLECTED,
    DUE_OWED,
    CASH_IN,
    CASH_OUT,
    DRAWER,
    CASH_NOW,
    PURCHASES,
    USED_BUYS,
}
