/*
 * Adapts a key function of index and item into an index-only lambda that looks up the item itself.
 */
package com.velrovel.souqpulse.ui.components

/** Key lambda for indexed lazy-list items: the key of the item at [index]. */
class IndexedKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws here rather than yielding a key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
