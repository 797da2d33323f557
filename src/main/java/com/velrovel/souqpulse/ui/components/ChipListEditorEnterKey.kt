/*
 * Turns an Enter key-down into an add of the pending text, passing the caller's list, text and
 * id-counter state to chipListEditorAdd; other keys return false so the event is not consumed.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlin.Pair

/** Key handler: Enter on key-down adds the typed entry via [chipListEditorAdd] and consumes
 *  the event. */
internal class ChipListEditorEnterKey(
    private val list: SnapshotStateList<Pair<Long, String>>,
    private val adding: MutableState<String>,
    private val nextId: MutableState<Long>
) : Function1<KeyEvent, Boolean> {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down matches, so releasing Enter does not add the entry a second time.
        return if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
            chipListEditorAdd(list, adding, nextId); true
        } else false
    }
}
