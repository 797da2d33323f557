/*
 * Plain holder of a returnable item's barcode, name, cost and available count.
 */
package com.velrovel.souqpulse.ui.components

internal class ReturnCandidate(val barcode: String, val name: String, val cost: Double, val available: Int)
