/*
 * Routes Enter key events from the quotation scan field to the shared submit routine, so a
 * scanner's trailing Enter starts a lookup.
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
import com.velrovel.souqpulse.domain.model.QuotationLine
import kotlinx.coroutines.CoroutineScope

/**
 * Physical scanners usually append an Enter after the barcode.
 * The scan is submitted on key-down only, but every Enter event is
 * consumed so the text field does not handle it as well.
 */
internal class QuotationScanKeyHandler(
    private val scope: CoroutineScope,
    private val scanText: MutableState<String>,
    private val findProduct: suspend (String) -> Product?,
    private val suggestProducts: (String) -> List<Product>,
    private val lines: SnapshotStateList<QuotationLine>,
    private val suggestions: MutableState<List<Product>>,
    private val notFound: MutableState<String>,
    private val scanFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Returning true marks the event as handled, and returning false leaves it for the text field.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // Any key that is not Enter, including the barcode characters themselves, passes through
        // untouched.
        if (e.key != Key.Enter && e.key != Key.NumPadEnter) return false
        // The handler keeps no state and forwards all its inputs unchanged, so each key-down Enter
        // causes exactly one submission.
        if (e.type == KeyEventType.KeyDown) quotationTabSubmitScan(scope, scanText, findProduct, suggestProducts, lines, suggestions, notFound, scanFocus)
        // The key-up Enter reaches this line too and is consumed.
        return true
    }
}
