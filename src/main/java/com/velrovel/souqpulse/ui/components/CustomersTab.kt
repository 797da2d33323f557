/*
 * Shows a searchable customer list with per-customer bill stats and outstanding dues, and opens a
 * detail or add dialog for a chosen customer. Bill stats are built from the transactions on a
 * background dispatcher and cached, then joined to the filtered customers to build rows sorted by
 * spending. Search text, the opened customer id and the add flag are local UI state. Every change
 * to a customer, a selection or redeemed points goes back to the caller through the callbacks.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CustomersTab(
    customers: List<Customer>,
    selectedCustomer: Customer?,
    transactions: List<Transaction>,
    dues: Map<Long, Double>,
    currency: String,
    whatsappCountryCode: String,
    subtotal: Double,
    pointsRedeemed: Int,
    onSelectCustomer: (Customer?) -> Unit,
    onSetRedeemedPoints: (Int) -> Unit,
    onAddCustomer: (String, String) -> Unit,
    onUpdateCustomer: (Long, String, String) -> Unit,
    onOpenBill: (Transaction) -> Unit
) {
    // Search text as typed; it is trimmed only when filtering, so the field keeps the user's
    // spaces.
    var query by remember { mutableStateOf("") }
    // Id of the customer whose dialog is open; null means no customer is open.
    var openId by remember { mutableStateOf<Long?>(null) }
    var addNew by remember { mutableStateOf(false) }

    // Per-customer bill stats, aggregated off the UI thread.
    val stats by produceState(initialValue = emptyMap<Long, Triple<Int, Double, String?>>(), transactions) {
        // Restarts whenever the transactions list changes. Until the first result arrives the map
        // is empty, so every row shows zero bills and zero spent.
        value = withContext(Dispatchers.Default) { statsFor(transactions) }
    }

    // Search by name OR phone number (digits match ignoring formatting).
    val q = query.trim()
    // Digit-only form of the query, so "055 12" can match a phone stored as "055-12..." whatever
    // its separators.
    val qDigits = q.filter { it.isDigit() }
    // The digit match needs at least three digits, so a one- or two-digit query does not match
    // almost every phone; a plain substring match on the raw phone still applies.
    val filtered = if (q.isBlank()) customers else customers.filter { c ->
        c.name.contains(q, ignoreCase = true) ||
            c.phone.contains(q) ||
            (qDigits.length >= 3 && c.phone.filter { it.isDigit() }.contains(qDigits))
    }

    // Recomputed only when the query, the customer list or the stats change; these are the only
    // inputs the filtering uses.
    val rows = remember(q, customers, stats) {
        filtered.map { c ->
            val s = stats[c.id]
            // A customer with no transactions gets 0 bills, 0.0 spent and a null third value.
            CustomerRow(c, s?.first ?: 0, s?.second ?: 0.0, s?.third)
        }.sortedByDescending { it.spent }
    }

    // Amounts respect the shop currency.
    val money = remember(currency) { { v: Double -> CurrencyUtils.formatAmount(v, currency) } }
    // Only positive balances count toward the header total. For dues {1: 50.0, 2: -20.0, 3: 0.0}
    // the total is 50.0, and the header omits the due part when it is 0.
    val totalDue = dues.values.filter { it > 0.0 }.sum()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = tr("Customers", "العملاء", "কাস্টমার"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = tr(
                "Tap a customer to see everything: details, every bill, what they bought, what they owe.",
                "اضغط على عميل لترى كل شيء: بياناته وكل فواتيره وما اشتراه وما عليه.",
                "কাস্টমারে চাপুন — সব দেখুন: তথ্য, প্রতিটি বিল, কী কিনেছে, কত বাকি।"
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                singleLine = true,
                placeholder = { Text("Name or phone") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(20.dp)) }
            )
            // Sets only the add flag and leaves openId untouched; either flag is enough to show
            // the dialog.
            FilledTonalButton(onClick = { addNew = true }, shape = RoundedCornerShape(12.dp)) {
                Icon(Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(tr("New", "جديد", "নতুন"), fontSize = 12.sp)
            }
        }

        // The count is the full customer list, not the filtered rows, so it does not change while
        // searching.
        Text(
            text = tr(
                "${customers.size} customers",
                "${customers.size} عميل",
                "${customers.size} জন কাস্টমার"
            ) + if (totalDue > 0.0) "  ·  ${tr("Due: ", "المستحق: ", "মোট বাকি: ")}${money(totalDue)}" else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )

        // Shown both when there are no customers and when the search matches none; the list below
        // still takes the remaining space.
        if (rows.isEmpty()) {
            Text(
                text = tr(
                    "No customer found.",
                    "لا يوجد عميل.",
                    "কোনো কাস্টমার পাওয়া যায়নি।"
                ),
                modifier = Modifier.padding(16.dp)
            )
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Row keys are customer ids, so ids must be unique; Compose's LazyColumn throws on
            // duplicate keys.
            items(rows, key = { it.customer.id }) { row ->
                CustomerListItem(
                    row = row,
                    dues = dues,
                    money = money,
                    onOpen = { openId = it }
                )
            }
        }
    }

    // Dialog for an opened customer or for adding a new one.
    if (openId != null || addNew) {
        // When opened through "New", openCustomerId is null. Dismissing clears both flags, so the
        // dialog goes away whichever way it was opened.
        CustomerDialog(
            customers = customers,
            selectedCustomer = selectedCustomer,
            pointsRedeemed = pointsRedeemed,
            subtotal = subtotal,
            onSelectCustomer = onSelectCustomer,
            onSetRedeemedPoints = onSetRedeemedPoints,
            onAddCustomer = onAddCustomer,
            onDismiss = { openId = null; addNew = false },
            transactions = transactions,
            dues = dues,
            currency = currency,
            onUpdateCustomer = onUpdateCustomer,
            onOpenBill = onOpenBill,
            whatsappCountryCode = whatsappCountryCode,
            openCustomerId = openId
        )
    }
}
