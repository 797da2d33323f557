/*
 * Runs lookupProduct for row index whenever its field reports a focus state that is not focused,
 * passing along the shared rows, coroutine scope and suspend findProduct.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusState
import com.velrovel.souqpulse.domain.model.Product
import kotlinx.coroutines.CoroutineScope

internal class ManualPurchaseItemsDialogFocusLookup(
    private val rows: SnapshotStateList<ManualRow>,
    private val scope: CoroutineScope,
    private val findProduct: suspend (String) -> Product?,
    private val index: Int
) : (FocusState) -> Unit {
    override fun invoke(st: FocusState) {
        // Focus gained does nothing, so the lookup waits until the user leaves the field.
        if (!st.isFocused) lookupProduct(rows, scope, findProduct, index)
    }
}
