/*
 * Shows a tab that lets someone holding the master key either delete a pending selection of
 * records or format all data, and each action goes through its own confirmation dialog. The
 * composable keeps no data of its own. The caller supplies the busy, message, error and
 * pending-delete state, and gets the typed key back through onConfirmDelete or
 * onRequestMasterKeyFormat. Local state only records which dialog is open, the typed key and the
 * typed confirmation word. The key is cleared whenever a dialog opens or closes, so it never
 * carries from one attempt to the next.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.tr

/**
 * The typed key goes to the callbacks exactly as entered, and this function never compares it with
 * gposMasterKey; checking it is left to the caller.
 */
@Composable
internal fun DeleteDataTab(
    deleteBusy: Boolean,
    deleteMessage: String?,
    deleteError: String?,
    pendingDelete: PendingDelete?,
    pendingDeleteKeyError: String,
    onResetDeleteState: () -> Unit,
    onConfirmDelete: (String) -> Unit,
    onClearPendingDelete: () -> Unit,
    gposMasterKey: String?,
    onRequestMasterKeyFormat: (String) -> Unit
) {
    // Each button sets only its own flag, so one click opens only one dialog.
    var showMasterKeyDialog by remember { mutableStateOf(false) }
    var showFormatConfirm by remember { mutableStateOf(false) }
    // Keyed on gposMasterKey, so any text typed here is discarded when the configured key changes.
    var adminKey by remember(gposMasterKey) { mutableStateOf("") }
    var formatTyped by remember { mutableStateOf("") }
    // True when no master key is configured. It disables the key fields and confirm buttons in
    // both dialogs, so neither callback can fire.
    val keyNeeded = gposMasterKey.isNullOrBlank()

    Column(modifier = Modifier.fillMaxWidth()) {
        Card(
            colors = CardDefaults.cardColors(containerColor = SurfaceWhite),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                tr(
                    "For test records or a problem at start-up. Products and categories are not touched here. Deleting needs the GPOS support master key — shop owners and staff cannot delete from here. A copy is kept first, and only this computer is cleaned (the website and phones keep what they have).",
                    "للسجلات التجريبية أو مشكلة عند التشغيل. المنتجات والفئات لا تتأثر هنا. الحذف يحتاج المفتاح الرئيسي لدعم GPOS — لا يستطيع المالك أو الموظفون الحذف من هنا. تُحفظ نسخة أولاً، ويُنظَّف هذا الكمبيوتر فقط (الموقع والهواتف تحتفظ بما لديها).",
                    "টেস্টের ডাটা বা চালু করার সমস্যার জন্য। পণ্য ও ক্যাটাগরি এখানে ছোঁয়া হয় না। ডিলিট করতে GPOS সাপোর্টের মাস্টার কী লাগে — দোকানের মালিক বা স্টাফ এখান থেকে ডিলিট করতে পারবেন না। আগে একটা কপি রাখা হয়, আর শুধু এই কম্পিউটার পরিষ্কার হয় (ওয়েবসাইট ও ফোনে যা আছে তা থাকে)।"
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(Modifier.height(12.dp))
        // Message and error are separate. If the caller sets both, both lines show.
        deleteMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        deleteError?.let { Text(it, color = BadRed) }
        Spacer(Modifier.height(12.dp))

        // Enabled only while idle and with a pending selection. It asks the caller to reset delete
        // state before opening, so a message, error or key error from an earlier attempt is not
        // carried into the new dialog.
        Button(
            onClick = {
                onResetDeleteState()
                adminKey = ""
                showMasterKeyDialog = true
            },
            enabled = !deleteBusy && pendingDelete != null,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BadRed)
        ) {
            val deleteIcon = Icons.Default.Delete
            Icon(
                deleteIcon,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                tr(
                    "Delete selected (master key)",
                    "حذف المحدد (المفتاح الرئيسي)",
                    "বাছাই করাগুলো ডিলিট (মাস্টার কী)"
                ),
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(8.dp))
        // Unlike delete, format does not need pendingDelete; only deleteBusy disables it. It also
        // clears formatTyped, so the word must be typed again on every attempt.
        Button(
            onClick = {
                onResetDeleteState()
                adminKey = ""
                formatTyped = ""
                showFormatConfirm = true
            },
            enabled = !deleteBusy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BadRed)
        ) {
            val formatIcon = Icons.Default.RestartAlt
            Icon(formatIcon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                tr(
                    "Format everything (master key)",
                    "تهيئة كل شيء (المفتاح الرئيسي)",
                    "সব ফরমেট (মাস্টার কী)"
                ),
                fontWeight = FontWeight.Bold
            )
        }
    }

    // Format needs the typed word FORMAT as well as the master key.
    if (showFormatConfirm) {
        // The check trims the text and ignores case. For example, " format " and "Format" both
        // confirm, but "FORMATS" does not.
        val confirmed = formatTyped.trim().equals("FORMAT", ignoreCase = true)
        // Confirming requires four things: not busy, a configured key, a non-blank typed key, and
        // the confirmation word. On confirm, the dialog hides first, then onRequestMasterKeyFormat
        // receives the typed key, then both fields are cleared. Tapping outside and Cancel both
        // just hide and wipe the fields, without calling the caller.
        AlertDialog(
            onDismissRequest = { showFormatConfirm = false; formatTyped = ""; adminKey = "" },
            title = { Text(tr("Format everything?", "تهيئة كل شيء؟", "সব ফরমেট করবেন?"), color = BadRed, fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.fillMaxWidth()) {
                    Text(tr("Erase this shop's data and every stored record?", "مسح بيانات هذا المتجر وكل السجلات المخزّنة؟", "এই দোকানের ডেটা এবং সংরক্ষিত সব রেকর্ড মুছে ফেলবেন?"), color = BadRed)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = formatTyped,
                        onValueChange = { formatTyped = it },
                        label = { Text(tr("Type FORMAT to confirm", "اكتب FORMAT للتأكيد", "নিশ্চিত করতে FORMAT লিখুন")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    // This field stays disabled without a configured key. The confirm button also
                    // checks keyNeeded on its own.
                    OutlinedTextField(
                        value = adminKey,
                        onValueChange = { adminKey = it },
                        enabled = !keyNeeded,
                        label = { Text(tr("Master key", "المفتاح الرئيسي", "মাস্টার কী")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The same caller-owned key error appears here and in the delete dialog, and
                    // only when it is not blank.
                    if (pendingDeleteKeyError.isNotBlank()) {
                        Text(pendingDeleteKeyError, color = BadRed)
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !deleteBusy && !keyNeeded && adminKey.isNotBlank() && confirmed,
                    onClick = {
                        showFormatConfirm = false
                        onRequestMasterKeyFormat(adminKey)
                        formatTyped = ""
                        adminKey = ""
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BadRed)
                ) { Text(tr("Yes, erase everything", "نعم، مسح كل شيء", "হ্যাঁ, সব মুছে ফেলুন"), fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                OutlinedButton(onClick = { showFormatConfirm = false; formatTyped = ""; adminKey = "" }) {
                    Text(tr("Cancel", "إلغاء", "বাতিল"))
                }
            }
        )
    }

    // The delete dialog describes the selection using the pending delete's dataFrom and dataTo.
    if (showMasterKeyDialog) {
        val from = pendingDelete?.dataFrom
        val to = pendingDelete?.dataTo
        // Worked cases: both null gives "", which leads to the generic label. from "A" with to "A"
        // gives "A". from "A" with to null gives "A → ...". The single-item list joins back to
        // that same string.
        val range = when {
            from == null && to == null -> ""
            from == to -> from ?: ""
            else -> listOf(
                "${from ?: "..."} → ${to ?: "..."}"
            ).joinToString(" ")
        }
        // Tapping outside only hides the dialog and clears the key, so the pending selection
        // stays. Cancel also calls onClearPendingDelete to drop the selection. Confirm hides the
        // dialog, passes the typed key to onConfirmDelete, and then clears the local copy.
        AlertDialog(
            onDismissRequest = {
                showMasterKeyDialog = false
                adminKey = ""
            },
            title = { Text(tr("GPOS support master key", "المفتاح الرئيسي لدعم GPOS", "GPOS সাপোর্ট মাস্টার কী"), fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.fillMaxWidth()) {
                    // When neither end of the range is known, a generic label takes its place.
                    Text(if (range.isBlank()) tr("Selected records", "السجلات المحددة", "নির্বাচিত রেকর্ড") else range)
                    Spacer(Modifier.height(10.dp))
                    // Editable only when a master key is configured. Confirm also needs this field
                    // to be non-blank and the tab to be idle.
                    OutlinedTextField(
                        value = adminKey,
                        onValueChange = { adminKey = it },
                        enabled = !keyNeeded,
                        label = { Text(tr("Master key", "المفتاح الرئيسي", "মাস্টার কী")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (pendingDeleteKeyError.isNotBlank()) {
                        Text(pendingDeleteKeyError, color = BadRed)
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !deleteBusy && !keyNeeded && adminKey.isNotBlank(),
                    onClick = {
                        showMasterKeyDialog = false
                        onConfirmDelete(adminKey)
                        adminKey = ""
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BadRed)
                ) { Text(tr("Confirm and delete", "تأكيد وحذف", "নিশ্চিত ও ডিলিট"), fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                OutlinedButton(onClick = {
                    onClearPendingDelete()
                    showMasterKeyDialog = false
                    adminKey = ""
                }) { Text(tr("Cancel", "إلغاء", "বাতিল")) }
            }
        )
    }
}
