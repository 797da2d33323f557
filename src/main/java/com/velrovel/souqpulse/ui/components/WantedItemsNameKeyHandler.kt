/*
 * Key handler for the name field of the hand-entry form. Enter adds the typed name, quantity and
 * note to the wanted items through addByHand.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velrovel.souqpulse.utils.WantedItem

internal class WantedItemsNameKeyHandler(
    private val mName: MutableState<String>,
    private val mQty: MutableState<String>,
    private val mNote: MutableState<String>,
    private val items: SnapshotStateList<WantedItem>,
    private val status: MutableState<Pair<Boolean, String>>
) :
    (KeyEvent) -> Boolean {
    /**
     * With a blank name, Enter returns false, so the event is not consumed and other handlers
     * still receive it.
     */
    override fun invoke(event: KeyEvent) = if (
        (event.key == Key.Enter || event.key == Key.NumPadEnter)
        && mName.value.isNotBlank()
    ) {
        // Only key down calls addByHand. Key up is still consumed, so it triggers nothing else.
        if (event.type == KeyEventType.KeyDown)
            addByHand(
                mName,
                mQty,
                mNote,
                items,
                status
            )
        true
    } else false

}
