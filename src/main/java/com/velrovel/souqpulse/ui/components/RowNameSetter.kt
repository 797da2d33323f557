/*
 * Value-change handler that stores the typed English name on the row unchanged.
 */
package com.velrovel.souqpulse.ui.components

internal class RowNameSetter(private val row: BulkRow) : (String) -> Unit { override fun invoke(text: String) { row.name = text } }
