/*
 * Compose disposal result that clears header actions once its effect leaves composition.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class SupplierDetailDispose(
    private val onHeaderActions: (Any?) -> Any?,
) : DisposableEffectResult {
    override fun dispose() {
        onHeaderActions(null)
    }
}
