/*
 * Saves the wanted items and the three recipient fields to WantedStore as one WantedList.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.velrovel.souqpulse.utils.WantedItem
import com.velrovel.souqpulse.utils.WantedList
import com.velrovel.souqpulse.utils.WantedStore

fun saveWantedList(
    items: SnapshotStateList<WantedItem>,
    toName: MutableState<String>, toPhone: MutableState<String>, toSeller: MutableState<String>
) {
    // toList() passes a plain list of the items as they stand now, rather than the live state list
    // itself.
    WantedStore.save(
        WantedList(
            items.toList(),
            toName.value, toPhone.value, toSeller.value
        )
    )
}
