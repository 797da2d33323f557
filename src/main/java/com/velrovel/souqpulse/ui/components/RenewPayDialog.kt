/*
 * The renew dialog: the panel's renewal options (price choices, payment methods and the proofs
 * already sent), the PayPal link, the payment-proof upload, the subscription card with its
 * certificate, and a "watching" state that checks the subscription again until the panel renews it.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.PhotoFiles
import com.velrovel.souqpulse.utils.RenewPay
import com.velrovel.souqpulse.utils.SubscriptionHistoryInfo
import com.velrovel.souqpulse.utils.tr
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The renew dialog's text in [lang]. */
internal fun renewDialogText(lang: AppLanguage, en: String, ar: String, bn: String): String = tr(lang, en, ar, bn)

/**
 * Loads the renewal options again; keeps the chosen price and method when they are still offered,
 * else picks the first of each.
 */
internal fun CoroutineScope.renewDialogReload(
    load: suspend () -> RenewPay.Options,
    opts: MutableState<RenewPay.Options?>,
    loadError: MutableState<String>,
    choice: MutableState<String>,
    proofMethod: MutableState<String>,
): Job = launch {
    runCatching { load() }.onSuccess { o ->
        opts.value = o
        // A successful reload clears any earlier error, so the retry view disappears.
        loadError.value = ""
        // A choice still offered is kept; otherwise the first is taken. For example, choice "12m"
        // against choices [a, b] becomes "a", and an empty list gives "".
        if (o.choices.none { it.key == choice.value }) choice.value = o.choices.firstOrNull()?.key.orEmpty()
        // Same rule for the payment method. A reset here does not touch payMode.
        if (o.methods.none { it.key == proofMethod.value }) proofMethod.value = o.methods.firstOrNull()?.key.orEmpty()
    }.onFailure { loadError.value = it.message ?: "Error" }
}

