/*
 * Turns each raw key event into point-of-sale actions in three stages: number-pad shortcuts, then
 * capture of keystrokes into the barcode box, then function keys and Escape. A key is handled by
 * the first stage that returns true. Plain Boolean, nullable and CartItem parameters are fixed
 * when the handler is built, so they are only as current as this instance. The MutableState
 * holders are read and written live, and the caller's dialogs observe them. swallowTypedKey
 * carries state from a handled KeyDown to the typed-character event that follows it.
 * lastShortcutNote is a one-element array holding the time of the last diagnostic note.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.Diagnostics

// App-level keyboard shortcuts. Plain-number shortcuts yield while the customer-lookup field is
// focused, the barcode box has text, a dialog is open or Ctrl/Alt is held.
//
//   Numpad + / Shift+=   qty +1 on last line
//   Numpad 1             cash checkout          Numpad 2   card checkout
//   Numpad 6             card checkout          Numpad 0   open cash drawer
//   Numpad 3             cash payment dialog    Numpad 4   due sale
//   Numpad -             clear cart
//
//   F1   cash payment dialog        F2   card checkout
//   F3   due sale                   F8   Settings
//   Esc  close the topmost dialog
//
// State is passed as params; mutable values are routed through MutableState/State holders.
class PosKeyEventHandler(
    private val shortcutsOn: Boolean,
    private val anyDialogOpen: Boolean,
    private val scannerContent: (@Composable (Modifier) -> Unit)?,
    private val salesLocked: Boolean,
    private val plusKeyLine: CartItem?,
    private val viewModel: PosViewModel,
    private val lastShortcutNote: LongArray,
    private val swallowTypedKey: MutableState<Boolean>,
    private val customerBarActive: MutableState<Boolean>,
    private val barcodeInput: MutableState<TextFieldValue>,
    private val uiState: State<PosUiState>,
    private val initialCashTenderedAmount: MutableState<Double>,
    private val showCashPaymentDialog: MutableState<Boolean>,
    private val dueNoBill: MutableState<Boolean>,
    private val showDueSaleDialog: MutableState<Boolean>,
    private val scannerFocusRequester: FocusRequester,
    private val isScannerFocused: MutableState<Boolean>,
    private val settingsInitialTabIndex: MutableState<Int>,
    private val settingsMinimized: MutableState<Boolean>,
    private val settingsTabNonce: MutableState<Int>,
    private val showSettingsDialog: MutableState<Boolean>,
    private val pendingManagerAction: MutableState<() -> Unit>,
    private val showCustomerDialog: MutableState<Boolean>,
    private val showReceiptDialog: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    /**
     * Returns true when the event is consumed. Returning false lets the event continue to other
     * handlers and the focused field.
     */
    override fun invoke(event: KeyEvent): Boolean {
            // Only KeyDown triggers actions; other event types just maintain the swallow flag.
            if (event.type != KeyEventType.KeyDown) {
                if (event.type == KeyEventType.Unknown && swallowTypedKey.value) {
                    // Without this, the character produced by a shortcut key would reach the
                    // barcode field that focusScanner just focused.
                    swallowTypedKey.value = false; return true          // swallow the typed char of a handled shortcut
                }
                if (event.type == KeyEventType.KeyUp) swallowTypedKey.value = false  // stop swallowing once released
                return false
            }
            // Cleared on every KeyDown so an earlier shortcut never eats a later key's character.
            // Only a handled shortcut below sets it again.
            swallowTypedKey.value = false
            // Plain number / +/- shortcuts ONLY while the customer-lookup box isn't focused (so
            // you can still type phone/name digits into it).
            if (shortcutsOn && !anyDialogOpen && !customerBarActive.value && scannerContent == null && barcodeInput.value.text.isEmpty() && !event.isCtrlPressed && !event.isAltPressed) {
                // canSell needs a non-empty cart, no checkout running and sales not locked.
                // NumPad3, NumPad0 and the plus and minus keys do not use it.
                val canSell = uiState.value.cartItems.isNotEmpty() && !uiState.value.isCheckoutInProgress && !salesLocked
                val handledShortcut = when {
                    event.key == Key.NumPadAdd || event.key == Key.Plus ||
                        (event.key == Key.Equals && event.isShiftPressed) -> { plusKeyLine?.let { viewModel.updateQuantity(it.id, it.quantity + 1) }; true }
                    // NumPad1 and NumPad2 ask for a printed receipt; NumPad6 calls checkout
                    // without that argument.
                    event.key == Key.NumPad1   -> { if (canSell) viewModel.checkout("CASH", printReceipt = true); true }
                    event.key == Key.NumPad2   -> { if (canSell) viewModel.checkout("CARD", printReceipt = true); true }
                    event.key == Key.NumPad0   -> { viewModel.openCashDrawerNow(); true }
                    // Checks only salesLocked, so the cash dialog can open with an empty cart and
                    // a total of 0.
                    event.key == Key.NumPad3   -> { if (!salesLocked) startCashPayment(uiState, initialCashTenderedAmount, showCashPaymentDialog, uiState.value.totalAmount); true }
                    // dueNoBill is reset to false each time, before the dialog is shown.
                    event.key == Key.NumPad4   -> { if (canSell && uiState.value.settings.featureDueBook) { dueNoBill.value = false; showDueSaleDialog.value = true }; true }
                    event.key == Key.NumPad6   -> { if (canSell) viewModel.checkout("CARD"); true }
                    // Numeric "-" clears the cart, only when it has items.
                    event.key == Key.NumPadSubtract || event.key == Key.Minus -> {
                        // The key is consumed even when the cart is empty.
                        if (uiState.value.cartItems.isNotEmpty()) viewModel.clearCart()
                        true
                    }
                    else -> false
                }
                // Every matched key counts as handled even if its action was skipped. For example,
                // NumPad1 with an empty cart is swallowed instead of typing "1" into the barcode
                // box.
                if (handledShortcut) {
                    swallowTypedKey.value = true
                    focusScanner(scannerFocusRequester); return true          // re-focus barcode field
                }
            } else if (!anyDialogOpen) {
                // A shortcut key was pressed but NOT handled here — explain why in the log, at most
                // once per 5 minutes.
                if (event.key in setOf(Key.NumPadAdd, Key.NumPad1, Key.NumPad2, Key.NumPad6, Key.NumPadSubtract, Key.NumPad0, Key.NumPad3, Key.NumPad4)) {
                    // 5 * 60 * 1000 = 300000 ms. A note is written only when more than five
                    // minutes have passed since the stored time.
                    val now = System.currentTimeMillis()
                    if (now - lastShortcutNote[0] > 5 * 60 * 1000L) {
                        // The time is stored in the caller's array, not in a field, so any handler
                        // sharing that array sees it.
                        lastShortcutNote[0] = now
                        val why = when {
                            !shortcutsOn -> "Settings > Features > Keyboard shortcuts is OFF"
                            scannerContent != null -> "camera scanner screen is showing"
                            // Only the first 12 characters of the box are logged.
                            barcodeInput.value.text.isNotEmpty() -> "the barcode box is not empty (\"${barcodeInput.value.text.take(12)}\")"
                            else -> "Ctrl/Alt is held"
                        }
                        Diagnostics.note("Shortcut ${event.key} not used: $why")
                    }
                }
            }
            // Global barcode-scanner capture: a USB scanner just "types", so printable chars are
            // appended to the barcode box and Enter submits it. While a dialog is open, the scanner
            // field is focused, the customer bar is active or the camera scanner is showing, this
            // is skipped.
            if (!anyDialogOpen && !isScannerFocused.value && !customerBarActive.value && scannerContent == null) {
                when {
                    event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                        submitBarcode(viewModel, barcodeInput, scannerFocusRequester); return true
                    }
                    // 32..126 is printable ASCII, so a space is appended too. Ctrl and Alt
                    // combinations are excluded so they are not inserted as text.
                    event.utf16CodePoint in 32..126 && !event.isCtrlPressed && !event.isAltPressed -> {
                        val ch = event.utf16CodePoint.toChar()
                        val newText = barcodeInput.value.text + ch
                        // The cursor is placed at the end. For example, "12" plus '3' gives "123"
                        // with the selection at 3, so the next scanned character follows it.
                        updateBarcodeInput(viewModel, barcodeInput, TextFieldValue(newText, TextRange(newText.length)))
                        focusScanner(scannerFocusRequester); return true
                    }
                }
            }
            // With shortcuts off, these keys return false and pass on to other handlers. Escape is
            // still handled below.
            if (!shortcutsOn && event.key in setOf(Key.F1, Key.F2, Key.F3, Key.F8)) return false
            return when (event.key) {
                // F1 checks for an open dialog and salesLocked, not the cart.
                Key.F1   -> { if (!anyDialogOpen && !salesLocked) startCashPayment(uiState, initialCashTenderedAmount, showCashPaymentDialog, uiState.value.totalAmount); true }
                // F2 requires a non-empty cart, no open dialog and sales not locked.
                Key.F2   -> { if (uiState.value.cartItems.isNotEmpty() && !anyDialogOpen && !salesLocked) viewModel.checkout("CARD"); true }
                Key.F3   -> { if (uiState.value.settings.featureDueBook && uiState.value.cartItems.isNotEmpty() && !anyDialogOpen && !uiState.value.isCheckoutInProgress && !salesLocked) showDueSaleDialog.value = true; true }
                // F8 = Settings, through openSettings so the manager gate applies.
                Key.F8   -> { if (!anyDialogOpen) openSettings(settingsInitialTabIndex, settingsMinimized, settingsTabNonce, showSettingsDialog, viewModel, pendingManagerAction, 10); true }
                Key.Escape -> {                                   // close the topmost dialog
                    // Only the first matching dialog closes on each press, in this order. A
                    // minimized Settings dialog is left open and is not closed by Escape.
                    when {
                        showCashPaymentDialog.value -> showCashPaymentDialog.value = false
                        showSettingsDialog.value && !settingsMinimized.value -> showSettingsDialog.value = false
                        showCustomerDialog.value -> showCustomerDialog.value = false
                        showReceiptDialog.value -> showReceiptDialog.value = false
                    }
                    // Escape is consumed even when no listed dialog was open.
                    true
                }
                else -> false
            }
        }
}
