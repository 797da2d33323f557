/*
 * Adapts a two-argument key function into a lookup that takes only an index, over a fixed item
 * list.
 */
package com.velrovel.souqpulse.ui.components

// Key provider for itemsIndexed: applies the key function to the item at the given index.
class ItemsIndexedKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : kotlin.jvm.internal.Lambda<Any>(1), (Int) -> Any { 
override fun invoke(index: Int): Any { 
// An index outside items throws before key runs.
return key(index, items[index]) 
}
}
