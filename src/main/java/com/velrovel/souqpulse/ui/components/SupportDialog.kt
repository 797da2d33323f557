/*
 * Shows a support dialog with a phone panel that copies the support number or opens a WhatsApp
 * chat, plus an optional help-assistant panel when an ask callback is supplied. The phone number
 * is taken from the free-text support line, and its digits become the WhatsApp target. All
 * interaction state lives in remembered Compose state shared by both panels, so the message, the
 * error text and the assistant reply survive recomposition. Asking and sending run as coroutines
 * in the dialog's composition scope, and each one updates flags that disable its button while it
 * runs. The assistant's "send to support" step reuses the question captured at the last ask.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.WebSyncManager
import com.velrovel.souqpulse.utils.WhatsAppSender
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

/** First phone-like token in the support line, trimmed; empty if there is none. */
private fun supportPhone(support: String): String =
    Regex("""\+?\d[\d ]{6,}""").find(support)?.value?.trim() ?: ""

internal fun digitsOnly(s: String): String = s

/**
 * Contact GPOS support.
 *  - Left panel  : support phone, copy button and "Send via WhatsApp".
 *  - Right panel : help assistant, shown only when [onAsk] is given.
 */
@Composable
fun SupportDialog(
    support: String,
    shopName: String,
    shopEmail: String,
    onDismiss: () -> Unit,
    onAsk: (suspend (String, String) -> WebSyncManager.SupportReply)? = null,
    onSend: (suspend (String, String, String) -> Pair<Boolean, String>)? = null,
) {
    val line = support.ifBlank { "Demo Support · +000 00000000" }
    // Extracts the number shown and copied. For "Shop · +12 345 6789" the regex finds "+12 345
    // 6789": an optional plus, a digit, then at least six digits or spaces. If nothing matches,
    // the result is an empty string and the phone block is hidden.
    val phone = supportPhone(line)
    // Strips the plus and the spaces, so "+12 345 6789" becomes "123456789". If no phone was
    // found, this is empty, and the WhatsApp button stays disabled.
    val digits = phone.filter { it.isDigit() }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Short language code passed to both onAsk and onSend. Any language other than Arabic or
    // Bengali falls back to "en".
    val lang = when (LocalAppLanguage.current) {
        AppLanguage.ARABIC -> "ar"
        AppLanguage.BENGALI -> "bn"
        else -> "en"
    }

    // The question text is shared by both text fields, but only one of them is ever composed: the
    // left one when there is no assistant, the right one otherwise. Typing in either field also
    // clears error.
    var message by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    // A single error slot holds both WhatsApp failures and assistant failures. It is shown in the
    // left panel only when the assistant panel is absent, and in the right panel otherwise.
    var error by remember { mutableStateOf<String?>(null) }
    var asking by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var reply by remember { mutableStateOf<WebSyncManager.SupportReply?>(null) }
    // Holds the exact question sent at the last Ask. The later "send to GPOS" call uses it, so
    // edits made to the field after asking do not change what is forwarded.
    var askedText by remember { mutableStateOf("") }
    var sentNote by remember { mutableStateOf<String?>(null) }

    // These texts are resolved here during composition so the click handlers and coroutines below
    // can use them as plain strings.
    val defaultMessage = tr(
        "Hello, I need help with GPOS.",
        "مرحباً، أحتاج مساعدة في GPOS.",
        "হ্যালো, GPOS নিয়ে সাহায্য দরকার।",
    )
    val couldNotAnswer = tr(
        "The assistant could not answer now.",
        "تعذر على المساعد الإجابة الآن.",
        "সহায়ক এখন উত্তর দিতে পারেনি।",
    )
    val sentToSupport = tr(
        "Sent to GPOS support.",
        "تم الإرسال إلى الدعم.",
        "সাপোর্টে পাঠানো হয়েছে।",
    )

    // Builds the WhatsApp text and opens the chat. On success the dialog closes; on failure the
    // second element of the result becomes the error shown.
    fun sendWhatsApp() {
        val sb = StringBuilder()
        val note = message.trim()
        // A blank or whitespace-only message falls back to the default greeting. The shop name,
        // the optional email and the app version are then appended after a dash line, for example
        // "Hello…\n\n— My Shop · me@x · GPOS …".
        sb.append(note.ifBlank { defaultMessage })
        sb.append("\n\n— ").append(shopName)
        // The email part, with its separator, is left out entirely when the shop email is blank.
        if (shopEmail.isNotBlank()) sb.append(" · ").append(shopEmail)
        sb.append(" · GPOS ").append("1.9.91")
        val full = sb.toString()

        val r = WhatsAppSender.openChat(digits, full)
        if (r.first) onDismiss() else error = r.second
    }

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Surface(
                    modifier = Modifier.size(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFEEF2FF),
                ) { Icon(Icons.Default.SmartToy, null, tint = Color(0xFF0B57D0), modifier = Modifier.padding(12.dp)) }
                Column {
                    Text(
                        tr("Contact GPOS support", "تواصل مع دعم GPOS", "GPOS সাপোর্টের সাথে যোগাযোগ"),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // Subtitle is the part of the support line before the first '·'. For "Acme ·
                    // +12 345 6789" it is "Acme". If there is no '·', the whole line is used; if
                    // the text before it is blank, a fixed label is shown.
                    Text(
                        line.substringBefore('·').trim().ifBlank { "Demo Support" },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        content = {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // When there is no assistant, this panel takes the full row width; otherwise it
                // takes 42% and the assistant takes the remaining 58%.
                Surface(
                    modifier = Modifier
                        .weight(if (onAsk != null) 0.42f else 1f)
                        .fillMaxHeight(),
                    shape = RoundedCornerShape(18.dp),
                    color = Color(0xFFF0FDF4),
                    border = BorderStroke(1.dp, Color(0xFFBBF7D0)),
                ) {
                    Column(
                        modifier = Modifier
                            .padding(16.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            tr("Talk to us", "تحدث معنا", "আমাদের সাথে কথা বলুন"),
                            fontWeight = FontWeight.ExtraBold,
                            color = Color(0xFF166534),
                        )
                        // Support phone with a copy button.
                        if (phone.isNotBlank()) {
                            Text(
                                phone,
                                style = MaterialTheme.typography.headlineSmall,
                                color = Color(0xFF14532D),
                                fontWeight = FontWeight.ExtraBold,
                            )
                            // Copies the formatted number, including the plus and spaces, not the
                            // digits-only form. The label then switches to "Copied" and stays that
                            // way for as long as the dialog remains composed.
                            OutlinedButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(phone))
                                    copied = true
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    if (copied) {
                                        tr("Copied", "تم النسخ", "কপি হয়েছে")
                                    } else {
                                        tr("Copy number", "نسخ الرقم", "নম্বর কপি")
                                    }
                                )
                            }
                        }
                        // The message box sits in this panel only when there is no assistant. In
                        // that case its text becomes the WhatsApp note.
                        if (onAsk == null) {
                            OutlinedTextField(
                                value = message,
                                onValueChange = { message = it.take(800); error = null },
                                modifier = Modifier.fillMaxWidth(),
                                label = {
                                    Text(
                                        tr(
                                            "Your question",
                                            "سؤالك",
                                            "আপনার প্রশ্ন",
                                        )
                                    )
                                },
                                shape = RoundedCornerShape(12.dp),
                                minLines = 3,
                                maxLines = 5,
                            )
                        }
                        // Enabled only when at least one digit was found in the support line.
                        Button(
                            onClick = { sendWhatsApp() },
                            modifier = Modifier.fillMaxWidth().height(46.dp),
                            enabled = digits.isNotBlank(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
                        ) {
                            Icon(Icons.Default.Send, null)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                tr("Send via WhatsApp", "إرسال عبر واتساب", "WhatsApp-এ পাঠান"),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Text(
                            tr(
                                "Opens WhatsApp with your shop name and GPOS version already written.",
                                "يُفتح واتساب مع اسم متجرك ونسخة GPOS.",
                                "WhatsApp খুলবে, দোকানের নাম ও GPOS ভার্সন লেখা থাকবে।",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Errors appear here only when there is no assistant panel. Otherwise the
                        // right panel shows the same error slot.
                        if (onAsk == null && error != null) {
                            Text(error!!, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                // Stops building the row after the phone panel when no assistant is given. Past
                // this point onAsk is known to be non-null, which lets the later invoke call work
                // without a null check.
                if (onAsk == null) return@Row

                Surface(
                    modifier = Modifier.weight(0.58f).fillMaxHeight(),
                    shape = RoundedCornerShape(18.dp),
                    color = Color(0xFFF5F3FF),
                    border = BorderStroke(1.dp, Color(0xFFDDD6FE)),
                ) {
                    Column(
                        modifier = Modifier
                            .padding(16.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.SmartToy, null, tint = Color(0xFF4338CA))
                            Text(
                                tr("Help assistant", "المساعد", "সহায়ক"),
                                fontWeight = FontWeight.ExtraBold,
                                color = Color(0xFF3730A3),
                            )
                        }
                        Text(
                            tr(
                                "Ask about any GPOS option or setting. You get the answer at once.",
                                "اسأل عن أي خيار أو إعداد في GPOS. تصلك الإجابة فوراً.",
                                "GPOS-এর যেকোনো অপশন বা সেটিং নিয়ে জিজ্ঞেস করুন। সাথে সাথে উত্তর পাবেন।",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        OutlinedTextField(
                            value = message,
                            onValueChange = { message = it.take(800); error = null },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = {
                                Text(
                                    tr("e.g. Where do I print a report?", "مثلاً: كيف أطبع التقرير؟", "যেমন: রিপোর্ট কোথায় প্রিন্ট করব?")
                                )
                            },
                            shape = RoundedCornerShape(12.dp),
                            minLines = 3,
                            maxLines = 5,
                        )
                        // Starting an ask resets the earlier reply, error and sent note, so a new
                        // question never shows stale results. The asking flag disables this button
                        // until the coroutine finishes.
                        Button(
                            onClick = {
                                val q = message.trim()
                                askedText = q
                                asking = true; error = null; reply = null; sentNote = null
                                scope.launch {
                                    // A thrown exception is treated the same as no reply. Both
                                    // that case and a reply with a blank answer produce the "could
                                    // not answer" error instead of a reply card.
                                    val r = try { onAsk.invoke(q, lang) } catch (_: Exception) { null }
                                    if (r != null && r.answer.isNotBlank()) reply = r
                                    else error = couldNotAnswer
                                    // The flag is cleared on both paths, which re-enables the
                                    // button and restores the "Ask" label.
                                    asking = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(46.dp),
                            enabled = message.isNotBlank() && !asking,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4338CA)),
                        ) {
                            Icon(Icons.Default.SmartToy, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                if (asking) {
                                    tr("Thinking…", "جارٍ التفكير…", "ভাবছি…")
                                } else {
                                    tr("Ask", "اسأل", "জিজ্ঞেস করুন")
                                },
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Copies the delegated state into a local value so it can be smart-cast to
                        // non-null inside the card.
                        val r = reply
                        if (r != null) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                color = if (r.sure) Color.White else Color(0xFFFEF3C7),
                            ) {
                                Column(
                                    modifier = Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Text(r.answer, style = MaterialTheme.typography.bodyMedium)
                                    Text(
                                        if (r.sure) {
                                            tr(
                                                "Automatic answer. Not enough? Send it to us.",
                                                "إجابة تلقائية. لا تكفي؟ أرسلها إلينا.",
                                                "স্বয়ংক্রিয় উত্তর। যথেষ্ট না? আমাদের পাঠান।",
                                            )
                                        } else {
                                            tr(
                                                "The assistant is not sure about this one. Please send it to us.",
                                                "المساعد غير متأكد. أرسله إلينا من فضلك.",
                                                "সহায়ক এটা নিয়ে নিশ্চিত না। আমাদের পাঠান।",
                                            )
                                        },
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    // The forward button appears only when an onSend callback
                                    // exists, the reply sets its telegram flag, and this reply has
                                    // not already been sent. A successful send sets sentNote,
                                    // which hides the button until the next Ask clears it.
                                    if (onSend != null && r.telegram && sentNote == null) {
                                        OutlinedButton(
                                            onClick = {
                                                sending = true
                                                scope.launch {
                                                    // Sends the language, the shop email and the
                                                    // captured question. Any failure thrown here is
                                                    // turned into (false, its description) so that
                                                    // the result handling below stays uniform.
                                                    val res = runCatching {
                                                        onSend.invoke(lang, shopEmail, askedText)
                                                    }.getOrElse { false to it.toString() }
                                                    sending = false
                                                    // On success the confirmation note is shown. On
                                                    // failure the second element of the pair becomes the
                                                    // error text in this panel.
                                                    if (res.first) {
                                                        sentNote = sentToSupport
                                                    } else {
                                                        error = res.second
                                                    }
                                                }
                                            },
                                            enabled = !sending,
                                            shape = RoundedCornerShape(12.dp),
                                        ) {
                                            Text(
                                                if (sending) {
                                                    tr("Sending…", "جارٍ الإرسال…", "পাঠানো হচ্ছে…")
                                                } else {
                                                    tr(
                                                        "Send this question to GPOS",
                                                        "أرسل هذا السؤال إلى GPOS",
                                                        "প্রশ্নটা GPOS-কে পাঠান",
                                                    )
                                                }
                                            )
                                        }
                                    }
                                    // The confirmation stays inside the reply card until the next
                                    // Ask resets it to null.
                                    if (sentNote != null) {
                                        Text(
                                            sentNote!!,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = Color(0xFF15803D),
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                            }
                        }
                        // Shows errors from asking, from forwarding, and from the WhatsApp button
                        // whenever the assistant panel is present.
                        if (error != null) {
                            Text(error!!, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    tr("Close", "إغلاق", "বন্ধ করুন")
                )
            }
        },
        modifier = Modifier.widthIn(min = if (onAsk != null) 780.dp else 460.dp),
        scrollable = true,
        maxHeight = 900.dp,
    )
}
