/*
 * The delete-data settings tab: DeleteDataTab with its format request wired to the master-key
 * check, the server format and the scheduled local format (formatDeleteData). No selection of
 * records is made here, so its delete button stays off.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

@Composable
internal fun SettingsDeleteDataTab(viewModel: PosViewModel) {
    val scope = rememberCoroutineScope()
    val fmtKeyState = remember { mutableStateOf("") }
    val fmtMsgState = remember { mutableStateOf("") }
    val fmtBusyState = remember { mutableStateOf(false) }
    val fmtClosingState = remember { mutableStateOf(false) }
    val fmtFailTemplate = tr("The server could not format the shop: %s", "تعذّر على الخادم تهيئة المتجر: %s", "সার্ভার দোকান ফরম্যাট করতে পারেনি: %s")
    DeleteDataTab(
        deleteBusy = fmtBusyState.value,
        deleteMessage = if (fmtClosingState.value) tr(
            "The shop's data will be erased when the program starts again.",
            "ستُمسح بيانات المتجر عند تشغيل البرنامج مرة أخرى.",
            "প্রোগ্রাম আবার চালু হলে দোকানের ডাটা মুছে যাবে।",
        ) else null,
        deleteError = fmtMsgState.value.ifBlank { null },
        pendingDelete = null,
        pendingDeleteKeyError = "",
        onResetDeleteState = { fmtMsgState.value = "" },
        onConfirmDelete = {},
        onClearPendingDelete = {},
        gposMasterKey = null,
        onRequestMasterKeyFormat = { key ->
            fmtKeyState.value = key
            fmtBusyState.value = true
            scope.launch {
                formatDeleteData(fmtFailTemplate, fmtKeyState, fmtMsgState, fmtBusyState, { formatShopOnServer(viewModel) }, fmtClosingState)
            }
        },
    )
}
