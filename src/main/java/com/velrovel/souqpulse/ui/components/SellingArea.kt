/*
 * The selling area of the dashboard, under the barcode box: the cart with its lines and totals,
 * the customer bar, the payment buttons and the dialogs they open, and the receipt after a sale.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.Returns
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.addProductsAndNotify
import com.velrovel.souqpulse.presentation.viewmodel.putWallet
import com.velrovel.souqpulse.presentation.viewmodel.updatePoleDisplay
import com.velrovel.souqpulse.utils.AppStrings
import com.velrovel.souqpulse.utils.CategoryStore
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.CustomerPoleDisplay
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.SerialNotes
import com.velrovel.souqpulse.utils.WalletInfo
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The held bills, resumed into the cart or deleted; closes itself once none are left. */
@Composable
internal fun HeldBillsPanel(viewModel: PosViewModel, currencySymbol: String, onDismiss: () -> Unit) {
    // Held bills come in as State, so the dialog below recomposes whenever a bill is resumed,
    // deleted or added elsewhere.
    val heldBills = viewModel.heldBills.collectAsState()
    // The panel starts shown; the held-bills effect is given this flag and the bill list, and the
    // panel closes only through the LaunchedEffect below.
    val shown = remember { mutableStateOf(true) }
    PosDashboardScreenHeldBillsEffect(heldBills, shown)
    // Keyed on the flag, this effect restarts each time the flag changes, and it calls onDismiss
    // only after the flag has turned false.
    LaunchedEffect(shown.value) { if (!shown.value) onDismiss() }
    // Resuming a bill also closes the panel, but deleting one leaves it open so more bills can be
    // handled.
    HeldBillsDialog(
        bills = heldBills.value,
        currencySymbol = currencySymbol,
        onResume = { viewModel.resumeHeldBill(it); onDismiss() },
        onDelete = { viewModel.deleteHeldBill(it) },
        onDismiss = onDismiss,
    )
}

