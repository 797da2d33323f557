/*
 * Holds the two switches that decide whether price and store name print.
 */
package com.velrovel.souqpulse.utils

data class LabelOptions(val showPrice: Boolean, val showStoreName: Boolean)
