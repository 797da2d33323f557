/*
 * The Returns area: past sales to pick from, found by invoice number, scanned invoice code,
 * customer or item. A sale opens the ReturnDialog (goods back, refund out) or the ExchangeDialog
 * (goods back, others taken, the difference settled by a new sale). While the admin lock is on, a
 * cashier needs a manager's approval before either is saved. A finished return shows its receipt.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Returns
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.processExchange
import com.velrovel.souqpulse.presentation.viewmodel.processReturnAs
import com.velrovel.souqpulse.presentation.viewmodel.searchProductsForExchange
import com.velrovel.souqpulse.utils.InvoiceScan
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.tr

/** Sales that can still be returned, newest first, matching [query] (invoice number or code, customer, item). */
internal fun returnableSales(all: List<Transaction>, query: String, customerName: (Long) -> String?): List<Transaction> {
    // Only sales that Returns.isReturnable accepts are kept. A blank or all-space query returns
    // every one of them, in the order of the input list.
    val sales = all.filter { Returns.isReturnable(it) }
    val q = query.trim()
    if (q.isEmpty()) return sales
    // The query becomes an id in one of two ways. If InvoiceScan.parse recognizes a scanned code,
    // its first value is used. Otherwise leading zeros are stripped and the rest is read as a
    // number, so "000123" finds sale 123. A query of only zeros becomes empty, gives no id, and
    // falls through to the text search.
    val id = InvoiceScan.parse(q)?.first ?: q.trimStart('0').toLongOrNull()
    // An id match wins only when a returnable sale has that id. With no such sale, the same number
    // is still tried against names and barcodes below, so "123" can find an item whose barcode is
    // "123".
    if (id != null) sales.filter { it.id == id }.takeIf { it.isNotEmpty() }?.let { return it }
    // Customer names match as a case-insensitive substring. A sale with no customer, or whose
    // customer id has no name, cannot match on name. Barcodes must equal the trimmed query
    // exactly.
    return sales.filter { tx ->
        tx.customerId?.let(customerName)?.contains(q, ignoreCase = true) == true ||
            tx.items.any { it.product.name.contains(q, ignoreCase = true) || it.product.barcode == q }
    }
}

