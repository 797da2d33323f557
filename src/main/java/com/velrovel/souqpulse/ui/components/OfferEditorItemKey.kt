/*
 * Maps a list index to that item's key by applying keyGetter to items[index].
 */
package com.velrovel.souqpulse.ui.components

class OfferEditorItemKey(
    private val keyGetter: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyGetter(items[index])
}