/**
 * The cart and payments. The MutableState holders are the dashboard's, shared with its
 * PosKeyEventHandler; [salesLocked] is the dashboard's subscription lock, which stops payments
 * as it stops the payment keys.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SellingArea(
    viewModel: PosViewModel,
    uiStateHolder: State<PosUiState>,
    salesLocked: Boolean,
    snackbarHostState: SnackbarHostState,
    onShowNotification: ((String) -> Unit)?,
    customerBarActive: MutableState<Boolean>,
    initialCashTenderedAmount: MutableState<Double>,
    showCashPaymentDialog: MutableState<Boolean>,
    dueNoBill: MutableState<Boolean>,
    showDueSaleDialog: MutableState<Boolean>,
    showReceiptDialog: MutableState<Boolean>,
    scannerFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // The language is read once per composition and is passed to every AppStrings and notification
    // call below, so a language change re-labels the whole area.
    val lang = LocalAppLanguage.current
    // Through the delegate, each read of uiState takes the holder's current value, and any change
    // to the holder recomposes this function.
    val uiState by uiStateHolder
    val settings = uiState.settings
    val currency = settings.currencySymbol
    val scope = rememberCoroutineScope()
    // The one formatter for amounts that the view-model has not already formatted; it uses the
    // current settings' currency symbol.
    val money = { v: Double -> CurrencyUtils.formatAmount(v, currency) }

    // The receipt being shown, its source sale and the WhatsApp prompt flag live here, but they
    // are handed to the payment collector and to the invoice reprint, and those two fill them in.
    val activeReceiptData = remember { mutableStateOf<ReceiptData?>(null) }
    val receiptSourceTx = remember { mutableStateOf<Transaction?>(null) }
    val askWhatsAppNumber = remember { mutableStateOf(false) }
    // A non-null line opens that line's dialog further down; setting it back to null closes the
    // dialog.
    var quantityLine by remember { mutableStateOf<CartItem?>(null) }
    var serialLine by remember { mutableStateOf<CartItem?>(null) }
    var showBillDiscount by remember { mutableStateOf(false) }
    var showSplit by remember { mutableStateOf(false) }
    var showWallet by remember { mutableStateOf(false) }
    // Wallet details wait here between the wallet dialog's pay action and the payment event for
    // that sale, because the transaction id they are stored under exists only after checkout.
    var pendingWallet by remember { mutableStateOf<WalletInfo?>(null) }
    var customerQuery by remember { mutableStateOf("") }
    // The category list is reloaded whenever the quick-add barcode changes, so each quick-add
    // dialog starts from the stored categories as they are at that moment.
    val categories = remember(uiState.showQuickAddDialogForBarcode) { CategoryStore.loadAll() }
    val selectCustomer = SelectCustomerFromDashboard(viewModel)
    val setRedeemedPoints = SetRedeemedPointsFromDashboard(viewModel)

    // Each finished sale opens its receipt (PosPaymentCollector decides when).
    LaunchedEffect(viewModel) {
        // Keyed on the view-model, the collection runs for as long as this area is composed and
        // starts again if a different view-model is passed in.
        viewModel.paymentEvents.collect { event ->
            val (method, receipt) = event
            // Only a wallet sale writes wallet details, and only if some are pending. They are
            // saved on the IO dispatcher under the receipt's transaction id, then cleared so the
            // next wallet sale cannot reuse them.
            if (method == DueBook.WALLET) pendingWallet?.let { w ->
                withContext(Dispatchers.IO) { putWallet(w, receipt.transactionId, System.currentTimeMillis()) }
                pendingWallet = null
            }
            // A fresh collector is built for each event with the current holders, and it decides
            // whether to show the receipt dialog.
            PosPaymentCollector(lang, scope, onShowNotification, snackbarHostState, activeReceiptData,
                askWhatsAppNumber, uiStateHolder, showReceiptDialog).emit(event)
        }
    }
    // An invoice code scanned into the barcode box opens that sale's receipt.
    val scannedInvoice by viewModel.scannedInvoice.collectAsState()
    // The effect runs again each time the scanned invoice value changes, so scanning an invoice
    // code opens the reprint for that sale.
    LaunchedEffect(scannedInvoice) {
        scannedInvoice.reprintScannedInvoice(viewModel, activeReceiptData, receiptSourceTx, showReceiptDialog)
    }
    // Keyed on the emptiness flag alone, this runs on first composition and whenever the cart goes
    // from empty to non-empty or back, not on every change to the cart lines.
    LaunchedEffect(uiState.cartItems.isEmpty()) {
        clearBillDiscountIfEmpty(uiState.cartItems.isEmpty(), uiState, viewModel)
    }
    // The customer pole display greets, then follows the last line rung up.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { viewModel.updatePoleDisplay(0) } }
    // It runs again on every change to the cart list and shows the last line with its unit price
    // and the new total; an empty cart gives no last line, so nothing is sent.
    LaunchedEffect(uiState.cartItems) {
        uiState.cartItems.lastOrNull()?.let {
            CustomerPoleDisplay.showItem(settings, it.product.name, it.unitPrice, uiState.totalAmount)
        }
    }

    /** Rings up the cart, or says the cart is empty. */
    fun pay(method: String, printReceipt: Boolean = false, tendered: Double = 0.0) {
        // Focus goes back to the scanner box first, so it returns there even when the cart turns
        // out to be empty.
        focusScanner(scannerFocusRequester)
        if (uiState.cartItems.isEmpty()) {
            viewModel.notify(AppStrings.cartIsEmpty(lang))
            return
        }
        // Only the cash path passes a tendered amount; card, split and wallet sales check out with
        // 0.0.
        viewModel.checkout(method, printReceipt = printReceipt, tenderedAmount = tendered)
    }
    // Payment buttons are off while sales are locked and while a checkout is running, so a second
    // press cannot start another checkout.
    val canPay = !salesLocked && !uiState.isCheckoutInProgress

    Row(modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // ── Cart lines ──
        Card(Modifier.weight(1f).fillMaxHeight()) {
            Column(Modifier.fillMaxSize().padding(8.dp)) {
                // The count is a sum of quantities, not of lines: a line of 2 and a line of 3 show
                // as (5).
                Text(AppStrings.currentCart(lang) + " (${uiState.cartItems.sumOf { it.quantity }})", fontWeight = FontWeight.Bold)
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                if (settings.featureQuickSale) QuickItemButtons(viewModel)
                if (uiState.cartItems.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(AppStrings.cartIsEmpty(lang), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by line id, so when a line is removed the other rows keep
                    // their own state.
                    items(uiState.cartItems, key = { it.id }) { item ->
                        val picked = SerialNotes.serials(item.note)
                        // Free serials are the product's serials that no cart line has picked yet,
                        // compared without regard to case. If the product has A and B and any
                        // line's note holds "a", only B is free.
                        val free = SerialNotes.ofProduct(item.product.serialNumber).filter { s ->
                            uiState.cartItems.none { line -> SerialNotes.serials(line.note).any { it.equals(s, true) } }
                        }
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(item.product.name, fontWeight = FontWeight.Medium)
                                Text(
                                    money(item.unitPrice) + (if (picked.isNotEmpty()) "  ·  IMEI " + picked.joinToString(", ") else ""),
                                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The IMEI button shows only while there are free serials and the line
                            // has fewer picked serials than its quantity; with quantity 2 and one
                            // serial picked, it still shows.
                            if (free.isNotEmpty() && picked.size < item.quantity) {
                                TextButton(onClick = { serialLine = item }) { Text("IMEI") }
                            }
                            OutlinedButton(onClick = { quantityLine = item }) { Text("× ${item.quantity}") }
                            Text(money(item.totalPrice), Modifier.width(110.dp).padding(start = 8.dp), fontWeight = FontWeight.Bold)
                            // Removal is launched in the view-model's scope, so it still finishes
                            // if this row leaves the composition first.
                            IconButton(onClick = { viewModel.viewModelScope.launch { viewModel.repository.removeCartItem(item.id) } }) {
                                Icon(Icons.Default.Delete, tr("Remove", "إزالة", "সরিয়ে দিন"), tint = BadRed)
                            }
                        }
                    }
                }
            }
        }

        // ── Customer, totals and payment ──
        Card(Modifier.width(380.dp).fillMaxHeight()) {
            Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // With no customer selected the bar is a search field; once one is selected it
                // shows the customer and their points.
                val customer = uiState.selectedCustomer
                if (customer == null) {
                    OutlinedTextField(
                        customerQuery, { customerQuery = it },
                        label = { Text(tr("Customer phone or name", "هاتف العميل أو اسمه", "গ্রাহকের ফোন বা নাম")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().onFocusChanged { customerBarActive.value = it.isFocused },
                    )
                    if (customerQuery.isNotBlank()) {
                        // A phone matches if it contains the trimmed query; a name matches without
                        // regard to case. At most four matches are listed.
                        val matches = uiState.customersList.filter {
                            it.phone.contains(customerQuery.trim()) || it.name.contains(customerQuery.trim(), true)
                        }.take(4)
                        matches.forEach { c ->
                            Text(
                                "${c.name}  ${c.phone}",
                                Modifier.fillMaxWidth().clickable {
                                    // Picking a match selects the customer, clears the search and
                                    // sends focus back to the scanner.
                                    selectCustomer(c); customerQuery = ""; focusScanner(scannerFocusRequester)
                                }.padding(4.dp),
                            )
                        }
                        // With no match, the query can be saved as a new customer. A query made
                        // only of digits and '+' is taken as the phone, so "+97150" becomes a
                        // phone and "Ali" a name. The new customer is then selected through the
                        // callback.
                        if (matches.isEmpty()) {
                            TextButton(onClick = {
                                val q = customerQuery.trim()
                                val isPhone = q.all { it.isDigit() || it == '+' }
                                viewModel.addCustomer(if (isPhone) "" else q, if (isPhone) q else "") { viewModel.selectCustomer(it) }
                                customerQuery = ""
                                focusScanner(scannerFocusRequester)
                            }) { Text(tr("Add customer", "إضافة عميل", "গ্রাহক যোগ করুন") + " \"${customerQuery.trim()}\"") }
                        }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Shows the selected customer's name together with their points balance.
                        Text(AppStrings.customer(lang, customer.name, customer.pointsBalance), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        // Clearing the customer brings the search field back and sends focus to
                        // the scanner.
                        IconButton(onClick = { viewModel.selectCustomer(null); focusScanner(scannerFocusRequester) }) { Icon(Icons.Default.Close, null) }
                    }
                    // The redeem field appears only when the customer has points to spend.
                    if (customer.pointsBalance > 0) {
                        OutlinedTextField(
                            if (uiState.pointsRedeemed == 0) "" else uiState.pointsRedeemed.toString(),
                            { t -> setRedeemedPoints((t.filter { it.isDigit() }.take(9).toIntOrNull() ?: 0).coerceAtMost(customer.pointsBalance)) },
                            label = { Text(tr("Redeem points", "استبدال النقاط", "পয়েন্ট ব্যবহার")) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().onFocusChanged { customerBarActive.value = it.isFocused },
                        )
                    }
                }
                HorizontalDivider()
                // The view-model's formatted text is used when it has one; otherwise the raw
                // amount is formatted here.
                TotalLine(AppStrings.subtotal(lang), uiState.formattedSubtotal.ifEmpty { money(uiState.subtotal) })
                // Amounts of 0.0005 or less count as no discount, so rounding leftovers show no
                // line. A bill discount shows its own label; otherwise the label names the
                // redeemed points.
                if (uiState.discountAmount > 0.0005) {
                    TotalLine(
                        if (uiState.billDiscount != null) tr("Discount", "الخصم", "ছাড়") + " " + uiState.billDiscount!!.label()
                        else AppStrings.discount(lang, uiState.pointsRedeemed),
                        "-" + uiState.formattedDiscount.ifEmpty { money(uiState.discountAmount) },
                        color = DueGreen,
                    )
                }
                // The VAT rate drops trailing zeros, so 5.0 shows as "5%" and 7.50 as "7.5%".
                if (settings.enableVat) TotalLine(AppStrings.vat(lang, "${settings.vatRatePercent.toBigDecimal().stripTrailingZeros().toPlainString()}%"), uiState.formattedVat.ifEmpty { money(uiState.vatAmount) })
                TotalLine(AppStrings.total(lang), uiState.formattedTotal.ifEmpty { money(uiState.totalAmount) }, bold = true)
                // The points line shows only when the sale earns points.
                if (uiState.pointsEarned > 0) {
                    Text(tr("Points to earn", "النقاط المكتسبة", "অর্জিত পয়েন্ট") + ": ${uiState.pointsEarned}", fontSize = 12.sp)
                }
                HorizontalDivider()
                Text(AppStrings.paymentActions(lang), fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Cash does not check out directly: it starts the cash flow, and checkout
                    // happens only when the cash dialog completes.
                    Button(
                        onClick = {
                            if (uiState.cartItems.isEmpty()) viewModel.notify(AppStrings.cartIsEmpty(lang))
                            else startCashPayment(uiStateHolder, initialCashTenderedAmount, showCashPaymentDialog, uiState.totalAmount)
                        },
                        enabled = canPay, modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = DueGreen),
                    ) { Text(AppStrings.cash(lang) + " (F1)") }
                    // Card checks out at once without printing a receipt, since printReceipt keeps
                    // its default of false.
                    Button(onClick = { pay(DueBook.CARD) }, enabled = canPay, modifier = Modifier.weight(1f)) {
                        Text(AppStrings.card(lang) + " (F2)")
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Split and wallet open their dialogs only when the cart has lines, and the
                    // dialogs do the paying.
                    OutlinedButton(onClick = { if (uiState.cartItems.isEmpty()) viewModel.notify(AppStrings.cartIsEmpty(lang)) else showSplit = true }, enabled = canPay) {
                        Text(tr("Split", "تقسيم", "ভাগ"))
                    }
                    OutlinedButton(onClick = { if (uiState.cartItems.isEmpty()) viewModel.notify(AppStrings.cartIsEmpty(lang)) else showWallet = true }, enabled = canPay) {
                        Text(tr("Wallet", "محفظة", "ওয়ালেট"))
                    }
                    // Due sales exist only with the due-book feature on. The no-bill choice is
                    // reset to false before the dialog opens.
                    if (settings.featureDueBook) {
                        OutlinedButton(onClick = {
                            if (uiState.cartItems.isEmpty()) viewModel.notify(AppStrings.cartIsEmpty(lang))
                            else { dueNoBill.value = false; showDueSaleDialog.value = true }
                        }, enabled = canPay) { Text(tr("Due (F3)", "آجل (F3)", "বাকি (F3)")) }
                    }
                    // Discount and hold depend only on the cart having lines, not on the sales
                    // lock or a running checkout.
                    OutlinedButton(onClick = { showBillDiscount = true }, enabled = uiState.cartItems.isNotEmpty()) {
                        Text(tr("Discount", "الخصم", "ছাড়"), color = DueGreen)
                    }
                    OutlinedButton(onClick = { viewModel.holdBill(); focusScanner(scannerFocusRequester) }, enabled = uiState.cartItems.isNotEmpty()) {
                        Text(tr("Hold", "تعليق", "হোল্ড"))
                    }
                    // The drawer button is never disabled.
                    OutlinedButton(onClick = { viewModel.openCashDrawerNow(); focusScanner(scannerFocusRequester) }) { Text(tr("Drawer", "الدرج", "ড্রয়ার")) }
                    // Reprint appears only once a last receipt exists, and it opens without the
                    // WhatsApp number prompt.
                    uiState.lastReceiptData?.let { last ->
                        OutlinedButton(onClick = {
                            activeReceiptData.value = last; askWhatsAppNumber.value = false; showReceiptDialog.value = true
                        }) { Text(AppStrings.reprintReceiptBtn(lang)) }
                    }
                    // Clearing the cart is allowed only when there is something to clear.
                    OutlinedButton(onClick = { viewModel.clearCart(); focusScanner(scannerFocusRequester) }, enabled = uiState.cartItems.isNotEmpty()) {
                        Text(AppStrings.clearCart(lang), color = BadRed)
                    }
                }
            }
        }
    }

    // ── Dialogs ──
    quantityLine?.let { line ->
        CartQuantityDialog(
            item = line, currencySymbol = currency,
            onConfirm = { q -> q?.let { if (it > 0) viewModel.updateQuantity(line.id, it) }; quantityLine = null; focusScanner(scannerFocusRequester) },
            onDismiss = { quantityLine = null; focusScanner(scannerFocusRequester) },
        )
    }
    // Each line's serial dialog lists the product's serials minus those picked by any cart line,
    // compared without regard to case. A pick appends the serial to that line's note.
    serialLine?.let { line ->
        val taken = uiState.cartItems.flatMap { SerialNotes.serials(it.note) }
        SerialPickDialog(
            productName = line.product.name,
            serials = SerialNotes.ofProduct(line.product.serialNumber).filter { s -> taken.none { it.equals(s, true) } },
            onPick = { s ->
                viewModel.viewModelScope.launch { viewModel.repository.updateCartItemNote(line.id, SerialNotes.add(line.note, s)) }
                serialLine = null
                focusScanner(scannerFocusRequester)
            },
            onSkip = { serialLine = null; focusScanner(scannerFocusRequester) },
        )
    }
    // The bill discount dialog starts from the current subtotal and any discount already set.
    if (showBillDiscount) {
        BillDiscountDialog(
            subtotal = uiState.subtotal, current = uiState.billDiscount, currency = currency,
            onConfirm = { viewModel.setBillDiscount(it); showBillDiscount = false; focusScanner(scannerFocusRequester) },
            onDismiss = { showBillDiscount = false; focusScanner(scannerFocusRequester) },
        )
    }
    // The dialog closes first. Change for the pole display is tendered minus total, floored at
    // zero: 50 tendered on 42.5 shows 7.5, and an amount below the total shows 0. The sale then
    // checks out as cash with a printed receipt.
    if (showCashPaymentDialog.value) {
        CashPaymentDialog(
            total = uiState.totalAmount,
            initialTendered = initialCashTenderedAmount.value,
            currency = currency,
            lang = lang,
            onCompleteCashPayment = { tendered ->
                showCashPaymentDialog.value = false
                if (uiState.cartItems.isNotEmpty()) {
                    CustomerPoleDisplay.showChange(settings, tendered, (tendered - uiState.totalAmount).coerceAtLeast(0.0))
                }
                pay(DueBook.CASH, printReceipt = true, tendered = tendered)
            },
            onDismiss = { showCashPaymentDialog.value = false; focusScanner(scannerFocusRequester) },
        )
    }
    // Only the method chosen in the split dialog reaches checkout; the dialog's second value is
    // not used here.
    if (showSplit) {
        SplitPaymentDialog(
            grandTotal = uiState.totalAmount, currencySymbol = currency, language = lang,
            onPay = { method, _ -> showSplit = false; pay(method) },
            onDismiss = { showSplit = false; focusScanner(scannerFocusRequester) },
        )
    }
    // A save-only action changes nothing here and leaves the dialog open. Otherwise the wallet
    // details are held as pending, with id 0, and the payment-event collector stores them once the
    // sale's transaction id is known.
    if (showWallet) {
        WalletPayDialog(
            grandTotal = uiState.totalAmount, currencySymbol = currency, language = lang,
            onPay = { wallet, txnId, payer, note, saveOnly ->
                if (!saveOnly) {
                    showWallet = false
                    pendingWallet = WalletInfo(0L, wallet, txnId, payer, note)
                    pay(DueBook.WALLET)
                }
            },
            onDismiss = { showWallet = false; focusScanner(scannerFocusRequester) },
        )
    }
    // The no-bill choice is written back to the shared flag, and a receipt is printed only when a
    // bill is wanted.
    if (showDueSaleDialog.value) {
        DueSaleDialog(
            customers = uiState.customersList,
            selectedCustomer = uiState.selectedCustomer,
            total = uiState.totalAmount,
            currency = currency,
            noBill = dueNoBill.value,
            onSelectCustomer = selectCustomer,
            onConfirm = { noBill ->
                dueNoBill.value = noBill
                showDueSaleDialog.value = false
                pay(DueBook.METHOD, printReceipt = !noBill)
            },
            onDismiss = { showDueSaleDialog.value = false; focusScanner(scannerFocusRequester) },
        )
    }
    // Holds the barcode to look up at other shops; the network dialog is open while it is set and
    // clears it when closed.
    var findAtOtherShops by remember { mutableStateOf<String?>(null) }
    findAtOtherShops?.let { code -> ShopNetworkDialog(viewModel, initialQuery = code) { findAtOtherShops = null } }
    // Quick add is open while the view-model holds a barcode. Saving closes it first, then adds
    // the product.
    uiState.showQuickAddDialogForBarcode?.let { code ->
        QuickAddProductDialog(
            barcode = code,
            language = lang,
            onSave = { input ->
                viewModel.showQuickAdd(null)
                viewModel.viewModelScope.launch {
                    // The product is added before the lookup, so the barcode search can find the
                    // new product and put it in the cart; if the search finds nothing, the cart is
                    // left as it is.
                    viewModel.addProductsAndNotify(listOf(input))
                    viewModel.findProductByBarcode(input.barcode)?.let { viewModel.repository.addToCart(it.id) }
                }
                focusScanner(scannerFocusRequester)
            },
            onDismiss = { viewModel.showQuickAdd(null); focusScanner(scannerFocusRequester) },
            categories = categories.map { it.first },
            categoryArabic = categories.filter { it.second.isNotBlank() }.toMap(),
            features = settings,
            onFindAtOtherShops = if (settings.featureShopNetwork) ({ findAtOtherShops = code; viewModel.showQuickAdd(null) }) else null,
            branches = uiState.branches,
            activeBranchId = uiState.activeBranchId,
        )
    }
    // The receipt is read once here, so the dialog below uses the same value as the null check.
    val receipt = activeReceiptData.value
    // A past sale's receipt can open its return (false) or exchange (true).
    var pastSaleEdit by remember { mutableStateOf<Pair<Long, Boolean>?>(null) }
    // A past sale is offered for return or exchange only when a source transaction is set and the
    // Returns rules allow it.
    val pastSale = receiptSourceTx.value?.takeIf { Returns.isReturnable(it) }
    // Records the sale id and whether this is an exchange, then closes the receipt and forgets its
    // source. With no returnable sale, nothing is recorded.
    val editPastSale = { exchange: Boolean ->
        pastSaleEdit = pastSale?.let { it.id to exchange }
        showReceiptDialog.value = false
        receiptSourceTx.value = null
    }
    // The receipt dialog needs both the flag and receipt data. Its return and exchange actions are
    // null unless there is a returnable past sale.
    if (showReceiptDialog.value && receipt != null) {
        ReceiptDialog(
            receiptData = receipt,
            settings = settings,
            askWhatsAppNumber = askWhatsAppNumber.value,
            onDismiss = {
                showReceiptDialog.value = false
                askWhatsAppNumber.value = false
                receiptSourceTx.value = null
                focusScanner(scannerFocusRequester)
            },
            onReturn = pastSale?.let { { editPastSale(false) } },
            onEdit = pastSale?.let { { editPastSale(true) } },
        )
    }
    // The returns screen stays open for the recorded sale until it closes and clears the record.
    pastSaleEdit?.let { ReturnsScreen(viewModel, it) { pastSaleEdit = null } }
}

/**
 * Bold lines use 18 sp and the others 14 sp; the label takes the spare width, so the value sits at
 * the right edge.
 */
@Composable
private fun TotalLine(label: String, value: String, bold: Boolean = false, color: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = color, fontWeight = if (bold) FontWeight.Bold else null, fontSize = if (bold) 18.sp else 14.sp)
        Text(value, color = color, fontWeight = if (bold) FontWeight.Bold else null, fontSize = if (bold) 18.sp else 14.sp)
    }
}
