/*
 * The Customers area of the dashboard: the customers list (CustomersTab) over the whole window,
 * with a way back. A bill opened from a customer's history shows in the receipt dialog, where it
 * can be printed or sent again.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

@Composable
internal fun CustomersScreen(viewModel: PosViewModel, onDismiss: () -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var bill by remember { mutableStateOf<ReceiptData?>(null) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        IconButton(onClick = onDismiss) { Icon(Icons.Filled.ArrowBack, tr("Back", "رجوع", "ফিরে যান")) }
        ShopCustomersTab(viewModel) { tx -> scope.launch { bill = viewModel.reprintTransactionReceipt(tx) } }
    }
    bill?.let { ReceiptDialog(receiptData = it, settings = uiState.settings, askWhatsAppNumber = false, onDismiss = { bill = null }) }
}

/** CustomersTab over the view model's customers, dues and cart; [onOpenBill] takes a bill from a customer's history. */
@Composable
internal fun ShopCustomersTab(viewModel: PosViewModel, onOpenBill: (Transaction) -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    val dues by viewModel.dues.collectAsState()
    CustomersTab(
        customers = uiState.customersList,
        selectedCustomer = uiState.selectedCustomer,
        transactions = uiState.transactionsList,
        dues = dues,
        currency = uiState.settings.currencySymbol,
        whatsappCountryCode = uiState.settings.whatsappCountryCode,
        subtotal = uiState.subtotal,
        pointsRedeemed = uiState.pointsRedeemed,
        onSelectCustomer = { viewModel.selectCustomer(it) },
        onSetRedeemedPoints = { viewModel.setRedeemedPoints(it) },
        onAddCustomer = { name, phone -> viewModel.addCustomer(name, phone) },
        onUpdateCustomer = { id, name, phone ->
            viewModel.viewModelScope.launch { viewModel.repository.updateCustomer(id, name, phone) }
        },
        onOpenBill = onOpenBill,
    )
}
