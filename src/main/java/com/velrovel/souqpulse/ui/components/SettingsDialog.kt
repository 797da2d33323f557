/*
 * The settings dialog: the tabs of SettingsTabs listed at the left in their display order (the
 * More group folds away), the chosen tab at the right. The tabs edit a copy of the settings and of
 * the company profile; Save hands the copy to the view model and the profile to AuthManager.
 * Closing without saving keeps the unsaved edits as drafts (persistSettingsAndProfile), and the
 * next opening starts from them.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.printReceiptCopy
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.CompanyProfile
import com.velrovel.souqpulse.utils.Drafts
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

/** Keeps the unsaved edits as drafts, then closes the dialog. */
internal fun closeSettingsDialog(
    shown: PosSettings,
    onDismiss: () -> Unit,
    currentSettingsState: MutableState<PosSettings>,
    profileState: MutableState<CompanyProfile>,
    savedProfileState: MutableState<CompanyProfile>
) {
    persistSettingsAndProfile(shown, currentSettingsState, profileState, savedProfileState)
    onDismiss()
}

/**
 * Saves the edited settings through [onSave] and a changed company profile through AuthManager;
 * the saved copies become the shown ones, so no draft is left behind. False when the profile
 * could not be written.
 */
internal fun saveSettingsDialog(
    onSave: (PosSettings) -> Unit,
    shownState: MutableState<PosSettings>,
    currentSettingsState: MutableState<PosSettings>,
    profileState: MutableState<CompanyProfile>,
    savedProfileState: MutableState<CompanyProfile>
): Boolean {
    val chosen = currentSettingsState.value
    onSave(chosen)
    shownState.value = chosen
    val profile = profileState.value
    val profileSaved = profile == savedProfileState.value || AuthManager.updateProfileInfo(profile)
    if (profileSaved) savedProfileState.value = profile
    persistSettingsAndProfile(chosen, currentSettingsState, profileState, savedProfileState)
    return profileSaved
}

