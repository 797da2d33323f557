/*
 * Shows a dialog for recording a mobile-wallet payment: the grand total at the top, tappable
 * wallet-name chips, a wallet-name field and optional reference, payer and note fields. All input
 * lives in local remembered state until one of the two confirm buttons passes it to onPay, with
 * saveOnly telling the caller whether to make a bill. The chips come from WalletNamesStore, and
 * every save or delete replaces the local names list with the list that the store call returns. An
 * edit mode reuses the same wallet text field for renaming chips, with editing holding the chip
 * being renamed.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.WalletNamesStore
import com.velrovel.souqpulse.utils.tr

/**
 * Mobile-wallet pay dialog — amount shown at the top, wallet chips from
 * WalletNamesStore, transaction ID, payer and note fields. For customers who
 * send the money to your mobile number.
 *
 * On confirm it hands back (wallet, transactionId, payerName, note, saveOnly).
 */
@Composable
fun WalletPayDialog(
    grandTotal: Double,
    currencySymbol: String,
    language: AppLanguage,
    onPay: (wallet: String, transactionId: String, payerName: String, note: String, saveOnly: Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // These remember calls have no keys, so the typed values survive recomposition but start empty
    // again each time the dialog enters composition.
    var wallet by remember { mutableStateOf("") }
    var txn by remember { mutableStateOf("") }
    var payer by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }   // free note
    // The store is read once, on first composition; after that names changes only through the
    // return values of the save and delete calls below, so changes made to the store elsewhere
    // while the dialog is open are not shown.
    var names by remember { mutableStateOf(WalletNamesStore.list()) }

    // Wallet-button editing.
    var editMode by remember { mutableStateOf(false) }
    // Holds the chip's current name while it is being renamed and is passed as the second argument
    // to WalletNamesStore.save. Tapping a chip in edit mode sets it, and deleting that chip,
    // saving or toggling edit mode clears it.
    var editing by remember { mutableStateOf<String?>(null) }  // null = saving a NEW button

    // The one accent colour, shared by the header icon, the amount box, its border and both
    // confirm buttons.
    val colorPurple = Color(0xFF7C3AED)

    // Passes onDismiss plus three content slots; this function never closes the dialog itself,
    // even after onPay.
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.PhoneAndroid, null, modifier = Modifier.padding(end = 8.dp), tint = colorPurple)
                Column {
                    Text(
                        tr(language, "Mobile wallet", "المحفظة الإلكترونية", "মোবাইল ওয়ালেট"),
                        fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        tr(language, "The customer sent the money to your mobile number",
                            "أرسل العميل المبلغ إلى رقم جوالك",
                            "কাস্টমার আপনার মোবাইল নাম্বারে টাকা পাঠিয়েছে"),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        content = {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Amount
                Surface(
                    color = colorPurple.copy(alpha = 0.10f),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, colorPurple.copy(alpha = 0.35f))
                ) {
                    // weight(1f) on the label pushes the amount to the right edge, so a long
                    // translated label wraps instead of squeezing the total.
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(tr(language, "Amount to receive", "المبلغ المطلوب", "যত টাকা আসার কথা"),
                            modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // The total is display-only; nothing in the dialog compares it with what
                        // the user types.
                        Text(CurrencyUtils.formatAmount(grandTotal, currencySymbol),
                            color = colorPurple, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }

                // Wallet / bank name chips (persisted)
                Text(
                    tr(language, "Which wallet / bank app?", "أي محفظة / تطبيق بنكي؟", "কোন ওয়ালেট / ব্যাংক অ্যাপ?"),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge
                )
                // FlowRow wraps the chips onto extra lines as more wallet names are saved, and the
                // scrolling column keeps the dialog within its 520 dp cap.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Matching ignores case, so typing "alpha" in the field highlights a chip
                    // named "Alpha" even though no chip was tapped.
                    names.forEach { n ->
                        // In edit mode only the EDITING button looks selected; normally
                        // the typed/tapped name does.
                        val selected = if (editMode) editing.equals(n, ignoreCase = true)
                                       else wallet.equals(n, ignoreCase = true)
                        // Tapping a chip always copies its name into the wallet field. In edit
                        // mode it also becomes the rename target, so the user can change the text
                        // and press Update.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                wallet = n
                                if (editMode) editing = n   // edit mode: tap = pick the button to rename/delete
                            },
                            label = { Text(n, fontWeight = FontWeight.SemiBold) },
                            trailingIcon = if (editMode) {
                                {
                                    // The delete icon only appears in edit mode and removes the
                                    // name at once, with no confirmation step.
                                    Icon(Icons.Default.Close, "Delete",
                                        modifier = Modifier.size(16.dp).clickable {
                                            names = WalletNamesStore.delete(n)
                                            // Clearing editing here keeps the Save button from
                                            // sending a name that no longer exists as the rename
                                            // target, so the next save creates a new chip instead.
                                            if (editing.equals(n, ignoreCase = true)) editing = null
                                        })
                                }
                            } else null
                        )
                    }
                }
                // This row holds the edit-mode toggle and the conditional Save/Update button. The
                // toggle resets editing in both directions, so leaving edit mode never keeps an
                // old rename target.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Toggle edit mode; in edit mode the chips show a delete icon.
                    TextButton(onClick = { editMode = !editMode; editing = null }) {
                        // The icon and label flip together: a check mark and "Done" while editing,
                        // a pencil otherwise.
                        Icon(if (editMode) Icons.Default.Check else Icons.Default.Edit, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(
                            if (editMode) tr(language, "Done", "تم", "শেষ")
                            else tr(language, "Edit buttons", "تعديل الأزرار", "বাটন এডিট"),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Save the typed name as a new button, or update the one being edited
                    if (wallet.isNotBlank() && (editMode || names.none { it.equals(wallet.trim(), true) })) {
                        // This only appears when the text is not blank and either edit mode is on
                        // or no chip already matches the trimmed text. For example, with chip
                        // "Alpha" and typed "alpha ", it stays hidden outside edit mode. The raw,
                        // untrimmed field text is what gets passed to save.
                        TextButton(onClick = { names = WalletNamesStore.save(wallet, editing); editing = null }) {
                            Icon(Icons.Default.Save, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            // The label follows editing, so the same button reads "Update button"
                            // after a chip was tapped in edit mode and "Save as button" otherwise.
                            Text(
                                if (editing != null) tr(language, "Update button", "تحديث الزر", "বাটন আপডেট")
                                else tr(language, "Save as button", "حفظ كزر", "বাটন হিসেবে সেভ"),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                // Input is cut to 40 characters, so a longer paste is silently truncated. The
                // reference, payer and note fields below cap at 60, 60 and 160 in the same way.
                OutlinedTextField(
                    value = wallet, onValueChange = { wallet = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr(language, "Wallet / bank app name", "اسم المحفظة / التطبيق", "ওয়ালেট / অ্যাপের নাম")) },
                    singleLine = true, shape = RoundedCornerShape(10.dp)
                )
                // Transaction ID (optional)
                OutlinedTextField(
                    value = txn, onValueChange = { txn = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr(language, "Transaction ID / reference", "رقم العملية / المرجع", "ট্রানজেকশন আইডি / রেফারেন্স")) },
                    placeholder = { Text(tr(language, "from the transfer message", "من رسالة التحويل", "ট্রান্সফারের মেসেজ থেকে")) },
                    singleLine = true, shape = RoundedCornerShape(10.dp)
                )
                // Payer (optional)
                OutlinedTextField(
                    value = payer, onValueChange = { payer = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr(language, "Sent by (name / mobile number)", "المرسل (الاسم / رقم الجوال)", "কে পাঠিয়েছে (নাম / মোবাইল নাম্বার)")) },
                    singleLine = true, shape = RoundedCornerShape(10.dp)
                )
                // Free note (optional)
                OutlinedTextField(
                    value = note, onValueChange = { note = it.take(160) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr(language, "Note (optional)", "ملاحظة (اختياري)", "নোট (ঐচ্ছিক)")) },
                    singleLine = true, shape = RoundedCornerShape(10.dp)
                )
                // All fields are optional and nothing here validates them; this hint is the only
                // prompt to check the money before confirming.
                Text(
                    tr(language,
                        "Check that the money has arrived in your wallet before you confirm. These details are kept with the bill and shown in the reports.",
                        "تأكد من وصول المبلغ إلى محفظتك قبل التأكيد. تُحفظ هذه التفاصيل مع الفاتورة وتظهر في التقارير.",
                        "কনফার্ম করার আগে দেখে নিন টাকাটা আপনার ওয়ালেটে এসেছে। এই তথ্য বিলের সাথে থাকে এবং রিপোর্টে দেখা যায়।"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Sends the field values exactly as typed, which may be blank or untrimmed, with
                // saveOnly false so the caller makes the bill.
                Button(
                    onClick = { onPay(wallet, txn, payer, note, false) },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colorPurple)
                ) {
                    Icon(Icons.Default.Check, null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        tr(language, "Money received — make the bill", "تم استلام المبلغ — إنشاء الفاتورة", "টাকা পেয়েছি — বিল করুন"),
                        fontSize = 16.sp, fontWeight = FontWeight.Bold
                    )
                }
                // Save the payment details without making a bill.
                OutlinedButton(
                    onClick = { onPay(wallet, txn, payer, note, true) },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colorPurple),
                    border = BorderStroke(1.dp, colorPurple)
                ) {
                    // The second button sends the same values with saveOnly true, and the same
                    // icon is used as for saving a chip.
                    Icon(Icons.Default.Save, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(tr(language, "Save, no bill", "حفظ بدون فاتورة", "সেভ, বিল ছাড়া"), fontWeight = FontWeight.Bold)
                }
                // Cancel calls onDismiss directly and drops the typed fields, but chip saves and
                // deletes have already gone to WalletNamesStore and are not undone.
                TextButton(onClick = onDismiss) { Text(tr(language, "Cancel", "إلغاء", "বাতিল"), fontWeight = FontWeight.SemiBold) }
            }
        }
    )
}
