/*
 * Text printed on one product label, including its barcode and store name.
 */
package com.velrovel.souqpulse.utils

data class LabelContent(
    val productName: String,
    val barcode: String,
    /** Pre-formatted price text. */
    val priceText: String,
    val storeName: String,
)