/** Icon, title, hint and group of each settings tab. */
@Composable
private fun settingsSection(tab: Int): SettingsSection {
    val shop = tr("Shop", "المتجر", "দোকান")
    val work = tr("Stock and sales", "المخزون والمبيعات", "স্টক ও বিক্রি")
    val devices = tr("Printing and devices", "الطباعة والأجهزة", "প্রিন্ট ও ডিভাইস")
    val more = tr("More", "المزيد", "আরও")
    return when (tab) {
        SettingsTabs.STORE_PROFILE -> SettingsSection(Icons.Default.Store, tr("Store profile", "ملف المتجر", "দোকানের প্রোফাইল"), tr("Name, phone, VAT and CR, logo", "الاسم والهاتف والضريبة والسجل والشعار", "নাম, ফোন, ভ্যাট ও সিআর, লোগো"), shop)
        SettingsTabs.TAX_CURRENCY -> SettingsSection(Icons.Default.Percent, tr("Tax and currency", "الضريبة والعملة", "ট্যাক্স ও মুদ্রা"), tr("VAT rate and currency symbol", "نسبة الضريبة ورمز العملة", "ভ্যাটের হার ও মুদ্রার চিহ্ন"), shop)
        SettingsTabs.FEATURES -> SettingsSection(Icons.Default.Widgets, tr("Features", "الميزات", "ফিচার"), tr("Switch parts of the shop on or off", "تشغيل أو إيقاف أجزاء المتجر", "দোকানের অংশ চালু বা বন্ধ"), shop)
        SettingsTabs.BRANCHES -> SettingsSection(Icons.Default.Storefront, tr("Branches", "الفروع", "শাখা"), tr("Branch accounts", "حسابات الفروع", "শাখার অ্যাকাউন্ট"), shop)
        SettingsTabs.USERS -> SettingsSection(Icons.Default.People, tr("Users", "المستخدمون", "ব্যবহারকারী"), tr("Staff, roles and PINs", "الموظفون والأدوار والرموز", "স্টাফ, ভূমিকা ও পিন"), shop)
        SettingsTabs.SECURITY -> SettingsSection(Icons.Default.Lock, tr("Security", "الأمان", "নিরাপত্তা"), tr("Password and PIN", "كلمة المرور والرمز", "পাসওয়ার্ড ও পিন"), shop)
        SettingsTabs.INVENTORY -> SettingsSection(Icons.Default.Inventory2, tr("Inventory", "المخزون", "স্টক"), tr("Products and categories", "الأصناف والفئات", "পণ্য ও ক্যাটাগরি"), work)
        SettingsTabs.WANTED -> SettingsSection(Icons.Default.PlaylistAdd, tr("Wanted", "النواقص", "দরকারি"), tr("Items to reorder", "أصناف لإعادة الطلب", "আবার অর্ডারের পণ্য"), work)
        SettingsTabs.PURCHASES -> SettingsSection(Icons.Default.ShoppingCart, tr("Purchases", "المشتريات", "কেনাকাটা"), tr("Supplier bills", "فواتير الموردين", "সরবরাহকারীর বিল"), work)
        SettingsTabs.QUOTATIONS -> SettingsSection(Icons.Default.Description, tr("Quotations", "عروض الأسعار", "কোটেশন"), tr("Price quotations", "عروض الأسعار", "দামের কোটেশন"), work)
        SettingsTabs.LABELS -> SettingsSection(Icons.Default.Label, tr("Labels", "الملصقات", "লেবেল"), tr("Barcode labels", "ملصقات الباركود", "বারকোড লেবেল"), work)
        SettingsTabs.SALES_REPORTS -> SettingsSection(Icons.Default.QueryStats, tr("Sales reports", "تقارير المبيعات", "বিক্রির রিপোর্ট"), tr("Sales by period", "المبيعات حسب الفترة", "সময় অনুযায়ী বিক্রি"), work)
        SettingsTabs.EXPENSES -> SettingsSection(Icons.Default.AccountBalanceWallet, tr("Expenses", "المصروفات", "খরচ"), tr("Shop expenses", "مصروفات المتجر", "দোকানের খরচ"), work)
        SettingsTabs.CUSTOMERS -> SettingsSection(Icons.Default.Badge, tr("Customers", "العملاء", "কাস্টমার"), tr("Customers, bills and dues", "العملاء والفواتير والديون", "কাস্টমার, বিল ও বাকি"), work)
        SettingsTabs.RECEIPT -> SettingsSection(Icons.Default.Receipt, tr("Receipt and invoice", "الإيصال والفاتورة", "রসিদ ও ইনভয়েস"), tr("Receipt and invoice design", "تصميم الإيصال والفاتورة", "রসিদ ও ইনভয়েসের ডিজাইন"), devices)
        SettingsTabs.PRINTER -> SettingsSection(Icons.Default.Print, tr("Printer", "الطابعة", "প্রিন্টার"), tr("Printer choice and test", "اختيار الطابعة والتجربة", "প্রিন্টার বাছাই ও টেস্ট"), devices)
        SettingsTabs.CUSTOMER_SCREEN -> SettingsSection(Icons.Default.Tv, tr("Customer screen", "شاشة العميل", "কাস্টমার স্ক্রিন"), tr("Display for the customer", "شاشة عرض للعميل", "কাস্টমারের জন্য ডিসপ্লে"), devices)
        SettingsTabs.TERMINAL -> SettingsSection(Icons.Default.Router, tr("Terminal", "الجهاز الطرفي", "টার্মিনাল"), tr("Computers on the shop network", "أجهزة شبكة المتجر", "দোকানের নেটওয়ার্কের কম্পিউটার"), more)
        SettingsTabs.IP_CAMERAS -> SettingsSection(Icons.Default.Videocam, tr("IP cameras", "كاميرات IP", "আইপি ক্যামেরা"), tr("Order photos", "صور الطلبات", "অর্ডারের ছবি"), more)
        SettingsTabs.ATTENDANCE -> SettingsSection(Icons.Default.Fingerprint, tr("Attendance", "الحضور", "হাজিরা"), tr("Attendance devices", "أجهزة الحضور", "হাজিরার ডিভাইস"), more)
        else -> SettingsSection(Icons.Default.DeleteForever, tr("Delete data", "حذف البيانات", "ডাটা মুছুন"), tr("Test records, format", "السجلات التجريبية والتهيئة", "টেস্ট রেকর্ড, ফরম্যাট"), more)
    }
}

/**
 * The settings dialog, opened at [initialTab]; a new [nonce] moves an open dialog to
 * [initialTab] again.
 */
