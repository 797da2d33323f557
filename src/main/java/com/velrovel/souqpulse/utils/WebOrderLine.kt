/*
 * One line of a web order, holding barcode, name, quantity and price.
 */
package com.velrovel.souqpulse.utils

data class WebOrderLine(val barcode: String, val name: String, val qty: Int, val price: Double)
