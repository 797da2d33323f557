/*
 * The Fawtara e-invoicing part of the tax settings: the switch, the endpoint address and token,
 * the ids written into each document, the number of documents waiting and a "send now" button.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.Fawtara
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun FawtaraSettingsSection(settings: PosSettings, onSettingsChange: (PosSettings) -> Unit) {
    val scope = rememberCoroutineScope()
    val pending = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    val reportTemplate = tr("Sent %1, rejected %2, waiting %3", "أُرسل %1، رُفض %2، بانتظار %3", "পাঠানো %1, বাতিল %2, অপেক্ষায় %3")
    LaunchedEffect(Unit) { pending.value = withContext(Dispatchers.IO) { Fawtara.pendingCount() } }

    SettingsHeading(tr("E-invoices (Fawtara)", "الفوترة الإلكترونية (فوترة)", "ই-ইনভয়েস (ফাওতারা)"))
    SettingSwitch(tr("Queue each sale and refund", "إضافة كل بيع ومرتجع إلى الطابور", "প্রতিটি বিক্রি ও ফেরত সারিতে রাখুন"), settings.fawtaraOn) {
        onSettingsChange(settings.copy(fawtaraOn = it))
    }
    SettingField(tr("Server address", "عنوان الخادم", "সার্ভারের ঠিকানা"), settings.fawtaraApiUrl) { onSettingsChange(settings.copy(fawtaraApiUrl = it.trim())) }
    SettingField(tr("Token", "الرمز", "টোকেন"), settings.fawtaraToken) { onSettingsChange(settings.copy(fawtaraToken = it.trim())) }
    SettingField(tr("Customization ID", "معرّف التخصيص", "কাস্টমাইজেশন আইডি"), settings.fawtaraCustomizationId) { onSettingsChange(settings.copy(fawtaraCustomizationId = it)) }
    SettingField(tr("Profile ID", "معرّف الملف", "প্রোফাইল আইডি"), settings.fawtaraProfileId) { onSettingsChange(settings.copy(fawtaraProfileId = it)) }
    Text(tr("Waiting to be sent: %s", "بانتظار الإرسال: %s", "পাঠানোর অপেক্ষায়: %s").replace("%s", pending.value.toString()))
    OutlinedButton(
        enabled = !busy.value && settings.fawtaraOn && settings.fawtaraApiUrl.isNotBlank(),
        onClick = {
            busy.value = true
            scope.launch {
                val r = withContext(Dispatchers.IO) { runCatching { Fawtara.sendPending(settings) } }
                r.onSuccess { rep ->
                    pending.value = rep.waiting
                    result.value = reportTemplate.replace("%1", rep.sent.toString()).replace("%2", rep.rejected.toString())
                        .replace("%3", rep.waiting.toString()) + if (rep.lastError.isNotBlank()) " — ${rep.lastError}" else ""
                }
                r.onFailure { result.value = it.message ?: it.javaClass.simpleName }
                busy.value = false
            }
        },
    ) { Text(tr("Send now", "أرسل الآن", "এখনই পাঠান")) }
    result.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
}