/** The Returns area; [startWith] (sale id, exchange?) opens that sale at once; [onDismiss] closes it. */
@Composable
internal fun ReturnsScreen(viewModel: PosViewModel, startWith: Pair<Long, Boolean>? = null, onDismiss: () -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    val currency = uiState.settings.currencySymbol
    val all = uiState.transactionsList
    // Id-to-name map, rebuilt only when the customer list changes. If ids repeat, associate keeps
    // the last name.
    val names = remember(uiState.customersList) { uiState.customersList.associate { it.id to it.name } }
    var query by remember { mutableStateOf("") }
    // The sale being edited, and whether as an exchange (true) or a plain return.
    var open by remember { mutableStateOf(startWith) }
    // True while a plain return is being saved, and handed to ReturnDialog. Only the return path
    // sets it.
    var busy by remember { mutableStateOf(false) }
    var returnReceipt by remember { mutableStateOf<ReceiptData?>(null) }
    // A save action waiting for a manager's approval. While it is non-null, the authorization
    // dialog below is shown.
    var pendingApproval by remember { mutableStateOf<(() -> Unit)?>(null) }
    // At most the first 300 matches are listed. The list is recomputed whenever the transactions,
    // the query or the names change.
    val sales = remember(all, query, names) { returnableSales(all, query) { names[it] }.take(300) }

    // Runs the action at once when AdminLock is off or the active staff role is Admin or Manager,
    // compared case-insensitively. With the lock on and no active user, the role is null and the
    // action is held for approval.
    fun approved(action: () -> Unit) {
        val role = viewModel.activeStaffUser?.role
        if (!AdminLock.on || role.equals("Admin", true) || role.equals("Manager", true)) action()
        else pendingApproval = action
    }

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(tr("Returns", "المرتجعات", "রিটার্ন"), fontWeight = FontWeight.Bold)
                Text(
                    tr("Return or exchange a sold item", "إرجاع أو استبدال صنف مباع", "বিক্রি করা পণ্য ফেরত বা বদল"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = ReturnDialogSlots.getInvoiceNumberLabel(),
                    placeholder = ReturnDialogSlots.getInvoiceNumberValue(),
                    leadingIcon = ReturnDialogSlots.getQrCodeIcon(),
                    trailingIcon = ReturnDialogSlots.getSearchIcon(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )
                // The message appears above the list, which is then empty and takes no rows.
                if (sales.isEmpty()) {
                    Text(
                        tr("No sale found", "لا توجد فاتورة", "কোনো বিক্রি পাওয়া যায়নি"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(12.dp),
                    )
                }
                LazyColumn(Modifier.heightIn(max = 460.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rows are keyed by sale id, so each row keeps its own state as the filtered
                    // list changes. This means ids must be unique in the list.
                    items(sales, key = { it.id }) { tx ->
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // TransactionRow returns a composable, which is invoked here
                                // inside the weighted column.
                                Column(Modifier.weight(1f)) { TransactionRow(tx, currency, { names[it] })() }
                                // Picking a sale sets open to (id, false) for a return or (id,
                                // true) for an exchange. The dialogs below read that pair.
                                OutlinedButton(onClick = { open = tx.id to false }) {
                                    Text(tr("Return", "إرجاع", "রিটার্ন"))
                                }
                                OutlinedButton(onClick = { open = tx.id to true }, modifier = Modifier.padding(horizontal = 8.dp)) {
                                    Text(tr("Exchange", "استبدال", "বদল"))
                                }
                            }
                        }
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ReturnDialogSlots.getCloseButtonText()) },
        wide = true,
    )

    // The sale is looked up in the full list, not the filtered one, so a changed query does not
    // close it. If the id is not in the list, for example an unknown startWith, no dialog shows
    // while open stays set.
    val sale = open?.let { (id, _) -> all.firstOrNull { it.id == id } }
    if (sale != null && open?.second == false) {
        // Returns.lines is given the whole transaction list along with the sale.
        ReturnDialog(
            currency = currency,
            original = sale,
            lines = Returns.lines(sale, all),
            customerName = sale.customerId?.let { names[it] },
            onConfirm = { returned, method, reason ->
                approved {
                    busy = true
                    // busy is cleared whatever the outcome. A null receipt leaves the dialog open
                    // with its entries, so the user can confirm again.
                    viewModel.processReturnAs(sale, returned, method, reason) { receipt ->
                        busy = false
                        // Only on success does the return dialog close, with the receipt dialog
                        // taking its place.
                        if (receipt != null) {
                            open = null
                            returnReceipt = receipt
                        }
                    }
                }
            },
            onDismiss = { open = null },
            busy = busy,
        )
    }
    // Unlike a return, an exchange closes its dialog before saving and passes no busy state.
    if (sale != null && open?.second == true) {
        ExchangeDialog(
            currency = currency,
            original = sale,
            settings = uiState.settings,
            lines = Returns.lines(sale, all),
            search = { viewModel.searchProductsForExchange(it) },
            onConfirm = { returned, taken, pay, reason ->
                approved {
                    open = null
                    // With nothing taken, the pay choice only picks the refund method: "CARD"
                    // refunds by card, and anything else uses the default return method.
                    if (taken.isEmpty()) {
                        // Nothing taken instead: a plain return, refunded the way picked.
                        val method = if (pay == "CARD") Transaction.RETURN_CARD else Transaction.RETURN_METHOD
                        // The callback's receipt is stored even when it is null. In that case no
                        // receipt dialog appears and the sale dialog is already closed.
                        viewModel.processReturnAs(sale, returned, method, reason) { returnReceipt = it }
                    } else {
                        // The new sale's receipt comes through the sale screen, so the area closes.
                        viewModel.processExchange(sale, reason, returned, taken, pay) {}
                        // The whole Returns area closes right after the exchange is started,
                        // without waiting for its empty callback.
                        onDismiss()
                    }
                }
            },
            onDismiss = { open = null },
        )
    }
    // The receipt is shown over the area without asking for a WhatsApp number. Dismissing it
    // clears the stored receipt.
    returnReceipt?.let {
        ReceiptDialog(receiptData = it, settings = uiState.settings, askWhatsAppNumber = false, onDismiss = { returnReceipt = null })
    }
    // On authorization the pending action is cleared first and then run, so the dialog goes away
    // before the save starts. Dismissing drops the action unsaved.
    pendingApproval?.let { action ->
        ManagerAuthorizationDialog(
            what = tr("Return items", "إرجاع أصناف", "আইটেম রিটার্ন"),
            onAuthorized = { pendingApproval = null; action() },
            onDismiss = { pendingApproval = null },
        )
    }
}
