/*
 * First-run screen. "New shop" registers the shop profile on this computer through AuthManager;
 * "I already have an account" joins an existing shop account through the panel (Quick Join).
 * Labels and icons come from RegistrationSlots.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.AccountApi
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.LanDevice
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A 4-digit PIN, as AuthManager stores and checks it. */
private fun pinOk(pin: String) = pin.length == 4 && pin.all { it.isDigit() }

/**
 * Shown while this computer has no shop profile. [onRegistered] gets true for a new shop and
 * false for one joined from an existing account.
 */
@Composable
fun RegistrationScreen(
    viewModel: PosViewModel,
    onRegistered: (Boolean) -> Unit,
) {
    // lang is read once per composition. register() and join() capture it, so every error they set
    // uses the language shown at that moment.
    val lang = LocalAppLanguage.current
    // register() and join() read uiState.settings inside their coroutines. The value is whatever
    // was last collected when the coroutine runs.
    val uiState by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    // False shows the new-shop form and true shows the join form. Email, password and PIN stay in
    // state shared by both tabs, so switching keeps what was typed.
    var joining by remember { mutableStateOf(false) }
    // Set before a coroutine starts and cleared when it ends. The button is disabled meanwhile, so
    // a second click cannot launch a duplicate registration or join.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    var name by remember { mutableStateOf("") }
    var nameAr by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var cr by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Starts as "admin". The username rule in register() always lets that value through, in any
    // case and with surrounding spaces.
    var adminUsername by remember { mutableStateOf("admin") }
    var password by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than a delegated var, because the holder itself is
    // handed to saveQuickJoin.
    val pinState = remember { mutableStateOf("") }

    // The when stops at the first failing rule. For example, a blank name with a 3-character
    // password reports only the store-name message.
    fun register() {
        error = when {
            name.isBlank() -> tr(lang, "Enter the store name", "أدخل اسم المتجر", "দোকানের নাম দিন")
            password.length < 6 -> tr(lang, "The password needs at least 6 characters", "كلمة المرور 6 أحرف على الأقل", "পাসওয়ার্ড কমপক্ষে ৬ অক্ষর")
            !pinOk(pinState.value) -> tr(lang, "The PIN must be 4 digits", "الرمز 4 أرقام", "পিন ৪ সংখ্যার হতে হবে")
            // A blank name, or "admin" in any case after trimming, passes. Any other name
            // containing '@' fails: " Admin " and "owner" pass, "owner@shop" fails.
            adminUsername.isNotBlank() && !adminUsername.trim().equals("admin", true) && '@' in adminUsername ->
                tr(lang, "The username cannot be an email", "اسم المستخدم لا يكون بريداً", "ইউজারনেম ইমেইল হতে পারে না")
            else -> ""
        }
        // Returns before busy is set, so the button stays enabled and the user can correct the
        // field.
        if (error.isNotEmpty()) return
        busy = true
        // The coroutine belongs to this composition's scope. registerProfile runs on
        // Dispatchers.IO so the UI thread is not blocked while the profile is saved.
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                AuthManager.registerProfile(
                    name.trim(), phone.trim(), email.trim().lowercase(), address.trim(), cr.trim(),
                    password, pinState.value, adminUsername = adminUsername,
                )
            }
            // Cleared before the result is checked, so the button is usable again after a failure
            // as well as after success.
            busy = false
            if (!ok) {
                error = tr(lang, "Could not save the shop profile", "تعذّر حفظ بيانات المتجر", "দোকানের তথ্য সংরক্ষণ করা যায়নি")
                // On failure, settings are left untouched and onRegistered is never called; the
                // user stays on this screen.
                return@launch
            }
            // copy() keeps every other setting and overwrites only the four store fields. nameAr
            // reaches settings here although it is not passed to registerProfile.
            val s = uiState.settings
            viewModel.updateSettings(
                s.copy(
                    storeNameEn = name.trim(), storeNameAr = nameAr.trim(),
                    storePhoneNumber = phone.trim(), storeCrNumber = cr.trim(),
                )
            )
            // Runs after updateSettings has been called. True tells the caller this is a new shop
            // rather than a joined one.
            onRegistered(true)
        }
    }

    // Unlike register(), the password is only checked for being non-empty, with no 6-character
    // minimum, and no store name is needed.
    fun join() {
        error = when {
            email.isBlank() || password.isEmpty() -> tr(lang, "Enter the account email and password", "أدخل بريد الحساب وكلمة المرور", "অ্যাকাউন্টের ইমেইল ও পাসওয়ার্ড দিন")
            !pinOk(pinState.value) -> tr(lang, "The PIN must be 4 digits", "الرمز 4 أرقام", "পিন ৪ সংখ্যার হতে হবে")
            else -> ""
        }
        if (error.isNotEmpty()) return
        busy = true
        scope.launch {
            // Captured before the IO call. It supplies both the panel URL (through
            // viewModel.panelUrl) and cPanelSecretKey for quickJoin.
            val settings = uiState.settings
            val result = withContext(Dispatchers.IO) {
                // The block yields a String that encodes the outcome: "" means success, "-" means
                // failure with no detail, and anything else is a detail to show. A thrown
                // exception becomes its message, or its toString when the message is null.
                runCatching {
                    val r = AccountApi.quickJoin(viewModel.panelUrl(settings), settings.cPanelSecretKey, email.trim().lowercase(), password, LanDevice.id())
                    // A refusal from the panel with a blank message collapses to "-", so only the
                    // base error text is shown.
                    if (!r.ok) r.message.ifBlank { "-" }
                    else {
                        // Uses the nested "shop" object when the response has one, otherwise the
                        // data object itself.
                        val shop = r.data.optJSONObject("shop") ?: r.data
                        val shopName = shop.optString("name").ifBlank { shop.optString("shop_name") }.ifBlank { email.trim() }
                        // saveQuickJoin's Boolean maps onto the same encoding: true gives "" and
                        // false gives "-".
                        if (saveQuickJoin(shopName, shop, email, password, pinState, r)) "" else "-"
                    }
                }.getOrElse { it.message ?: it.toString() }
            }
            busy = false
            // "" reports a joined account with false. "-" gives just "Could not join the account".
            // Any other text is appended, e.g. "timeout" gives "Could not join the account:
            // timeout".
            if (result.isEmpty()) onRegistered(false)
            else error = tr(lang, "Could not join the account", "تعذّر الانضمام إلى الحساب", "অ্যাকাউন্টে যোগ দেওয়া যায়নি") +
                if (result != "-") ": $result" else ""
        }
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        Card(
            Modifier.width(520.dp).padding(vertical = 24.dp),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(6.dp),
        ) {
            // Scrolls vertically so the longer new-shop form fits inside the 520 dp card on short
            // windows.
            Column(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("SouqPulse", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                TabRow(selectedTabIndex = if (joining) 1 else 0) {
                    // Switching tabs clears the error, so a message from one form is not left
                    // showing under the other.
                    Tab(selected = !joining, onClick = { joining = false; error = "" }, text = RegistrationSlots.newShopTitle)
                    Tab(selected = joining, onClick = { joining = true; error = "" }, text = RegistrationSlots.existingAccountTitle)
                }
                Spacer(Modifier.height(4.dp))
                // Store details and the admin username exist only for a new shop. Join sends just
                // email, password and PIN.
                if (!joining) {
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = RegistrationSlots.storeNameLabel, singleLine = true)
                    OutlinedTextField(nameAr, { nameAr = it }, Modifier.fillMaxWidth(), label = RegistrationSlots.arabicShopNameLabel, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(phone, { phone = it }, Modifier.weight(1f), label = RegistrationSlots.phoneNumberLabel, singleLine = true)
                        OutlinedTextField(cr, { cr = it }, Modifier.weight(1f), label = RegistrationSlots.crNumberLabel, singleLine = true)
                    }
                    OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = RegistrationSlots.storeAddressLabel, singleLine = true)
                }
                OutlinedTextField(
                    email, { email = it }, Modifier.fillMaxWidth(),
                    label = RegistrationSlots.emailAddressLabel, leadingIcon = RegistrationSlots.emailIcon, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                if (!joining) {
                    OutlinedTextField(
                        adminUsername, { adminUsername = it }, Modifier.fillMaxWidth(),
                        label = RegistrationSlots.adminUsernameLabel, leadingIcon = RegistrationSlots.personIcon, singleLine = true,
                    )
                }
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(),
                    label = { Text(tr("Password (at least 6 characters)", "كلمة المرور (6 أحرف على الأقل)", "পাসওয়ার্ড (কমপক্ষে ৬ অক্ষর)")) },
                    leadingIcon = RegistrationSlots.lockIcon, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // Any edit that would make the value longer than 4 characters or add a non-digit
                // is dropped whole. Typing a fifth digit or pasting "12a4" leaves the old value.
                // pinOk is still needed because the value can be shorter than 4.
                OutlinedTextField(
                    pinState.value, { v -> if (v.length <= 4 && v.all { it.isDigit() }) pinState.value = v }, Modifier.fillMaxWidth(),
                    label = RegistrationSlots.pinLabel, leadingIcon = RegistrationSlots.keyIcon, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                // Dispatches by the selected tab, so one button serves both flows.
                Button(
                    onClick = { if (joining) join() else register() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    // The spinner replaces the label while busy. Otherwise the button reuses the
                    // selected tab's title as its text.
                    if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else if (joining) RegistrationSlots.existingAccountTitle()
                    else RegistrationSlots.newShopTitle()
                }
            }
        }
    }
}
