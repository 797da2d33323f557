/*
 * Sign-in screen and the manager authorisation prompt. A login tries the typed secret through
 * verifyLogin (admin password or PIN, staff PIN, branch password or PIN, or a username with its
 * secret); an email that is not known here can be checked with the panel. Every wrong try counts,
 * and LOGIN_TRIES wrong tries in a row lock the form for LOGIN_LOCK_MS. The manager prompt takes
 * the admin password or PIN and stops answering after MANAGER_TRIES wrong tries.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.AccountApi
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Wrong sign-in tries in a row before the form locks. */
internal const val LOGIN_TRIES = 5

/** How long the sign-in form stays locked after [LOGIN_TRIES] wrong tries. */
internal const val LOGIN_LOCK_MS = 60_000L

/** Wrong tries after which the manager prompt stops checking. */
internal const val MANAGER_TRIES = 3

/** Wrong manager tries, kept across openings of the prompt. */
private val managerFailedAttempts = mutableStateOf(0)

/**
 * Checks the typed secret (and the username in username mode) on a background thread. Success
 * clears the counters and hands the user to [onLoginSuccess]; an unknown email with [onlineCheck]
 * on goes to [onSignInOnline]; anything else counts as a wrong try.
 */
fun attemptLogin(
    lang: AppLanguage,
    onSignInOnline: (String, String) -> Unit,
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    lockedUntil: MutableState<Long>,
    errorMessage: MutableState<String>,
    passwordOrPin: MutableState<String>,
    useUsernameLogin: MutableState<Boolean>,
    username: MutableState<String>,
    onlineCheck: MutableState<Boolean>,
    onLoginSuccess: (StaffUser) -> Unit,
    failedAttempts: MutableState<Int>,
    otherShop: MutableState<Triple<String, String, String>?>
) {
    // Drops a second submit while a check is still running, for example Enter pressed again before
    // the background check returns; checking is set at 120 and cleared at 125.
    if (checking.value) return
    // A lockedUntil of 0 gives a large negative wait, so an unlocked form passes straight on.
    // While locked, the remaining time is shown and nothing is checked or counted.
    val wait = lockedUntil.value - System.currentTimeMillis()
    if (wait > 0) {
        errorMessage.value = lockedText(lang, wait)
        return
    }
    // Values are read here, before the coroutine starts, so edits made while the check runs do not
    // change what is checked.
    val byUsername = useUsernameLogin.value
    val user = username.value.trim()
    val secret = passwordOrPin.value
    // The username is trimmed but the secret is passed exactly as typed. An empty field only shows
    // a hint and does not count as a wrong try.
    if (secret.isEmpty() || (byUsername && user.isEmpty())) {
        errorMessage.value = if (byUsername) tr(lang, "Enter your username and password or PIN",
            "أدخل اسم المستخدم وكلمة المرور أو الرمز", "ইউজারনেম এবং পাসওয়ার্ড বা পিন দিন")
        else tr(lang, "Enter your password or PIN", "أدخل كلمة المرور أو الرمز", "পাসওয়ার্ড বা পিন দিন")
        return
    }
    // Set before launching so the button and the guard at 105 see the running check at once. The
    // old error and any other-shop notice are cleared for the new try.
    checking.value = true
    errorMessage.value = ""
    otherShop.value = null
    scope.launch {
        // verifyLogin runs off the UI thread. The first part of its pair is itself a pair of
        // success flag and user, and the second part is ignored. Success needs both a true flag
        // and a non-null user.
        val (result, _) = withContext(Dispatchers.IO) { verifyLogin(byUsername, user, secret) }
        checking.value = false
        val staff = result.second
        if (result.first && staff != null) {
            // A good sign-in resets the wrong-try count and any lock, and clears the secret field;
            // the username stays as typed.
            failedAttempts.value = 0
            lockedUntil.value = 0L
            passwordOrPin.value = ""
            onLoginSuccess(staff)
        } else if (byUsername && onlineCheck.value && '@' in user) {
            // Only reached in username mode with online check on and an '@' in the name. No wrong
            // try is counted here; onSignInOnline counts one later if the panel rejects the email.
            onSignInOnline(user, secret)
        } else {
            // Every other failure, including a non-email name with online check on, counts as one
            // wrong try.
            loginFailed(lang, failedAttempts, lockedUntil, errorMessage, passwordOrPin)
        }
    }
}

