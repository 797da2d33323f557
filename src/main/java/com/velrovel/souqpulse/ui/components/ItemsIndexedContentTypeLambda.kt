/*
 * Content type callback, taking an index, for a fixed item list.
 */
package com.velrovel.souqpulse.ui.components

// Content type provider for itemsIndexed: every item has a null content type.
class ItemsIndexedContentTypeLambda(private val items: List<Any?>) : kotlin.jvm.internal.Lambda<Any?>(1), (Int) -> Any? { 
override fun invoke(index: Int): Any? { 
items[index]
// Every valid index yields null, so all items share one content type.
return null
}
}
