/*
 * Holds a scale barcode's parts: raw text, PLUs and embedded value.
 */
package com.velrovel.souqpulse.utils

data class ParsedScaleBarcode(
    val rawBarcode: String,
    val productPlu: String,
    val alternativePlu: String,
    val embeddedValue: Double,
    val isWeightInKg: Boolean = true
)