/** Counts one wrong try; the last allowed one locks the form and starts the count again. */
internal fun loginFailed(
    lang: AppLanguage,
    failedAttempts: MutableState<Int>,
    lockedUntil: MutableState<Long>,
    errorMessage: MutableState<String>,
    passwordOrPin: MutableState<String>,
) {
    // The count is computed first and stored only when no lock follows. For example, after 4
    // earlier wrong tries this makes 5, which reaches LOGIN_TRIES and locks.
    val fails = failedAttempts.value + 1
    // The secret is cleared on every wrong try, so the next try starts from an empty field.
    passwordOrPin.value = ""
    if (fails >= LOGIN_TRIES) {
        // Resetting to 0 gives the user a full LOGIN_TRIES after the lock ends. Setting
        // lockedUntil restarts the countdown effect in LoginScreen, which is keyed on it.
        failedAttempts.value = 0
        lockedUntil.value = System.currentTimeMillis() + LOGIN_LOCK_MS
        errorMessage.value = lockedText(lang, LOGIN_LOCK_MS)
    } else {
        failedAttempts.value = fails
        // Tries left after this one. The first wrong try shows 4 and the fourth shows 1; the fifth
        // locks instead.
        val left = LOGIN_TRIES - fails
        errorMessage.value = tr(lang,
            "Wrong password or PIN ($left tries left)",
            "كلمة المرور أو الرمز غير صحيح (متبقي $left محاولات)",
            "ভুল পাসওয়ার্ড বা পিন (আর $left বার চেষ্টা)")
    }
}

/**
 * Formats the remaining lock time in whole seconds for the current language.
 */
private fun lockedText(lang: AppLanguage, waitMs: Long): String {
    // Rounds up so a locked form never shows 0 s. For example, 1 ms gives 1, 59,001 ms gives 60
    // and 60,000 ms gives 60.
    val s = (waitMs + 999) / 1000
    return tr(lang,
        "Too many wrong tries. Try again in $s s",
        "محاولات خاطئة كثيرة. حاول بعد $s ث",
        "অনেকবার ভুল হয়েছে। $s সেকেন্ড পরে চেষ্টা করুন")
}

/**
 * Checks a manager's admin password or PIN. The prompt stops checking once [MANAGER_TRIES] wrong
 * tries have been made and shows [tooMany] instead.
 */
fun submitManagerAuthorization(
    tooMany: String,
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    failedAttempts: MutableState<Int>,
    errorMessage: MutableState<String>,
    input: MutableState<String>,
    onAuthorized: () -> Unit,
    wrong: String
) {
    // Same re-entry guard as the sign-in form. A check already running makes a new submit do
    // nothing.
    if (checking.value) return
    // Once the limit is reached, the secret is not checked at all; only the tooMany message is
    // set.
    if (failedAttempts.value >= MANAGER_TRIES) {
        errorMessage.value = tooMany
        return
    }
    val secret = input.value
    // An empty field is ignored silently: no error message and no wrong try.
    if (secret.isEmpty()) return
    checking.value = true
    scope.launch {
        // verifyAdminPinOk runs on the IO dispatcher, and its result is handled back in the
        // launching scope.
        val ok = withContext(Dispatchers.IO) { verifyAdminPinOk(secret) }
        checking.value = false
        // The field is cleared after every check, right or wrong.
        input.value = ""
        if (ok) {
            failedAttempts.value = 0
            errorMessage.value = ""
            onAuthorized()
        } else {
            // The try that reaches MANAGER_TRIES shows tooMany at once rather than wrong. With
            // MANAGER_TRIES at 3, the third wrong try disables the field and the Approve button.
            failedAttempts.value += 1
            errorMessage.value = if (failedAttempts.value >= MANAGER_TRIES) tooMany else wrong
        }
    }
}

