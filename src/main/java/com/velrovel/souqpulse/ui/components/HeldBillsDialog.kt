/*
 * Shows the caller's held bills in a dialog and reports the cashier's choices back through
 * callbacks, never changing the list itself, so the caller must pass an updated bills list after a
 * resume or delete. Deletion takes two steps: the row's Delete button only stores the bill in
 * local confirmDelete state, which makes a second confirmation dialog appear, and only that
 * dialog's confirm button calls onDelete. Resume calls onResume at once and does not close the
 * dialog. Every label passes English, Arabic and Bengali text to tr.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.HeldBill
import com.velrovel.souqpulse.utils.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dialog listing every bill the cashier has put aside.
 * Each row shows position, customer name, placed-at time, item count
 * and total, with two action buttons: **Resume** and **Delete**
 * (which asks for confirmation first).
 */
@Composable
internal fun HeldBillsDialog(
    bills: List<HeldBill>,
    currencySymbol: String,
    onResume: (HeldBill) -> Unit,
    onDelete: (HeldBill) -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the bill awaiting delete confirmation; null means no confirmation dialog is shown, and
    // any non-null value shows it for exactly that bill.
    var confirmDelete by remember { mutableStateOf<HeldBill?>(null) }
    // Dismissing this outer dialog only calls onDismiss; the confirmation dialog is emitted
    // separately after it, so both can be on screen together.
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                tr(
                    "Held bills",
                    "الفواتير المعلّقة",
                    "আলাদা রাখা বিল",
                ) + " (${bills.size})",
                fontWeight = FontWeight.Bold,
            )
        },
        content = {
            Column(
                modifier = Modifier.fillMaxWidth().widthIn(min = 420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With no bills, this message replaces the rows, but the title still shows "(0)"
                // and the footer note below is still shown.
                if (bills.isEmpty()) {
                    Text(
                        tr(
                            "No bill is put aside.",
                            "لا توجد فواتير معلّقة.",
                            "কোনো বিল আলাদা রাখা নেই।",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The row position comes from the list index, so it shifts whenever the caller's
                // order changes. Locale.ENGLISH keeps the digits and AM/PM in English whatever
                // language tr uses. For example, a createdAt in epoch milliseconds falling at
                // 14:05 in the device time zone shows as "2:05 PM".
                bills.forEachIndexed { index, b ->
                    val time = SimpleDateFormat("h:mm a", Locale.ENGLISH)
                        .format(Date(b.createdAt))
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF7C3AED).copy(alpha = 0.1f),
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // A name that is empty or only whitespace is replaced by the
                                // placeholder, so the row never starts with a bare "#n".
                                val name = b.customerName.ifBlank {
                                    tr("No customer", "بدون عميل", "কাস্টমার নেই")
                                }
                                // The third bill, at index 2, shows as "#3". One line with an
                                // ellipsis keeps a long customer name from growing the row.
                                Text(
                                    text = "#${index + 1}  $name",
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                // Joins time, item count and the amount from
                                // CurrencyUtils.formatAmount into one small line, for example
                                // "2:05 PM  •  3 items  •  " followed by the formatted total.
                                Text(
                                    text = "$time  •  ${b.itemCount} ${
                                        tr("items", "عناصر", "টি আইটেম")
                                    }  •  ${CurrencyUtils.formatAmount(
                                        b.total, currencySymbol,
                                    )}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Hands the bill straight to the caller with no confirmation and
                            // leaves the dialog open; closing or refreshing it is up to onResume's
                            // owner.
                            Button(
                                onClick = { onResume(b) },
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF059669),
                                    contentColor = Color.White,
                                ),
                            ) {
                                Text(tr("Resume", "استئناف", "রিজিউম"))
                            }
                            // Only records the bill for the confirmation dialog; nothing is
                            // deleted until that dialog's confirm button is pressed.
                            OutlinedButton(
                                onClick = { confirmDelete = b },
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = MaterialTheme.colorScheme.error,
                                ),
                            ) {
                                Text(tr("Delete", "حذف", "মুছুন"))
                            }
                        }
                    }
                }
                // This note is always shown, after the rows or after the empty message.
                Text(
                    tr(
                        "Starting a held bill while another is on screen puts the one on screen aside first.",
                        "عند استئناف فاتورة وفي الشاشة فاتورة أخرى، تُعلّق الحالية أولاً.",
                        "অন্য বিল স্ক্রিনে থাকলে সেটি আগে আলাদা করে রাখা হবে।",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier.height(44.dp),
                shape = RoundedCornerShape(10.dp),
            ) {
                // Does the same thing as an outside dismissal: it calls onDismiss and nothing
                // else.
                Text(tr("Close", "إغلاق", "বন্ধ"))
            }
        },
    )

    // let binds the non-null bill, so the confirmation's lambdas keep using this bill even though
    // they read confirmDelete's value only once. An outside tap or Cancel clears the state without
    // calling onDelete. Confirm calls onDelete and then clears the state, and the row stays listed
    // until the caller drops it from bills.
    confirmDelete?.let { bill ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = {
                Text(tr("Delete this bill?", "حذف هذه الفاتورة؟", "এই বিলটি মুছবেন?"))
            },
            text = {
                val name = bill.customerName.ifBlank {
                    // Uses the same blank-name rule as the list rows, so both dialogs label an
                    // unnamed bill the same way.
                    tr("No customer", "بدون عميل", "কাস্টমার নেই")
                }
                Text(
                    "$name • ${bill.itemCount} ${
                        tr("items", "عناصر", "টি আইটেম")
                    } • ${CurrencyUtils.formatAmount(bill.total, currencySymbol)}",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        onDelete(bill)
                        confirmDelete = null
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text(tr("Delete", "حذف", "মুছুন")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) {
                    // Cancel matches onDismissRequest: it hides the confirmation and leaves the
                    // bill untouched.
                    Text(tr("Cancel", "إلغاء", "বাতিল"))
                }
            },
        )
    }
}
