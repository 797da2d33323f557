/*
 * The records chosen for deletion in the delete-data tab, described by where the selection
 * starts and ends; either end may be unknown.
 */
package com.velrovel.souqpulse.ui.components

data class PendingDelete(val dataFrom: String?, val dataTo: String?)