/** Asks for the admin password or PIN before [onAuthorized] runs. */
@Composable
fun ManagerAuthorizationDialog(
    what: String,
    onAuthorized: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    // The file-level state is used, not a remembered one, so the count survives closing and
    // reopening the dialog and is shared by every instance of it.
    val failedAttempts = managerFailedAttempts
    val errorMessage = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    val tooMany = tr("Too many wrong tries", "محاولات خاطئة كثيرة", "অনেকবার ভুল হয়েছে")
    val wrong = tr("Wrong password or PIN", "كلمة المرور أو الرمز غير صحيح", "ভুল পাসওয়ার্ড বা পিন")
    // One requester, attached to the only field, so focus can be restored after each check.
    val focus = remember { FocusRequester() }
    // A full set of wrong tries locks the prompt, across openings, for the sign-in lock time.
    LaunchedEffect(failedAttempts.value >= MANAGER_TRIES) {
        // The effect is keyed on whether the limit is reached, so it starts when the count hits
        // MANAGER_TRIES. It is cancelled when the dialog closes, so each new opening while still
        // at the limit waits the full LOGIN_LOCK_MS again.
        if (failedAttempts.value >= MANAGER_TRIES) { delay(LOGIN_LOCK_MS); failedAttempts.value = 0; errorMessage.value = "" }
    }
    // The Approve button's handler. The field's key handler is built separately with the same
    // arguments.
    val submit = {
        submitManagerAuthorization(tooMany, scope, checking, failedAttempts, errorMessage, input, onAuthorized, wrong)
    }
    // The field is disabled while a check runs, which drops its focus; take it back afterwards.
    LaunchedEffect(checking.value) { if (!checking.value) runCatching { focus.requestFocus() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Lock, null) },
        title = { Text(tr("Manager approval", "موافقة المدير", "ম্যানেজারের অনুমোদন")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty or blank what adds no explanation line.
                if (what.isNotBlank()) Text(what)
                // Typing clears the error. The field is disabled while a check runs and while the
                // limit is reached, which also stops key submits from this field.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it; errorMessage.value = "" },
                    label = { Text(tr("Admin password or PIN", "كلمة مرور المدير أو الرمز", "অ্যাডমিন পাসওয়ার্ড বা পিন")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    enabled = !checking.value && failedAttempts.value < MANAGER_TRIES,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                        .onPreviewKeyEvent(
                            ManagerAuthorizationKeyHandler(tooMany, scope, checking, failedAttempts, errorMessage, input, onAuthorized, wrong)
                        ),
                )
                // Shows the wrong or tooMany message until the next edit, a successful check, or
                // the end of the lock wait.
                if (errorMessage.value.isNotEmpty()) {
                    Text(errorMessage.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            Button(onClick = submit, enabled = !checking.value && failedAttempts.value < MANAGER_TRIES) {
                // The button uses the same enabled rule as the field, so neither path can submit
                // while locked.
                Text(tr("Approve", "موافقة", "অনুমোদন"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("Cancel", "إلغاء", "বাতিল")) }
        },
    )
}

/** What the sign-in screen lists beside the form. */
private val loginFeatures = listOf(
    LoginFeature(Icons.Default.PointOfSale, Color(0xFF1D4ED8), "Fast checkout with barcode scanning", "بيع سريع بمسح الباركود", "বারকোড স্ক্যান করে দ্রুত বিক্রি"),
    LoginFeature(Icons.Default.Inventory2, Color(0xFF0F766E), "Stock, purchases and suppliers", "المخزون والمشتريات والموردون", "স্টক, কেনাকাটা ও সরবরাহকারী"),
    LoginFeature(Icons.Default.People, Color(0xFF7C3AED), "Customers, points and dues", "العملاء والنقاط والديون", "গ্রাহক, পয়েন্ট ও বাকি"),
    LoginFeature(Icons.Default.QueryStats, Color(0xFFEA580C), "Daily reports and profit", "تقارير يومية والأرباح", "দৈনিক রিপোর্ট ও লাভ"),
)

/**
 * The sign-in form. A PIN or password alone finds the admin, a staff member or a branch; with
 * "Sign in with username" the name is checked too, and an email that is not known on this
 * computer can be signed in through the panel.
 */
@Composable
fun LoginScreen(
    viewModel: PosViewModel,
    onLoginSuccess: (StaffUser) -> Unit,
    onExit: () -> Unit,
) {
    // Language from the composition, passed explicitly to the plain functions above, which have no
    // composition to read it from.
    val lang = LocalAppLanguage.current
    val uiState by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    // A time in epoch milliseconds, or 0 when there is no lock. The countdown effect below is
    // keyed on it.
    val lockedUntil = remember { mutableStateOf(0L) }
    val errorMessage = remember { mutableStateOf("") }
    val passwordOrPin = remember { mutableStateOf("") }
    val useUsernameLogin = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    // Online checking starts on. It only matters in username mode.
    val onlineCheck = remember { mutableStateOf(true) }
    val failedAttempts = remember { mutableStateOf(0) }
    // Holds shop name, email and secret when the panel reports an owner of another shop; null
    // otherwise.
    val otherShop = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    // Read once and kept for the life of this screen; a profile change while it is open is not
    // picked up here.
    val profile = remember { AuthManager.getProfile() }
    val focus = remember { FocusRequester() }

    // The panel answers for an email this computer does not know: the shop owner, a staff account
    // or a branch. An owner of another shop is only reported.
    val onSignInOnline: (String, String) -> Unit = { email, secret ->
        checking.value = true
        scope.launch {
            // Settings are taken from the state as it is when the online check starts.
            val settings = uiState.settings
            val r = withContext(Dispatchers.IO) {
                // runCatching turns any exception from signIn into null, which the next check
                // reports as an unreachable server.
                runCatching { AccountApi.signIn(viewModel.panelUrl(settings), settings.cPanelSecretKey, email, secret) }.getOrNull()
            }
            checking.value = false
            // No answer (code 0) or a server error is not a wrong password.
            if (r == null || r.code == 0 || r.code >= 500) {
                // No wrong try is counted and the secret is kept, so the same try can be sent
                // again.
                errorMessage.value = tr(lang, "Could not reach the server. Try again",
                    "تعذر الاتصال بالخادم. حاول مرة أخرى", "সার্ভারে সংযোগ করা যায়নি। আবার চেষ্টা করুন")
                return@launch
            }
            // The role is empty when the answer has no data or no role, which falls through to
            // rememberStaff at the else branch.
            val role = r?.data?.optString("role").orEmpty()
            val user = when {
                // A rejected answer gives no user and so counts as a wrong try below.
                r == null || !r.ok -> null
                role.equals("owner", true) ->
                    // The account's store id comes from its e-mail, as this shop's does.
                    if (email.trim().lowercase().replace(".", "_").replace("@", "_") == AuthManager.storeUid()) acceptServerOwner(secret)
                    else {
                        // Falls back to the account's name when shop_name is blank. No user is
                        // returned, so the screen shows the other-shop notice instead of signing
                        // in.
                        otherShop.value = Triple(r.data.optString("shop_name").ifBlank { r.data.optString("name") }, email, secret)
                        null
                    }
                // Branch details are read from a nested branch object when present, otherwise from
                // the whole data.
                role.equals("branch", true) -> rememberBranch(r.data.optJSONObject("branch") ?: r.data)
                else -> rememberStaff(email, secret, r)
            }
            when {
                // Same success handling as the local path: the count is reset and the secret
                // cleared before the hand-off.
                user != null -> {
                    failedAttempts.value = 0
                    passwordOrPin.value = ""
                    onLoginSuccess(user)
                }
                // Another shop's owner clears the secret but counts no wrong try and sets no error
                // message.
                otherShop.value != null -> passwordOrPin.value = ""
                else -> loginFailed(lang, failedAttempts, lockedUntil, errorMessage, passwordOrPin)
            }
        }
    }
    // The Sign in button's handler. The key handler below gets the same arguments.
    val submit = {
        attemptLogin(lang, onSignInOnline, scope, checking, lockedUntil, errorMessage, passwordOrPin,
            useUsernameLogin, username, onlineCheck, onLoginSuccess, failedAttempts, otherShop)
    }
    // Ticks the lock message down and clears it when the lock ends.
    LaunchedEffect(lockedUntil.value) {
        // Rewrites the message about once a second while the lock lasts. With lockedUntil at 0 the
        // loop is skipped.
        while (lockedUntil.value > System.currentTimeMillis()) {
            errorMessage.value = lockedText(lang, lockedUntil.value - System.currentTimeMillis())
            delay(1000)
        }
        // Resetting to 0 changes the key and restarts the effect once more, and that run finds 0
        // and does nothing. The reset also re-enables the Sign in button.
        if (lockedUntil.value != 0L) { lockedUntil.value = 0L; errorMessage.value = "" }
    }
    // Moves focus to whichever field holds the requester each time the mode changes. runCatching
    // drops the error requestFocus raises when the requester is not attached yet.
    LaunchedEffect(useUsernameLogin.value) { runCatching { focus.requestFocus() } }

    // The whole screen is centred, with the feature list on the left and the form card on the
    // right.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The company name comes from the profile and falls back to SouqPulse when it is
                // missing or blank.
                Text(profile?.companyName.orEmpty().ifBlank { "SouqPulse" }, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                loginFeatures.forEach { f ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each icon sits on a rounded square of its own color at 15% opacity.
                        Box(Modifier.size(34.dp).background(f.color.copy(alpha = 0.15f), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                            Icon(f.icon, null, tint = f.color, modifier = Modifier.size(20.dp))
                        }
                        Text(tr(f.en, f.ar, f.bn))
                    }
                }
            }
            Card(
                Modifier.width(400.dp),
                shape = RoundedCornerShape(16.dp),
                elevation = CardDefaults.cardElevation(6.dp),
            ) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(tr("Sign in", "تسجيل الدخول", "সাইন ইন"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Switching mode clears the error; the typed username and secret are kept.
                        Checkbox(checked = useUsernameLogin.value, onCheckedChange = { useUsernameLogin.value = it; errorMessage.value = "" })
                        Text(tr("Sign in with username", "الدخول باسم المستخدم", "ইউজারনেম দিয়ে সাইন ইন"))
                    }
                    // Shared by both fields, so the key handling starts the same attemptLogin path
                    // from either field.
                    val keyHandler = LoginEnterKeyHandler(lang, onSignInOnline, scope, checking, lockedUntil, errorMessage,
                        passwordOrPin, useUsernameLogin, username, onlineCheck, onLoginSuccess, failedAttempts, otherShop)
                    // The username field exists only in username mode and then holds the focus
                    // requester.
                    if (useUsernameLogin.value) {
                        OutlinedTextField(
                            value = username.value,
                            onValueChange = { username.value = it; errorMessage.value = "" },
                            label = { Text(tr("Username or email", "اسم المستخدم أو البريد", "ইউজারনেম বা ইমেইল")) },
                            leadingIcon = { Icon(Icons.Default.Person, null) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent(keyHandler),
                        )
                    }
                    // The requester is attached here only when the username field is absent, so it
                    // is never on two fields at once.
                    OutlinedTextField(
                        value = passwordOrPin.value,
                        onValueChange = { passwordOrPin.value = it; errorMessage.value = "" },
                        label = { Text(tr("Password or PIN", "كلمة المرور أو الرمز", "পাসওয়ার্ড বা পিন")) },
                        leadingIcon = { Icon(Icons.Default.Lock, null) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth()
                            .let { if (useUsernameLogin.value) it else it.focusRequester(focus) }
                            .onPreviewKeyEvent(keyHandler),
                    )
                    // The online checkbox is hidden outside username mode, but its value is kept;
                    // attemptLogin reads it only in username mode.
                    if (useUsernameLogin.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = onlineCheck.value, onCheckedChange = { onlineCheck.value = it })
                            Text(tr("Check an email account online", "التحقق من حساب البريد عبر الإنترنت", "ইমেইল অ্যাকাউন্ট অনলাইনে যাচাই"), fontSize = 13.sp)
                        }
                    }
                    if (errorMessage.value.isNotEmpty()) {
                        Text(errorMessage.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                    // The secret in the triple is not shown.
                    otherShop.value?.let { (shop, email, _) ->
                        Text(
                            tr("$email belongs to another shop ($shop).", "$email يتبع متجراً آخر ($shop).", "$email অন্য দোকানের ($shop)।"),
                            color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
                        )
                    }
                    // Enabled only when no check runs and the lock has passed. Reading the clock
                    // here relies on the reset at 354 to trigger a recomposition when the lock
                    // ends.
                    Button(
                        onClick = submit,
                        enabled = !checking.value && lockedUntil.value <= System.currentTimeMillis(),
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                    ) {
                        // A spinner replaces the label while a check is running.
                        if (checking.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        else Text(tr("Sign in", "دخول", "সাইন ইন"))
                    }
                    Spacer(Modifier.height(4.dp))
                    // Exit stays available while checking and while locked.
                    TextButton(onClick = onExit, modifier = Modifier.align(Alignment.End)) {
                        Text(tr("Exit", "خروج", "বের হন"))
                    }
                }
            }
        }
    }
}
