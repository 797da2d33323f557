/*
 * Report periods that reportPeriodRange turns into start and end times.
 */
package com.velrovel.souqpulse.presentation.viewmodel

enum class SalesReportPeriod {
    TODAY,
    DAYS_3,
    MONTH_1,
    YEAR_1,
    ALL_TIME,
    CUSTOM
}
