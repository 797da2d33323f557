/*
 * The web panel part of the shop network settings: the cloud sync switch, the panel's address and
 * key, "sync now", and sending or bringing again all of the shop's data through the panel.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.syncWithCloudNow
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The three action buttons share one busy flag through run, so only one panel job runs at a time
 * from here, and the last job's outcome is shown under them.
 */
@Composable
internal fun WebPanelSettingsSection(viewModel: PosViewModel, settings: PosSettings, onSettingsChange: (PosSettings) -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // run clears the old message, disables the buttons and launches the job; the pair the job
    // returns becomes the message and the buttons come back.
    val run = { block: suspend () -> Pair<Boolean, String> ->
        busy.value = true
        result.value = null
        scope.launch { result.value = block(); busy.value = false }
    }

    SettingsHeading(tr("Web panel", "لوحة الويب", "ওয়েব প্যানেল"))
    // Changes go out through onSettingsChange as a copied settings object; this section stores
    // nothing itself.
    SettingSwitch(tr("Sync with the web panel", "المزامنة مع لوحة الويب", "ওয়েব প্যানেলের সাথে সিঙ্ক"), settings.enableWebSync) {
        onSettingsChange(settings.copy(enableWebSync = it))
    }
    // Trimmed so stray spaces around a pasted address or key are not kept.
    SettingField(tr("Panel address", "عنوان اللوحة", "প্যানেলের ঠিকানা"), settings.cPanelServerUrl) { onSettingsChange(settings.copy(cPanelServerUrl = it.trim())) }
    SettingField(tr("Panel key", "مفتاح اللوحة", "প্যানেলের কী"), settings.cPanelSecretKey) { onSettingsChange(settings.copy(cPanelSecretKey = it.trim())) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // If the callback has not run by the time syncWithCloudNow returns, the job reports false
        // with an empty message.
        OutlinedButton(enabled = !busy.value, onClick = {
            run { var done = false to ""; viewModel.syncWithCloudNow { ok, msg -> done = ok to msg }; done }
        }) { Text(tr("Sync now", "مزامنة الآن", "এখনই সিঙ্ক")) }
        OutlinedButton(enabled = !busy.value, onClick = {
            run { withContext(Dispatchers.IO) { viewModel.shopFullBackup() } }
        }) { Text(tr("Send all data to the panel", "إرسال كل البيانات إلى اللوحة", "সব ডেটা প্যানেলে পাঠান")) }
        OutlinedButton(enabled = !busy.value, onClick = {
            run { withContext(Dispatchers.IO) { viewModel.shopFullRestore() } }
        }) { Text(tr("Bring all data from the panel", "جلب كل البيانات من اللوحة", "প্যানেল থেকে সব ডেটা আনুন")) }
    }
    // Nothing shows while a job runs, because run clears the result; success is drawn in the
    // primary color, failure in BadRed.
    result.value?.let { (ok, msg) -> Text(msg, color = if (ok) MaterialTheme.colorScheme.primary else BadRed) }
}