@Composable
fun RenewDialog(vm: PosViewModel, onRecheck: () -> Unit, onDismiss: () -> Unit) {
    val lang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val clipboard = LocalClipboardManager.current
    val opts = remember { mutableStateOf<RenewPay.Options?>(null) }
    val loadError = remember { mutableStateOf("") }
    val choice = remember { mutableStateOf("") }
    val proofMethod = remember { mutableStateOf("") }
    val payMode = remember { mutableStateOf("") }
    val reference = remember { mutableStateOf("") }
    val shot = remember { mutableStateOf<BufferedImage?>(null) }
    val notice = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val watching = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val cardLoading = remember { mutableStateOf(false) }
    val cardInfo = remember { mutableStateOf<SubscriptionHistoryInfo?>(null) }
    val cardOffline = remember { mutableStateOf(false) }
    val cardMessage = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // One lambda shared by the first load, the watch loop, the retry button, the check-now button
    // and submitRenewalProof.
    val load: suspend () -> RenewPay.Options = { vm.renewPayFromViewModel() }

    // Runs once, when the dialog first composes. The options reload is launched in scope and not
    // awaited, so the card load starts without waiting for it.
    LaunchedEffect(Unit) {
        scope.renewDialogReload(load, opts, loadError, choice, proofMethod)
        subscriptionCardLoad(vm.settings.value, vm.storeUid(), cardLoading, cardInfo, cardOffline)
    }
    // Keyed on payMode, which the method radio buttons set to "mobile". It re-runs when payMode
    // changes value, not on every click.
    LaunchedEffect(payMode.value) { scrollToEndIfMobile(scroll, payMode) }
    // While watching, the subscription is checked again until the panel renews it.
    LaunchedEffect(watching.value) {
        while (watching.value) {
            delay(30_000)
            onRecheck()
            scope.renewDialogReload(load, opts, loadError, choice, proofMethod)
        }
    }

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        wide = true,
        title = { Text(tr("Renew subscription", "تجديد الاشتراك", "সাবস্ক্রিপশন নবায়ন"), fontWeight = FontWeight.Bold) },
        content = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 560.dp).verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A snapshot of the options. The when below picks one of three views: error with
                // retry, spinner, or the loaded options.
                val o = opts.value
                when {
                    o == null && loadError.value.isNotEmpty() -> {
                        Text(loadError.value, color = BadRed)
                        OutlinedButton(onClick = { scope.renewDialogReload(load, opts, loadError, choice, proofMethod) }) { tryAgainLabel() }
                    }
                    o == null -> CircularProgressIndicator()
                    else -> {
                        if (o.plan.isNotBlank()) Text("${tr("Plan", "الخطة", "প্ল্যান")}: ${o.plan}", fontWeight = FontWeight.SemiBold)
                        if (o.subEnd.isNotBlank()) Text("${tr("Valid until", "صالح حتى", "মেয়াদ")}: ${o.subEnd}", fontWeight = FontWeight.SemiBold)
                        // daysLeft is nullable; null hides the line.
                        o.daysLeft?.let { Text(tr("$it days left", "متبقي $it يوم", "আর $it দিন বাকি")) }
                        if (o.choices.isEmpty()) Text(tr("No renewal choices are offered.", "لا توجد خيارات تجديد.", "নবায়নের কোনো বিকল্প নেই।"))
                        o.choices.forEach { c ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected = choice.value == c.key, onClick = { choice.value = c.key })
                                // The price is formatted with three decimals, e.g. 12.5 shows as
                                // "12.500".
                                Text("${c.label} — ${"%.3f".format(c.omr)} ${o.currency}")
                            }
                        }
                        if (o.paypal) {
                            // Needs a selected choice and no other request in flight. busy is set
                            // true here and passed to openPaypalCheckout; nothing else in this
                            // block sets it back.
                            Button(
                                enabled = !busy.value && choice.value.isNotEmpty(),
                                onClick = {
                                    busy.value = true
                                    scope.launch {
                                        // openPaypalCheckout receives a function of the choice key
                                        // c. vm.renewPay supplies the remaining arguments to
                                        // fetchPaypalLink.
                                        openPaypalCheckout({ c -> vm.renewPay { r, u, k, id -> r.fetchPaypalLink(u, k, id, c) } },
                                            choice, watching, lang, notice, busy)
                                    }
                                },
                            ) { payNowLabel() }
                        }
                        HorizontalDivider()
                        o.methods.forEach { m ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected = proofMethod.value == m.key, onClick = { proofMethod.value = m.key; payMode.value = "mobile" })
                                Column(Modifier.weight(1f)) {
                                    // Each blank translation falls back to the first name. For
                                    // example, names ("Bank", "", "") shows "Bank" in all three
                                    // languages.
                                    Text(tr(m.names.first, m.names.second.ifBlank { m.names.first }, m.names.third.ifBlank { m.names.first }), fontWeight = FontWeight.SemiBold)
                                    if (m.holder.isNotBlank()) Text(m.holder, style = MaterialTheme.typography.bodySmall)
                                    if (m.details.isNotBlank()) Text(m.details, style = MaterialTheme.typography.bodySmall)
                                }
                                if (m.number.isNotBlank()) {
                                    Text(m.number, fontWeight = FontWeight.Bold)
                                    // Copies only the account number to the clipboard, not the
                                    // holder or details.
                                    IconButton(onClick = { clipboard.setText(AnnotatedString(m.number)) }) { copyIcon() }
                                }
                            }
                        }
                        // Screenshot upload and the reference field appear only when the panel
                        // offers at least one method.
                        if (o.methods.isNotEmpty()) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = { scope.launch { pickShot(lang, shot) } }) { choosePictureLabel() }
                                // A null clipboard result leaves the current picture unchanged.
                                OutlinedButton(onClick = { PhotoFiles.fromClipboard()?.let { shot.value = it } }) { pasteScreenshotLabel() }
                            }
                            shot.value?.let { img ->
                                Image(img.toComposeImageBitmap(), null, Modifier.heightIn(max = 160.dp))
                            }
                            OutlinedTextField(reference.value, { reference.value = it }, label = { referenceLabel() }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            // Requires a picture and a method but, unlike the PayPal button, no
                            // selected choice.
                            Button(
                                enabled = !busy.value && shot.value != null && proofMethod.value.isNotEmpty(),
                                onClick = {
                                    val img = shot.value ?: return@Button
                                    busy.value = true
                                    scope.launch {
                                        // Besides the sender function and the picture, it receives
                                        // the same scope, load and option states that
                                        // renewDialogReload takes, plus watching and busy.
                                        submitRenewalProof(
                                            { m, c, ref, bytes -> vm.renewPay { r, u, k, id -> r.sendProofOf(u, k, id, m, c, ref, bytes) } },
                                            img, proofMethod, choice, reference, lang, notice, shot, watching, scope, load, opts, loadError, busy,
                                        )
                                    }
                                },
                            ) { sendPaymentLabel() }
                        }
                        // Each proof is one small line. Pending ones are amber, and a non-blank
                        // reason is added in parentheses, e.g. "— rejected (blurry)".
                        o.proofs.forEach { p ->
                            Text("${p.at}  ${p.method}  ${p.amount}  — ${p.status}${if (p.reason.isNotBlank()) " (${p.reason})" else ""}",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (p.status == "pending") DueAmber else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        if (o.waiting) Text(tr("Your payment is waiting for review.", "دفعتك بانتظار المراجعة.", "আপনার পেমেন্ট যাচাইয়ের অপেক্ষায়।"), color = DueAmber)
                        if (o.support.isNotBlank()) Text("${tr("To renew, contact", "للتجديد تواصل مع", "নবায়নের জন্য যোগাযোগ করুন")}: ${o.support}", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Placed outside the when, so the notice stays visible even while options are
                // loading or failed.
                notice.value?.let { (ok, text) -> Text(text, color = if (ok) DueGreen else BadRed) }
                // Only while watching: does the same two steps as one pass of the loop, without
                // the 30 s wait.
                if (watching.value) {
                    OutlinedButton(onClick = {
                        onRecheck()
                        scope.renewDialogReload(load, opts, loadError, choice, proofMethod)
                    }) { checkNowLabel() }
                }
                HorizontalDivider()
                // The subscription card shows in every state of the options above, including
                // loading and error.
                SubscriptionCard(vm, cardLoading, cardInfo, cardOffline, cardMessage)
            }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(10.dp)) { closeLabel() } },
    )
}

