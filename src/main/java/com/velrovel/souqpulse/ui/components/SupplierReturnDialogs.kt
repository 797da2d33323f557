/*
 * Two dialogs for one supplier: the first edits the company's details, the second builds a return
 * of purchased goods against that company's bills. Both hold what is typed in local Compose state
 * and pass a finished domain object to a callback, onSave or onConfirm. Saving and closing are
 * left to the caller. The return dialog works out what can still go back from the bills and
 * earlier returns, and lets the user type a quantity and unit price per barcode. Validity and the
 * credit total are recomputed on every recomposition, and all text goes through tr with English,
 * Arabic and Bengali strings.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierBill
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr
import java.util.Locale

/**
 * Edits a company's name, representative and phone. Save is only enabled
 * when the name is not blank and something actually changed.
 */
@Composable
fun EditCompanyDialog(
    current: Supplier,
    onSave: (Supplier) -> Unit,
    onDismiss: () -> Unit,
) {
    // The three fields are seeded from current on first composition. The remember calls have no
    // key, so a new current passed while the dialog is open does not reset what was typed.
    var company by remember { mutableStateOf(current.company) }
    var seller by remember { mutableStateOf(current.sellerName) }
    var phone by remember { mutableStateOf(current.phone) }

    // Trimmed input is compared with the stored values, so adding only leading or trailing spaces
    // does not count as a change and leaves Save disabled.
    val changed = company.trim() != current.company ||
        seller.trim() != current.sellerName ||
        phone.trim() != current.phone

    // Save passes a new Supplier built from the trimmed company, representative and phone, in that
    // order. The dialog does not close itself; onSave or onDismiss must remove it.
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Edit company", "تعديل الشركة", "কোম্পানি সম্পাদনা"),
            fontWeight = FontWeight.Bold) },
        content = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    tr(
                        "The new name shows on all this company's bills, payments and returns.",
                        "الاسم الجديد يظهر في كل فواتير ودفعات ومرتجعات هذه الشركة.",
                        "নতুন নাম এই কোম্পানির সব বিল, পেমেন্ট ও ফেরতে বদলে যাবে।",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // take(80) cuts pasted text to the limit instead of rejecting the whole edit; the
                // other two fields cap at 60 and 30 the same way.
                OutlinedTextField(
                    value = company,
                    onValueChange = { company = it.take(80) },
                    label = { Text(tr("Company name", "اسم الشركة", "কোম্পানির নাম")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
                OutlinedTextField(
                    value = seller,
                    onValueChange = { seller = it.take(60) },
                    label = { Text(tr("Representative", "المندوب", "প্রতিনিধি")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
                // The phone keyboard is only a hint; any characters typed or pasted are kept up to
                // the 30-character cap.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.take(30) },
                    label = { Text(tr("Phone", "الهاتف", "ফোন")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(Supplier(company.trim(), seller.trim(), phone.trim()))
                },
                enabled = company.isNotBlank() && changed,
                shape = RoundedCornerShape(10.dp),
            ) { Text(tr("Save", "حفظ", "সংরক্ষণ")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("Cancel", "إلغاء", "বাতিল")) }
        },
    )
}

/**
 * Lets the user pick items from this company's bills to send back. The total
 * of the picked items is taken off what is owed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReturnToSupplierDialog(
    company: String,
    bills: List<SupplierBill>,          // this company's bills (may span several)
    returns: List<SupplierReturn>,
    money: (Double) -> String,
    onConfirm: (SupplierReturn) -> Unit,
    onDismiss: () -> Unit,
) {
    // The bill the goods are returned against.
    var scopeBill by remember { mutableStateOf(0L) }        // 0 = all of this company's bills
    // Note is not keyed on scopeBill, so it survives a change of bill. It is cut to 80 characters
    // and trimmed when the return is confirmed.
    var note by remember { mutableStateOf("") }             // optional, for your own record
    // qty/cost typed per barcode; cleared whenever the chosen bill changes.
    val qty = remember(scopeBill) { mutableStateMapOf<String, String>() }
    // Keyed on scopeBill like qty, so choosing another chip drops every typed price as well. An
    // absent entry means the candidate's own cost is used.
    val cost = remember(scopeBill) { mutableStateMapOf<String, String>() }

    // What can still go back from the bills in scope, net of earlier returns.
    val candidates = remember(bills, returns, scopeBill) {
        // Bills in scope are sorted oldest first, so within each barcode group lines.last() is the
        // most recent purchase and supplies the name and unit cost shown.
        bills.filter { scopeBill == 0L || it.purchase.id == scopeBill }
            .sortedBy { it.purchase.timestamp }.let { inScope ->
                val returnedByBarcode = returns
                    .filter { scopeBill == 0L || it.purchaseId == scopeBill }
                    .flatMap { it.items }
                    .groupBy { it.barcode }.mapValues { (_, v) -> v.sumOf { l -> l.quantity } }
                // Lines with no quantity or a blank barcode are dropped, the rest are summed per
                // barcode, and earlier returns in the same scope are subtracted. For example, 10
                // bought on one bill plus 5 on another, less 4 already returned, gives 11
                // available. A barcode whose result is 0 or less is not listed.
                inScope.flatMap { it.purchase.items }
                    .filter { it.quantity > 0 && it.barcode.isNotBlank() }
                    .groupBy { it.barcode }
                    .map { (barcode, lines) ->
                        ReturnCandidate(barcode, lines.last().name, lines.last().unitCost,
                            lines.sumOf { it.quantity } - (returnedByBarcode[barcode] ?: 0))
                    }.filter { it.available > 0 }
            }
    }

    // Blank or non-numeric text counts as 0. The quantity field only accepts up to five digits, so
    // the value stays below 100000 and toInt cannot overflow.
    fun q(c: ReturnCandidate) = qty[c.barcode]?.trim()?.toIntOrNull() ?: 0
    // A typed price goes through CurrencyUtils.parseAmount. Until the cost field is edited there
    // is no map entry, and the candidate's stored cost is used directly rather than the formatted
    // text shown in the field.
    fun price(c: ReturnCandidate) = cost[c.barcode]?.let { CurrencyUtils.parseAmount(it) } ?: c.cost
    // Only rows with a positive quantity take part in the total, the validity check and the saved
    // return.
    val picked = candidates.filter { q(it) > 0 }
    // One row asking for more than is available, or priced below zero, disables Send back for the
    // whole dialog. For example, typing 12 against 11 available sets bad.
    val bad = picked.any { q(it) > it.available || price(it) < 0.0 }
    // Credit is quantity times unit price summed over picked rows. For example, 3 at 2.500 plus 2
    // at 1.000 gives 9.5.
    val credit = picked.sumOf { q(it) * price(it) }

    val RedIntent = Color(0xFFB91C1C)
    val GreenIntent = Color(0xFF2E7D32)

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, so it has no content description; the title text carries
                // the meaning.
                Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp), tint = RedIntent)
                Column {
                    Text(tr("Return items to supplier", "إرجاع أصناف إلى المورد", "সাপ্লায়ারকে মাল ফেরত"),
                        fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    // The company name sits under the title so the user sees whose bills are
                    // listed.
                    Text(company, style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
        content = {
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Short explanation of how a return works.
                Surface(shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFFEF2F2),
                    border = BorderStroke(1.dp, Color(0xFFFECACA))) {
                    Text(
                        tr("Pick what goes back and how many. It is taken off what you owe.",
                            "اختر ما يُرجع وكم قطعة. يُخصم من المستحق.",
                            "কী ফেরত যাবে আর কত পিস বেছে নিন। দেনা থেকে বাদ যাবে।"),
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall)
                }
                Text(tr("Which bill?", "من أي فاتورة؟", "কোন বিল থেকে?"),
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                // Which bill the goods are coming back from — pick one, or all of this company's.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Choosing All sets scopeBill back to 0, which also clears every typed
                    // quantity and price because both maps are keyed on it.
                    FilterChip(selected = scopeBill == 0L, onClick = { scopeBill = 0L },
                        label = { Text(tr("All bills", "كل الفواتير", "সব বিল")) })
                    // Only the 12 newest bills get a chip; older bills can be reached only through
                    // All. The label shows the bill number, the supplier's invoice number when it
                    // is not blank, and the first ten characters of the timestamp.
                    bills.sortedByDescending { it.purchase.timestamp }.take(12).forEach { b ->
                        FilterChip(selected = scopeBill == b.purchase.id,
                            onClick = { scopeBill = b.purchase.id },
                            label = {
                                Text("${b.purchase.number}${b.purchase.supplierInvoiceNo.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""} · ${b.purchase.timestamp.take(10)}")
                            })
                    }
                }
                // The message is shown when no barcode in scope has anything left, whether a
                // single bill or all bills is selected.
                if (candidates.isEmpty()) {
                    Text(
                        tr("Nothing left to send back from this bill.",
                            "لا شيء متبقٍ لإرجاعه من هذه الفاتورة.",
                            "এই বিল থেকে ফেরত দেওয়ার মতো আর কিছু নেই।"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 12.dp))
                }
                // The list is capped at 340dp and scrolls, so a long bill does not push the note,
                // summary and buttons out of the dialog.
                Column(Modifier.fillMaxWidth().heightIn(max = 340.dp)
                    .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // n and over are worked out again for each row on each recomposition from the
                    // same q used for the totals, so the row styling always matches the state of
                    // the confirm button.
                    candidates.forEach { c ->
                        val n = q(c); val over = n > c.available
                        // A picked row gets a tinted background and a thicker border. The border
                        // uses the error colour when the quantity is over what is available, red
                        // when the row is picked, and a faint outline otherwise.
                        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                            color = if (n > 0) Color(0xFFFEF2F2) else MaterialTheme.colorScheme.surface,
                            border = BorderStroke(if (n > 0) 2.dp else 1.dp,
                                when { over -> MaterialTheme.colorScheme.error
                                       n > 0 -> RedIntent
                                       else -> MaterialTheme.colorScheme.outlineVariant.copy(0.7f) })) {
                            Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                Column(Modifier.weight(1f)) {
                                    Text(c.name, fontWeight = FontWeight.Bold, maxLines = 2)
                                    Text(
                                        "${c.barcode}  \u00b7  ${tr("can go back", "يمكن إرجاع", "ফেরত দেওয়া যাবে")} ${c.available}",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                // How many go back — digits only.
                                OutlinedTextField(
                                    value = qty[c.barcode].orEmpty(),
                                    onValueChange = {
                                        if (it.length <= 5 && it.all(Char::isDigit)) qty[c.barcode] = it
                                    },
                                    label = { Text(tr("Qty", "العدد", "পরিমাণ")) },
                                    placeholder = { Text("0") },
                                    singleLine = true, isError = over,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    modifier = Modifier.width(96.dp),
                                    shape = RoundedCornerShape(10.dp))
                                // The price going back — prefilled with what was paid, and editable.
                                OutlinedTextField(
                                    value = cost[c.barcode]
                                        ?: "%.3f".format(Locale.US, c.cost),
                                    onValueChange = {
                                        if (it.length <= 10 &&
                                            it.all { ch -> ch.isDigit() || ch == '.' || ch == ',' }) cost[c.barcode] = it
                                    },
                                    label = { Text(tr("Cost", "السعر", "দাম")) },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Decimal),
                                    modifier = Modifier.width(110.dp),
                                    shape = RoundedCornerShape(10.dp))
                                // All fills the quantity with everything still available for this
                                // barcode, which is the largest amount that still passes the
                                // check.
                                TextButton(onClick = { qty[c.barcode] = c.available.toString() }) {
                                    Text(tr("All", "الكل", "সব"), fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
                // The note — optional, saved with the return.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(80) },
                    label = { Text(tr("Note (optional)", "ملاحظة (اختياري)", "নোট (ঐচ্ছিক)")) },
                    placeholder = { Text(tr("Why it's going back", "سبب الإرجاع", "ফেরতের কারণ")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
                // Pieces going back and the total taken off what is owed.
                if (picked.isNotEmpty()) {
                    // The summary appears only once at least one row has a positive quantity.
                    Surface(shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFE8F5E9),
                        border = BorderStroke(1.dp, Color(0xFF81C784))) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // Total pieces is the sum of q over picked rows, whatever their
                                // prices.
                                Text(
                                    "${picked.sumOf { q(it) }} " + tr("pcs go back",
                                        "قطعة تُرجع",
                                        "পিস ফেরত যাবে"),
                                    fontWeight = FontWeight.SemiBold, color = Color(0xFF1B5E20))
                                Text(tr("Taken off what you owe", "يُخصم من المستحق", "দেনা থেকে বাদ যাবে"),
                                    style = MaterialTheme.typography.labelSmall, color = Color(0xFF1B5E20))
                            }
                            // The credit is shown with a true minus sign in front, since it is
                            // taken off what is owed.
                            Text("\u2212 ${money(credit)}", fontWeight = FontWeight.ExtraBold,
                                fontSize = 20.sp, color = GreenIntent)
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onConfirm(SupplierReturn(
                        supplierCompany = company,
                        purchaseId = scopeBill,
                        items = picked.map {
                            // Each saved line carries the parsed quantity and the price in effect,
                            // either typed or stored. The return's purchaseId is scopeBill, so a
                            // return made under All is saved with 0.
                            PurchaseLine(barcode = it.barcode, name = it.name,
                                quantity = q(it), unitCost = price(it))
                        },
                        note = note.trim(),
                    ))
                },
                enabled = picked.isNotEmpty() && !bad,
                colors = ButtonDefaults.buttonColors(containerColor = RedIntent),
                shape = RoundedCornerShape(10.dp),
            ) { Text(tr("Send back", "إرجاع", "ফেরত পাঠাও")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("Cancel", "إلغاء", "বাতিল")) }
        },
    )
}
