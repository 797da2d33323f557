/*
 * Turns Enter presses in the scan field into scan submissions by passing the screen's shared state
 * to submitScan in the given scope.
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
import com.velrovel.souqpulse.domain.model.PurchaseLine
import kotlinx.coroutines.CoroutineScope

/** Submits the scan on Enter key-down; consumes every Enter and NumPad Enter event. */
internal class ScanKeyHandler(
    private val scope: CoroutineScope,
    private val scanText: MutableState<String>,
    private val findProduct: suspend (String) -> Product?,
    private val suggestProducts: (String) -> List<Product>,
    private val lines: SnapshotStateList<PurchaseLine>,
    private val printLabels: Boolean,
    private val suggestions: MutableState<List<Product>>,
    private val newBarcode: MutableState<String>,
    private val scanFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Returning true marks the key event as consumed, and false passes it on.
     */
    override fun invoke(e: KeyEvent): Boolean {
        val enter = e.key == Key.Enter || e.key == Key.NumPadEnter
        // Every other key returns false, so the text field still receives normal typing.
        if (!enter) return false
        // Only key-down submits, so a single press submits once; the matching key-up is still
        // consumed below, so it never reaches the field.
        if (e.type == KeyEventType.KeyDown) {
            scope.submitScan(scanText, findProduct, suggestProducts, lines, printLabels, suggestions, newBarcode, scanFocus)
        }
        return true
    }
}
