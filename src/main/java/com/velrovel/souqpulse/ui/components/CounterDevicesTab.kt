/*
 * The settings' CUSTOMER_SCREEN tab: the devices at the counter. The customer screen window, the
 * customer pole display on a serial port (port, speed, command set, welcome text and a test), and
 * the weighing scale (barcode prefixes, PLU code digits, what the barcode carries, decimals and
 * the PLU list export for the scale's own program).
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.CustomerPoleDisplay
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun CounterDevicesTab(viewModel: PosViewModel, settings: PosSettings, onSettingsChange: (PosSettings) -> Unit) {
    val scope = rememberCoroutineScope()
    val ports = remember { mutableStateOf(CustomerPoleDisplay.availablePorts()) }
    val poleNote = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val exportMsg = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val savedText = tr("PLU list saved", "تم حفظ قائمة PLU", "PLU তালিকা সংরক্ষিত হয়েছে")
    val failText = tr("The PLU list could not be saved", "تعذر حفظ قائمة PLU", "PLU তালিকা সংরক্ষণ করা যায়নি")
    val okText = tr("Sent to the display", "أُرسل إلى الشاشة", "ডিসপ্লেতে পাঠানো হয়েছে")

    SettingsHeading(tr("Customer screen", "شاشة العميل", "কাস্টমার স্ক্রিন"))
    SettingSwitch(
        tr("Show the cart to the customer in a second window", "عرض السلة للعميل في نافذة ثانية", "দ্বিতীয় উইন্ডোতে কাস্টমারকে কার্ট দেখান"),
        settings.featureCustomerScreen,
    ) { onSettingsChange(settings.copy(featureCustomerScreen = it)) }

    SettingsHeading(tr("Customer pole display", "شاشة عرض العميل (العمود)", "কাস্টমার পোল ডিসপ্লে"))
    SettingSwitch(tr("Use a pole display", "استخدام شاشة العمود", "পোল ডিসপ্লে ব্যবহার করুন"), settings.poleDisplayEnabled) {
        onSettingsChange(settings.copy(poleDisplayEnabled = it))
    }
    if (settings.poleDisplayEnabled) {
        SettingChoice(tr("Port", "المنفذ", "পোর্ট"), ports.value, settings.poleDisplayPort) {
            onSettingsChange(settings.copy(poleDisplayPort = it)); poleNote.value = null
        }
        SettingField(tr("Port name", "اسم المنفذ", "পোর্টের নাম"), settings.poleDisplayPort) {
            onSettingsChange(settings.copy(poleDisplayPort = it.trim())); poleNote.value = null
        }
        SettingChoice(tr("Speed (baud)", "السرعة (باود)", "গতি (বড)"), CustomerPoleDisplay.BAUDS.map { it.toString() to it.toString() }, settings.poleDisplayBaud.toString()) {
            onSettingsChange(settings.copy(poleDisplayBaud = it.toInt()))
        }
        SettingChoice(tr("Command set", "نوع الأوامر", "কমান্ড সেট"), CustomerPoleDisplay.TYPES.map { it to it }, settings.poleDisplayType) {
            onSettingsChange(settings.copy(poleDisplayType = it))
        }
        SettingField(tr("Welcome text", "نص الترحيب", "স্বাগত বার্তা"), settings.poleDisplayWelcome) {
            onSettingsChange(settings.copy(poleDisplayWelcome = it))
        }
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { ports.value = CustomerPoleDisplay.availablePorts() }, content = DeviceSettingsSlots.searchAgainButtonContent)
            OutlinedButton(onClick = {
                scope.launch {
                    val (ok, msg) = withContext(Dispatchers.IO) { CustomerPoleDisplay.test(settings) }
                    poleNote.value = ok to if (ok) okText else msg
                }
            }) { Text(tr("Test the display", "اختبار الشاشة", "ডিসপ্লে পরীক্ষা করুন")) }
        }
        poleNote.value?.let { (ok, text) -> Text(text, color = if (ok) DueGreen else BadRed, modifier = Modifier.padding(top = 6.dp)) }
    }

    SettingsHeading(tr("Weighing scale", "الميزان", "ওজন মাপার যন্ত্র"))
    SettingSwitch(tr("Sell by weight with scale barcodes", "البيع بالوزن بباركود الميزان", "স্কেল বারকোডে ওজনে বিক্রি"), settings.featureScale) {
        onSettingsChange(settings.copy(featureScale = it))
    }
    if (settings.featureScale) {
        SettingField(tr("Barcode prefixes (e.g. 20,21,22)", "بادئات الباركود (مثل 20,21,22)", "বারকোড প্রিফিক্স (যেমন 20,21,22)"), settings.scalePrefixes) {
            onSettingsChange(settings.copy(scalePrefixes = it))
        }
        SettingChoice(tr("Digits of the item code", "عدد أرقام رمز الصنف", "আইটেম কোডের অঙ্ক"), (4..6).map { it.toString() to it.toString() }, settings.scaleCodeDigits.toString()) {
            onSettingsChange(settings.copy(scaleCodeDigits = it.toInt()))
        }
        Text(tr("The barcode carries", "الباركود يحمل", "বারকোডে থাকে"), color = DesignTokens.TextSecondary, modifier = Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("WEIGHT" to DeviceSettingsSlots.weightKgLabel, "PRICE" to DeviceSettingsSlots.priceTotalLabel).forEach { (kind, label) ->
                androidx.compose.material3.FilterChip(
                    selected = settings.scaleValueKind.ifBlank { "WEIGHT" } == kind,
                    onClick = { onSettingsChange(settings.copy(scaleValueKind = kind)) },
                    label = label,
                )
            }
        }
        SettingChoice(tr("Decimals in the value", "الخانات العشرية في القيمة", "মানের দশমিক ঘর"), (0..3).map { it.toString() to it.toString() }, settings.scaleDecimals.toString()) {
            onSettingsChange(settings.copy(scaleDecimals = it.toInt()))
        }
        OutlinedButton(
            onClick = {
                scope.launch {
                    val products = withContext(Dispatchers.IO) { viewModel.repository.getAllProductsList() }
                    exportScale(savedText, failText, products, settings, exportMsg)
                }
            },
            modifier = Modifier.padding(top = 8.dp),
            content = DeviceSettingsSlots.savePluListButtonContent,
        )
        exportMsg.value?.let { (ok, text) -> Text(text, color = if (ok) DueGreen else BadRed, modifier = Modifier.padding(top = 6.dp)) }
    }
}
