/*
 * The delete-data settings tab: a backup to a file and a staged restore from one, the counts of
 * the shop's data with a choice of kinds to delete (deleteDataTabClearAction), and DeleteDataTab
 * with its format request wired to the master-key check, the server format and the scheduled
 * local format (formatDeleteData).
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.chooseFile
import com.velrovel.souqpulse.presentation.viewmodel.exportLocalBackupTo
import com.velrovel.souqpulse.presentation.viewmodel.stageLocalBackup
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.LocalBackup
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all state for the backup buttons, the kind checkboxes and the two erase flows. It hands
 * the MutableState objects themselves to deleteDataTabClearAction and formatDeleteData, so those
 * helpers can set busy flags, messages and the reload counter from inside their coroutines.
 */
@Composable
internal fun SettingsDeleteDataTab(viewModel: PosViewModel) {
    val scope = rememberCoroutineScope()
    // State of the master-key format: the key entered, the error text (blank means none), the busy
    // flag, and fmtClosingState, which swaps the delete message for the erase-on-restart notice.
    val fmtKeyState = remember { mutableStateOf("") }
    val fmtMsgState = remember { mutableStateOf("") }
    val fmtBusyState = remember { mutableStateOf(false) }
    val fmtClosingState = remember { mutableStateOf(false) }
    val fmtFailTemplate = tr("The server could not format the shop: %s", "تعذّر على الخادم تهيئة المتجر: %s", "সার্ভার দোকান ফরম্যাট করতে পারেনি: %s")
    // State of the delete of chosen kinds, all handed to deleteDataTabClearAction. delKeyMsg feeds
    // the key error and, when the format has no error, the general error.
    val delKey = remember { mutableStateOf("") }
    val delKeyMsg = remember { mutableStateOf<String?>(null) }
    val delBusy = remember { mutableStateOf(false) }
    val askKey = remember { mutableStateOf(false) }
    val delDone = remember { mutableStateOf<String?>(null) }
    // Counter used only as the LaunchedEffect key below; any change to it reloads the counts.
    val reload = remember { mutableStateOf(0) }
    val chosen = remember { mutableStateListOf<String>() }
    // Stays null until a load returns a map; a null map or a missing kind shows ? beside the
    // checkbox.
    val counts = remember { mutableStateOf<Map<String, Int>?>(null) }
    val backupMsg = remember { mutableStateOf<String?>(null) }
    val doneTemplate = tr("Deleted. A copy was kept in %s", "تم الحذف. حُفظت نسخة في %s", "ডিলিট হয়েছে। একটি কপি রাখা হয়েছে %s এ")
    val savedTemplate = tr("Backup saved: %s", "حُفظت النسخة الاحتياطية: %s", "ব্যাকআপ সংরক্ষিত: %s")
    val stagedText = tr(
        "The backup will be restored when the program starts again.",
        "ستُستعاد النسخة الاحتياطية عند تشغيل البرنامج مرة أخرى.",
        "প্রোগ্রাম আবার চালু হলে ব্যাকআপ ফিরিয়ে আনা হবে।",
    )
    val backupTitle = tr("Back up to a file", "نسخ احتياطي إلى ملف", "ফাইলে ব্যাকআপ")
    val restoreTitle = tr("Restore from a file", "استعادة من ملف", "ফাইল থেকে ফেরত আনুন")
    LaunchedEffect(reload.value) { counts.value = loadCountsOrNull { loadShopDataCounts(viewModel) } }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            backupMsg.value = null
            scope.launch {
                // A null from chooseFile ends the coroutine quietly, so cancelling the chooser
                // leaves no message. Backup passes true with a suggested name, and restore passes
                // false with none.
                val target = withContext(Dispatchers.IO) {
                    chooseFile(backupTitle, true, LocalBackup.suggestedName(), "GPOS backup", "zip")
                } ?: return@launch
                withContext(Dispatchers.IO) {
                    // On success the returned text is put into savedTemplate through doneText; a
                    // failure shows the text as it is.
                    viewModel.exportLocalBackupTo(target) { ok, msg -> backupMsg.value = if (ok) doneText(savedTemplate, msg) else msg }
                }
            }
        }) { Text(backupTitle) }
        OutlinedButton(onClick = {
            backupMsg.value = null
            scope.launch {
                val src = withContext(Dispatchers.IO) {
                    chooseFile(restoreTitle, false, null, "GPOS backup", "zip")
                } ?: return@launch
                withContext(Dispatchers.IO) {
                    // Staging only prepares the file; the notice tells the user the restore takes
                    // effect on the next start.
                    stageLocalBackup(src) { ok, msg -> backupMsg.value = if (ok) stagedText else msg }
                }
            }
        }) { Text(restoreTitle) }
    }
    backupMsg.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    Spacer(Modifier.height(12.dp))

    // The list order, not the click order, fixes the order in chosenText: ticking Purchases then
    // Sales gives "Sales, Purchases".
    val labels = listOf(
        "sales" to tr("Sales", "المبيعات", "বিক্রি"),
        "customers" to tr("Customers", "العملاء", "গ্রাহক"),
        "purchases" to tr("Purchases", "المشتريات", "ক্রয়"),
    )
    labels.forEach { (kind, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = kind in chosen, onCheckedChange = { if (it) chosen.add(kind) else chosen.remove(kind) })
            Text("$label (${counts.value?.get(kind)?.toString() ?: "?"})")
        }
    }
    Spacer(Modifier.height(8.dp))

    val chosenText = labels.filter { it.first in chosen }.joinToString(", ") { it.second }
    // Either flow being busy blocks the tab. The restart notice takes priority over delDone, and a
    // blank format error falls back to delKeyMsg. With nothing ticked, pendingDelete is null, and
    // the same joined labels fill both fields of PendingDelete.
    DeleteDataTab(
        deleteBusy = fmtBusyState.value || delBusy.value,
        deleteMessage = if (fmtClosingState.value) tr(
            "The shop's data will be erased when the program starts again.",
            "ستُمسح بيانات المتجر عند تشغيل البرنامج مرة أخرى.",
            "প্রোগ্রাম আবার চালু হলে দোকানের ডাটা মুছে যাবে।",
        ) else delDone.value,
        deleteError = fmtMsgState.value.ifBlank { null } ?: delKeyMsg.value,
        pendingDelete = if (chosen.isEmpty()) null else PendingDelete(chosenText, chosenText),
        pendingDeleteKeyError = delKeyMsg.value.orEmpty(),
        onResetDeleteState = { fmtMsgState.value = ""; delKeyMsg.value = null; delDone.value = null },
        onConfirmDelete = { key ->
            delKey.value = key
            delBusy.value = true
            scope.launch {
                // delBusy is set before the launch so the tab blocks at once, and the lambda binds
                // viewModel to clearShopData for the helper.
                deleteDataTabClearAction(delKey, delKeyMsg, delBusy, { clearShopData(it, viewModel) }, chosen, askKey, doneTemplate, delDone, reload)
            }
        },
        onClearPendingDelete = { chosen.clear() },
        gposMasterKey = AuthManager.MASTER_KEY_HASH,
        onRequestMasterKeyFormat = { key ->
            fmtKeyState.value = key
            fmtBusyState.value = true
            scope.launch {
                // The server call is passed as a lambda, so formatDeleteData decides when or
                // whether it runs; fmtBusyState is set before the launch so the tab blocks at
                // once.
                formatDeleteData(fmtFailTemplate, fmtKeyState, fmtMsgState, fmtBusyState, { formatShopOnServer(viewModel) }, fmtClosingState)
            }
        },
    )
}
