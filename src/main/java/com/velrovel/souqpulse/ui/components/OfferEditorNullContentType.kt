/*
 * A single shared instance that fits wherever an (Any?) -> Any? function is expected.
 */
package com.velrovel.souqpulse.ui.components

// Default content type for list items: no type for any item.
object OfferEditorNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
