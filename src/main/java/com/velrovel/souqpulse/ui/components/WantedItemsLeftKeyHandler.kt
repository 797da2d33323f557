/*
 * Key handler for the field that holds query. Enter or numpad Enter calls submit with all of the
 * state this handler holds, and every other key is passed on unhandled.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.WantedItem

import kotlinx.coroutines.CoroutineScope

/**
 * It implements (KeyEvent) -> Boolean, so an instance can be given directly wherever a key-event
 * lambda is expected.
 */
internal class WantedItemsLeftKeyHandler(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val findProduct: suspend (String) -> Product?,
    private val suggestProducts: (String) -> List<Product>,
    private val items: SnapshotStateList<WantedItem>,
    private val status: MutableState<Pair<Boolean, String>>,
    private val scanFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) =
        if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
            // submit runs only on key down, so a single press submits once and not again when the
            // key is released.
            if (event.type == KeyEventType.KeyDown)
                submit(
                    scope,
                    query,
                    findProduct,
                    suggestProducts,
                    items,
                    status,
                    scanFocus
                )
            // It returns true for both the down and the up event of Enter. This marks each of them
            // consumed, so no other handler reacts to either one.
            true
        } else false

}
