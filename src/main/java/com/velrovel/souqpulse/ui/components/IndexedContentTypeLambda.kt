/*
 * Supplies an index-only content-type lambda over the given items that sets no content type.
 */
package com.velrovel.souqpulse.ui.components

/** Content-type lambda for indexed lazy-list items; no content type is set. */
class IndexedContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read still throws for an index outside items, as the key lambda does.
        items[index]
        return null // always null
    }
}
