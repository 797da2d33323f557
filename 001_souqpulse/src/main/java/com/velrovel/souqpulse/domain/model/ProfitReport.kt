/*
 * Scales by 1000, rounds to the nearest whole number and scales back, so 2.34567 gives 2.346.
 */
package com.velrovel.souqpulse.domain.model

fun roundToThreeDecimals(v: Double): Double = Math.round(v * 1_000.0) / 1_000.0
