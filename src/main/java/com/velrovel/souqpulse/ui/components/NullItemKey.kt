/*
 * A key function that ignores its item and always returns null.
 */
package com.velrovel.souqpulse.ui.components

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: (Any?))
    : Nothing? {
        return null
    }
}