/** The subscription record and its renewals as the panel gave them, with the certificate button. */
@Composable
private fun SubscriptionCard(
    vm: PosViewModel,
    loading: MutableState<Boolean>,
    info: MutableState<SubscriptionHistoryInfo?>,
    offline: MutableState<Boolean>,
    message: MutableState<Pair<Boolean, String>?>,
) {
    val scope = rememberCoroutineScope()
    Text(tr("Subscription record", "سجل الاشتراك", "সাবস্ক্রিপশনের রেকর্ড"), fontWeight = FontWeight.Bold)
    // The spinner and the offline note can show at the same time as earlier card info.
    if (loading.value) CircularProgressIndicator()
    if (offline.value) Text(tr("The panel cannot be reached; the certificate uses the last known subscription.",
        "تعذر الوصول إلى اللوحة؛ تستخدم الشهادة آخر اشتراك معروف.",
        "প্যানেলে পৌঁছানো যায়নি; সার্টিফিকেটে শেষ জানা সাবস্ক্রিপশন থাকবে।"), color = DueAmber, style = MaterialTheme.typography.bodySmall)
    info.value?.let { h ->
        Text("${h.plan} ${h.packageName}  ${h.start} → ${h.end}  (${h.state})")
        h.items.forEach { r ->
            Text("${r.number}  ${r.date}  ${r.description}  ${"%.3f".format(r.amount)} ${h.currency}  ${r.status}", style = MaterialTheme.typography.bodySmall)
        }
    }
    // Both strings are resolved here and passed to exportAndOpenCertificate as plain text for its
    // result message.
    val failed = tr("Could not write the certificate", "تعذر حفظ الشهادة", "সার্টিফিকেট সেভ করা যায়নি")
    val saved = tr("Saved", "تم الحفظ", "সেভ হয়েছে")
    // Always enabled, even when info is null. The launch uses this card's own scope, not the
    // dialog's.
    OutlinedButton(onClick = {
        scope.launch {
            exportAndOpenCertificate(
                failed,
                saved,
                { PhotoFiles.open(it.absolutePath) },
                vm.settings.value, AuthManager.getProfile(), vm.storeUid(), info, message,
            )
        }
    }) { Text(tr("Subscription certificate (PDF)", "شهادة الاشتراك (PDF)", "সাবস্ক্রিপশন সার্টিফিকেট (PDF)")) }
    // The export result, green for true and red for false, shown under the button.
    message.value?.let { (ok, text) -> Text(text, color = if (ok) DueGreen else BadRed, style = MaterialTheme.typography.bodySmall) }
}
