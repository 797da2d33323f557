/*
 * Maps a list index to that item's content type through typeGetter, which may return null.
 */
package com.velrovel.souqpulse.ui.components

class OfferEditorItemContentType(
    private val typeGetter: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeGetter(items[index])
}
