/*
 * Adapts a per-item content-type function so it can be looked up by index over a fixed list.
 */
package com.velrovel.souqpulse.ui.components

class ItemContentTypeAt(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
    ): (Int) -> Any? {
    override fun invoke(index: (Int)): Any? {
        return contentType(items[index])
    }
}
