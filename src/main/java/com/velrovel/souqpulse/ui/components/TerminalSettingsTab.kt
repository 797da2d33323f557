/*
 * The settings' TERMINAL tab: this computer's role on the shop network (automatic, hub, terminal
 * of a hub or off), the hub address and key, the hub search and connection check, and where
 * receipts print.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.LanAuto
import com.velrovel.souqpulse.utils.LanHub
import com.velrovel.souqpulse.utils.RemotePrint
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

/** The text for a check's result code; a code without one is shown as it came. */
internal fun explain(explainMap: Map<String, String>, code: String): String = explainMap[code] ?: code

/**
 * Draws the TERMINAL tab's controls in order: role choice, live status, then hub fields and checks
 * unless the role is OFF, then printing. Every edit goes out through onSettingsChange with a
 * copied settings value, and this function never changes settings itself.
 */
@Composable
internal fun TerminalTab(viewModel: PosViewModel, settings: PosSettings, onSettingsChange: (PosSettings) -> Unit) {
    val scope = rememberCoroutineScope()
    // The store id is read once and kept for as long as this tab stays composed. Both checks and
    // the default-key fallback use it.
    val uid = remember { viewModel.storeUid() }
    // Both buttons share this flag, so they are disabled together once either check starts. It is
    // set here before launching and is handed to the helper, not cleared in this function.
    val busy = remember { mutableStateOf(false) }
    // Holds the last check result as a success flag and its text. Null shows nothing, and every
    // role, address or key edit resets it to null, so an old result never sits under new settings.
    val note = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val auto by LanAuto.state.collectAsState()
    val hubError by LanHub.error.collectAsState()
    val station by RemotePrint.stationStatus.collectAsState()
    // Maps a check's result code to localized text. It is rebuilt on each recomposition and passed
    // to the connection check.
    val explainMap = mapOf(
        "OK" to tr("Connected to the hub", "متصل بالخادم المحلي", "হাবের সাথে সংযুক্ত"),
        "OK_EMPTY" to tr("Connected; no shop data on the hub yet", "متصل؛ لا توجد بيانات على الخادم بعد", "সংযুক্ত; হাবে এখনো দোকানের ডেটা নেই"),
        "BAD_KEY" to tr("The hub refused the key", "الخادم رفض المفتاح", "হাব কী গ্রহণ করেনি"),
        "WRONG_SHOP" to tr("The hub belongs to another shop", "الخادم تابع لمتجر آخر", "হাবটি অন্য দোকানের"),
        "NO_CONNECTION" to tr("No connection to the hub", "لا يوجد اتصال بالخادم", "হাবের সাথে সংযোগ নেই"),
    )

    val foundText = tr("Hub found: ", "تم العثور على الخادم: ", "হাব পাওয়া গেছে: ")
    val notFoundText = tr("No hub of this shop answered", "لم يستجب أي خادم لهذا المتجر", "এই দোকানের কোনো হাব সাড়া দেয়নি")

    SettingsHeading(tr("This computer on the shop network", "هذا الجهاز في شبكة المتجر", "দোকানের নেটওয়ার্কে এই কম্পিউটার"))
    SettingChoice(
        tr("Role", "الدور", "ভূমিকা"),
        listOf(
            "AUTO" to tr("Automatic", "تلقائي", "স্বয়ংক্রিয়"),
            "HUB" to tr("Hub (main computer)", "خادم (الجهاز الرئيسي)", "হাব (প্রধান কম্পিউটার)"),
            "CLIENT" to tr("Terminal of a hub", "جهاز طرفي", "হাবের টার্মিনাল"),
            "OFF" to tr("Off", "إيقاف", "বন্ধ"),
        ),
        settings.lanMode,
    ) { onSettingsChange(settings.copy(lanMode = it)); note.value = null }
    // The status comes from LanAuto's live role, not from settings.lanMode, so "Automatic" shows
    // what was actually chosen. A CLIENT role with no known hub address shows the arrow followed
    // by nothing.
    val roleText = when (auto.role) {
        "HUB" -> tr("Hub", "خادم", "হাব")
        "CLIENT" -> tr("Terminal", "جهاز طرفي", "টার্মিনাল") + " → " + auto.hubAddress.orEmpty()
        else -> tr("Not connected", "غير متصل", "সংযুক্ত নয়")
    }
    Text(tr("Now: ", "الآن: ", "এখন: ") + roleText + "   " + tr("Computers seen: ", "الأجهزة المرئية: ", "দেখা কম্পিউটার: ") + auto.peers.size,
        fontSize = 13.sp, color = DesignTokens.TextSecondary, modifier = Modifier.padding(top = 6.dp))
    // A red line appears only while LanHub reports a start error.
    hubError?.let { Text(tr("The hub could not start: ", "تعذر تشغيل الخادم: ", "হাব চালু হয়নি: ") + it, color = BadRed, fontSize = 13.sp) }

    // The hub address is editable only in CLIENT mode. Input is trimmed before it is stored.
    if (settings.lanMode == "CLIENT") {
        SettingField(tr("Hub address (IP or IP:port)", "عنوان الخادم (IP أو IP:منفذ)", "হাবের ঠিকানা (IP বা IP:পোর্ট)"), settings.lanHubAddress) {
            onSettingsChange(settings.copy(lanHubAddress = it.trim())); note.value = null
        }
    }
    // In OFF mode the key field, both buttons and the result note are all hidden.
    if (settings.lanMode != "OFF") {
        SettingField(tr("Shop network key (blank = the shop's own key)", "مفتاح شبكة المتجر (فارغ = مفتاح المتجر)", "দোকানের নেটওয়ার্ক কী (ফাঁকা = দোকানের নিজস্ব কী)"), settings.lanKey) {
            onSettingsChange(settings.copy(lanKey = it.trim())); note.value = null
        }
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (settings.lanMode == "CLIENT") {
                // Only CLIENT mode can search for a hub. The search receives onSettingsChange and
                // the current settings along with the found and not-found texts.
                OutlinedButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch {
                        checkShopNetwork(onSettingsChange, settings, foundText, notFoundText, uid, busy, note)
                    }
                }) { Text(tr("Find the hub", "ابحث عن الخادم", "হাব খুঁজুন")) }
            }
            OutlinedButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch {
                    val s = if (settings.lanMode == "CLIENT") settings
                        else settings.copy(lanHubAddress = auto.hubAddress ?: "127.0.0.1:${LanHub.PORT}")
                    // A blank key is replaced by LanHub.defaultKey for this store id, matching the
                    // field's "blank = the shop's own key" hint.
                    runShopNetworkCheck(s, settings.lanKey.ifBlank { LanHub.defaultKey(uid) }, uid, busy, explainMap, note)
                }
            }) { Text(tr("Check the connection", "افحص الاتصال", "সংযোগ পরীক্ষা করুন")) }
        }
        // The note is drawn green when ok is true and red otherwise.
        note.value?.let { (ok, text) ->
            Text(text, color = if (ok) DueGreen else BadRed, modifier = Modifier.padding(top = 6.dp))
        }
    }

    SettingsHeading(tr("Printing", "الطباعة", "প্রিন্টিং"))
    // Changing where receipts print does not reset the hub check note.
    SettingChoice(
        tr("Print receipts and labels", "طباعة الإيصالات والملصقات", "রসিদ ও লেবেল প্রিন্ট"),
        listOf(
            "AUTO" to tr("Here, or on the computer that has the printer", "هنا أو على الجهاز المتصل بالطابعة", "এখানে, বা যে কম্পিউটারে প্রিন্টার আছে"),
            "HERE" to tr("Only on this computer", "على هذا الجهاز فقط", "শুধু এই কম্পিউটারে"),
        ),
        settings.printVia,
    ) { onSettingsChange(settings.copy(printVia = it)) }
    // The station line shows only while RemotePrint reports a status for this computer. Its last
    // error is appended only when one exists.
    station?.let { st ->
        Text(
            tr("Print station on this computer — waiting: ", "محطة الطباعة على هذا الجهاز — بالانتظار: ", "এই কম্পিউটারে প্রিন্ট স্টেশন — অপেক্ষমাণ: ") + st.waiting +
                "   " + tr("printed: ", "طُبع: ", "প্রিন্ট হয়েছে: ") + st.printed +
                (st.lastError?.let { "   " + tr("last error: ", "آخر خطأ: ", "শেষ ত্রুটি: ") + it } ?: ""),
            fontSize = 13.sp, color = DesignTokens.TextSecondary, modifier = Modifier.padding(top = 6.dp),
        )
    }
}
