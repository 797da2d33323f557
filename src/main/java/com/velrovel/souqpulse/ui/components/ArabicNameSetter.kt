/*
 * Stores typed Arabic text; non-blank text marks it hand-edited, and clearing it lets automatic
 * translation run again.
 */
package com.velrovel.souqpulse.ui.components

internal class ArabicNameSetter(private val row: BulkRow) : (String) -> Unit { override fun invoke(text: String) {
    row.nameAr = text; row.arEdited = text.isNotBlank()
} }
