/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.velrovel.souqpulse.ui.components

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
    ) : (Int) -> Any {
    override fun invoke(index: (Int)): Any {
        return key(items[index])
    }
}