@Composable
fun SettingsDialog(
    viewModel: PosViewModel,
    initialTab: Int,
    nonce: Int,
    onDismiss: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val onSave = UpdateSettingsFromDashboard(viewModel)
    val shownState = remember { mutableStateOf(uiState.settings) }
    val currentSettingsState = remember { mutableStateOf(Drafts.loadSettings(shownState.value) ?: shownState.value) }
    val savedProfileState = remember { mutableStateOf(AuthManager.getProfile() ?: CompanyProfile()) }
    val profileState = remember { mutableStateOf(Drafts.profile ?: savedProfileState.value) }
    val selectedTabIndexState = remember { mutableStateOf(initialTab) }
    val moreOpenState = remember { mutableStateOf(false) }
    val fullScreen = remember { mutableStateOf(SettingsWindowPrefs.fullScreen) }
    val saveMessage = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val lang = currentSettingsState.value.language

    LaunchedEffect(nonce) {
        selectedTabIndexState.value = initialTab
        expandMoreIfNeeded(selectedTabIndexState, moreOpenState)
    }

    val settings = currentSettingsState.value
    val onSettingsChange: (PosSettings) -> Unit = { currentSettingsState.value = it; saveMessage.value = null }
    val close = {
        closeSettingsDialog(shownState.value, onDismiss, currentSettingsState, profileState, savedProfileState)
    }
    val unsaved = settings != shownState.value || profileState.value != savedProfileState.value

    CrossPlatformDialog(
        onDismissRequest = close,
        wide = true,
        modifier = if (fullScreen.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.9f),
        content = {
            Column(
                Modifier.fillMaxSize().onPreviewKeyEvent(
                    EscapeKeyHandler(shownState.value, onDismiss, currentSettingsState, profileState, savedProfileState)
                )
            ) {
                // ── Header: title, save state, window size, save and close ──
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(tr("Settings", "الإعدادات", "সেটিংস"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(16.dp))
                    val saved = saveMessage.value
                    if (saved != null) Text(saved.second, color = if (saved.first) DueGreen else BadRed, fontSize = 13.sp)
                    else if (unsaved) Text(tr("Unsaved changes", "تغييرات غير محفوظة", "সংরক্ষণ হয়নি এমন পরিবর্তন"), color = DueAmber, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = {
                        fullScreen.value = !fullScreen.value
                        SettingsWindowPrefs.fullScreen = fullScreen.value
                    }) {
                        Icon(
                            if (fullScreen.value) Icons.Default.CloseFullscreen else Icons.Default.OpenInFull,
                            tr("Full screen", "ملء الشاشة", "পূর্ণ পর্দা"),
                        )
                    }
                    Button(onClick = {
                        val ok = saveSettingsDialog(onSave, shownState, currentSettingsState, profileState, savedProfileState)
                        saveMessage.value = ok to if (ok) tr(lang, "Settings saved", "تم حفظ الإعدادات", "সেটিংস সংরক্ষিত হয়েছে")
                        else tr(lang, "Settings saved, but the shop profile could not be saved", "تم حفظ الإعدادات لكن تعذّر حفظ ملف المتجر", "সেটিংস সংরক্ষিত, কিন্তু দোকানের প্রোফাইল সংরক্ষণ করা যায়নি")
                    }) {
                        Icon(Icons.Default.Save, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(tr("Save", "حفظ", "সংরক্ষণ"))
                    }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = close) {
                        Icon(Icons.Default.Close, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(tr("Close", "إغلاق", "বন্ধ"))
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                Row(Modifier.fillMaxSize()) {
                    // ── Tab list ──
                    Column(Modifier.width(250.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                        var group = ""
                        SettingsTabs.DISPLAY_ORDER.filterNot { it in SettingsTabs.MORE_GROUP }.forEach { tab ->
                            val section = settingsSection(tab)
                            if (section.group != group) {
                                group = section.group
                                Text(group, fontSize = 12.sp, color = DesignTokens.TextSecondary, modifier = Modifier.padding(start = 8.dp, top = 10.dp, bottom = 4.dp))
                            }
                            SettingsTabRow(section, tab == selectedTabIndexState.value) { selectedTabIndexState.value = tab; saveMessage.value = null }
                        }
                        Row(
                            Modifier.fillMaxWidth().clickable { moreOpenState.value = !moreOpenState.value }.padding(start = 8.dp, top = 10.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(tr("More", "المزيد", "আরও"), fontSize = 12.sp, color = DesignTokens.TextSecondary, modifier = Modifier.weight(1f))
                            Icon(if (moreOpenState.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, Modifier.size(18.dp), tint = DesignTokens.TextSecondary)
                        }
                        if (moreOpenState.value) {
                            SettingsTabs.DISPLAY_ORDER.filter { it in SettingsTabs.MORE_GROUP }.forEach { tab ->
                                SettingsTabRow(settingsSection(tab), tab == selectedTabIndexState.value) { selectedTabIndexState.value = tab; saveMessage.value = null }
                            }
                        }
                    }
                    Spacer(Modifier.width(16.dp))
                    // ── Chosen tab ──
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        val scrolling = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        when (selectedTabIndexState.value) {
                            SettingsTabs.STORE_PROFILE -> Column(scrolling) {
                                StoreProfileTab(settings, onSettingsChange, profileState.value) { profileState.value = it; saveMessage.value = null }
                            }
                            SettingsTabs.TAX_CURRENCY -> Column(scrolling) { TaxCurrencyTab(settings, onSettingsChange) }
                            SettingsTabs.FEATURES -> Column(scrolling) { FeaturesTab(settings, onSettingsChange) }
                            SettingsTabs.USERS -> Column(scrolling) { UsersTab(lang, uiState.branches) }
                            SettingsTabs.SECURITY -> Column(scrolling) { SecurityTab(lang, settings, onSettingsChange) }
                            SettingsTabs.RECEIPT -> Column(scrolling) { ReceiptTab(settings, onSettingsChange) }
                            SettingsTabs.PRINTER -> Column(scrolling) { PrinterTab(lang, settings, onSettingsChange) }
                            SettingsTabs.CUSTOMERS -> ShopCustomersTab(viewModel) { tx ->
                                viewModel.viewModelScope.launch {
                                    viewModel.printReceiptCopy(viewModel.reprintTransactionReceipt(tx), viewModel.settings.value)
                                }
                            }
                            SettingsTabs.EXPENSES -> ExpensesTab(viewModel, uiState, Modifier.fillMaxSize())
                            SettingsTabs.SALES_REPORTS -> SalesReportsTab(viewModel, uiState, Modifier.fillMaxSize())
                            SettingsTabs.INVENTORY -> InventoryTab(viewModel, uiState, Modifier.fillMaxSize())
                            SettingsTabs.DELETE_DATA -> Column(scrolling) { SettingsDeleteDataTab(viewModel) }
                            SettingsTabs.ATTENDANCE -> Column(scrolling) { AttendanceTab(viewModel, settings, onSettingsChange) }
                            SettingsTabs.IP_CAMERAS -> Column(scrolling) { IpCamerasTab(viewModel, settings, onSettingsChange) }
                            SettingsTabs.TERMINAL -> Column(scrolling) {
                                TerminalTab(viewModel, settings, onSettingsChange)
                                WebPanelSettingsSection(viewModel, settings, onSettingsChange)
                            }
                            SettingsTabs.CUSTOMER_SCREEN -> Column(scrolling) { CounterDevicesTab(viewModel, settings, onSettingsChange) }
                            SettingsTabs.BRANCHES -> Column(scrolling) { BranchesTab(viewModel, uiState, settings, onSettingsChange) }
                            SettingsTabs.LABELS -> LabelsTab(viewModel, uiState, Modifier.fillMaxSize())
                            SettingsTabs.PURCHASES -> PurchasesTab(vm = viewModel, onDismiss = close)
                            SettingsTabs.QUOTATIONS -> QuotationTab(vm = viewModel, onDismiss = close)
                            SettingsTabs.WANTED -> WantedItemsTab(vm = viewModel, onDismiss = close)
                            else -> Unit
                        }
                    }
                }
            }
        },
    )
}

/** One entry of the tab list. */
@Composable
private fun SettingsTabRow(section: SettingsSection, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(section.icon, null, Modifier.size(20.dp), tint = if (selected) MaterialTheme.colorScheme.primary else DesignTokens.TextSecondary)
        Column {
            Text(section.title, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, fontSize = 14.sp, maxLines = 1)
            Text(section.subtitle, fontSize = 11.sp, color = DesignTokens.TextSecondary, maxLines = 1)
        }
    }
}
