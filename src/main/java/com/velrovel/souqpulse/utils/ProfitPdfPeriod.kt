/*
 * Lists the time spans a profit PDF report can cover.
 */
package com.velrovel.souqpulse.utils

enum class ProfitPdfPeriod { SHOWN, DAYS_10, DAYS_30, THIS_MONTH, LAST_MONTH }
