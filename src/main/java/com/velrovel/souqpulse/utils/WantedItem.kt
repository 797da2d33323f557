/*
 * Holds one wanted entry with its quantity, plus an optional note and barcode.
 */
package com.velrovel.souqpulse.utils

data class WantedItem(val id: Long, val name: String, val qty: Int, val note: String = "", val barcode: String = "")
