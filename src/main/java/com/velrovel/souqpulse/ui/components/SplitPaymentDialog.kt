package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrovel.souqpulse.domain.model.SplitPayment
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AppStrings
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr

import kotlinx.coroutines.delay

import java.util.Locale

/*
 * Splits one bill between card, mobile wallet and cash at the till, and checks that the split adds
 * up before payment. splitResult does the check on whole thousandths and picks the payment method,
 * or returns null for an invalid split. SplitPaymentDialog keeps each leg as a text draft and
 * rebuilds the remainder, change and splitResult on every recomposition, so the Pay button and
 * Enter follow the current entry. Hardware keys, Tab and the on-screen numpad all change the
 * selected draft through editFocused. AmountBox draws one leg and makes it the selected field when
 * tapped.
 */

/**
 * Split math on 3-dp amounts. Any remainder not covered by card + wallet must be
 * paid in cash. Valid only when card and wallet are non-negative, do not exceed the
 * total, and the cash leg fully covers the rest. Returns null for any invalid split.
 */
fun splitResult(total: Double, card: Double, cashGiven: Double, wallet: Double = 0.0): SplitResult? {
    /**
     * Scaling to thousandths and rounding to Long makes the checks below exact integer
     * comparisons; for example 10.5 becomes 10500, and float noise such as 0.1 + 0.2 cannot push a
     * sum one unit over.
     */
    val t = Math.round(total * 1000)
    val c = Math.round(card * 1000)
    val w = Math.round(wallet * 1000)
    val cash = Math.round(cashGiven * 1000)
    val covered = c + w
    /**
     * A negative leg, or card plus wallet above the total, is rejected before any method is
     * chosen.
     */
    if (c < 0 || w < 0 || covered > t) return null
    return when {
        // With nothing on card or wallet this is a plain cash sale, and the cash must cover the
        // whole bill: total 5.000 with 4.999 given returns null. A zero total with zero cash
        // passes.
        covered == 0L -> if (cash >= t) SplitResult("CASH", cashGiven) else null
        // Branch order matters. Because covered never exceeds t here, c == t means the wallet is
        // zero, so the bill goes entirely to CARD, and WALLET below works the same way.
        c == t -> SplitResult("CARD", 0.0)
        w == t -> SplitResult("WALLET", 0.0)
        // Card and wallet together cover the bill exactly, so any cash typed in is ignored and
        // reported as 0.0.
        covered == t -> SplitResult(SplitPayment.method(card, wallet), 0.0)
        // For a partial split, cash must cover what is left. With total 10000, card 6000 and cash
        // 3500 the check against 4000 fails and returns null. With cash 5000 it passes, and the
        // amount handed in is returned as entered, not as the remainder.
        cash >= t - covered -> SplitResult(SplitPayment.method(card, wallet), cashGiven)
        else -> null
    }
}

/**
 * Split-payment dialog with an on-screen numpad. The cashier enters how much is paid
 * on the card (and, when enabled, on the mobile wallet); the cash-given box defaults
 * to the remainder when no amount is entered.
 *
 * [onPay] receives the payment method and the cash handed in (0.0 when no cash is
 * taken). Cancel only closes.
 */
@Composable
fun SplitPaymentDialog(
    grandTotal: Double,
    currencySymbol: String = "OMR",
    language: AppLanguage = AppLanguage.ENGLISH,
    onPay: (String, Double) -> Unit,
    onDismiss: () -> Unit,
    showWallet: Boolean = false,
    /** Pre-fill the card leg. */
    initialCard: Double = 0.0,
    initialWallet: Double = 0.0,
    title: String? = null,
) {
    // A prefill is shown with three decimals only when it is above half a thousandth. Otherwise
    // the draft starts empty and is displayed as "0".
    var onCard by remember { mutableStateOf(if (initialCard > 0.0005) "%.3f".format(Locale.US, initialCard) else "") }
    var onWallet by remember { mutableStateOf(if (initialWallet > 0.0005) "%.3f".format(Locale.US, initialWallet) else "") }
    var cashGiven by remember { mutableStateOf("") } // empty ⇒ defaults to the remainder
    // Field index used by editFocused, fieldOrder and the highlight: 0 card, 1 wallet, 2 cash
    // given.
    var active by remember { mutableStateOf(0) } // 0 card, 1 wallet, 2 cash given
    var fresh by remember { mutableStateOf(true) } // overwrite mode on a freshly-focused line (touch)

    // An empty or unparseable draft, such as a lone ".", counts as 0.0.
    fun num(s: String): Double = CurrencyUtils.round3(CurrencyUtils.parseAmount(s) ?: 0.0)
    fun money(v: Double) = CurrencyUtils.formatAmount(v, currencySymbol)

    val card = num(onCard)
    // When the wallet is hidden its draft is ignored, even if initialWallet filled it in.
    val wallet = if (showWallet) num(onWallet) else 0.0
    // The cash still owed is clamped at zero, so an over-collected card and wallet shows 0 cash to
    // take rather than a negative amount.
    val cashAmount = CurrencyUtils.round3((grandTotal - card - wallet).coerceAtLeast(0.0))
    // An empty cash draft tenders exactly the remainder, so change starts at 0 and a split whose
    // card and wallet do not exceed the total is payable without typing any cash.
    val tendered = if (cashGiven.isEmpty()) cashAmount else num(cashGiven)
    // A negative change means the customer is short. For example, 3.500 given against 4.000 owed
    // gives -0.500.
    val change = CurrencyUtils.round3(tendered - cashAmount)
    // Card + mobile wallet exceeding the total is flagged as an error.
    val overCollected = Math.round((card + wallet) * 1000) > Math.round(grandTotal * 1000)
    // Recomputed on every recomposition. Null disables the confirm button and turns Enter into a
    // no-op.
    val result = splitResult(grandTotal, card, tendered, wallet)

    // Touch-entry model: a tap/Tab selects a field and flags it FRESH, and the FIRST key
    // typed into a fresh field REPLACES its content. After that each key APPENDS to the
    // focused field.
    fun editFocused(change: (String) -> String) {
        // A fresh field starts from empty. After tapping a card box showing "5.000", pressing 7
        // gives "7", not "5.0007".
        val base = if (fresh) "" else when (active) { 0 -> onCard; 1 -> onWallet; else -> cashGiven }
        fresh = false
        val next = change(base)
        // Keep a valid incremental entry: at most one decimal separator and at most 3
        // decimal places (reject the press instead of storing a malformed draft).
        val dots = next.count { it == '.' }
        val frac = next.substringAfter('.', "")
        // A rejected press still clears fresh, because that happens before the check. "1.234"
        // followed by 5, or a second ".", leaves the draft as it was.
        if (dots <= 1 && frac.length <= 3) {
            when (active) { 0 -> onCard = next; 1 -> onWallet = next; else -> cashGiven = next }
        }
    }
    // Does nothing while the split is invalid, so a stray Enter cannot report a bad payment.
    fun pay() {
        result?.let { onPay(it.method, it.cashGiven) }
    }

    val focusRequester = remember { FocusRequester() }
    // Focus the dialog shortly after it opens so hardware keys reach it.
    LaunchedEffect(Unit) {
        // The short wait gives the dialog content time to be placed before focus is requested. Any
        // exception from requestFocus is swallowed, and touch entry keeps working.
        delay(100)
        runCatching { focusRequester.requestFocus() }
    }

    // Sequential field cycle for Tab. Hardware Enter pays when a valid split is ready.
    val fieldOrder = if (showWallet) listOf(0, 1, 2) else listOf(0, 2)
    fun handleKey(e: KeyEvent): Boolean {
        // Only key-down is handled, so each press edits once. Key-up events are passed on.
        if (e.type != KeyEventType.KeyDown) return false
        when (e.key) {
            Key.Enter, Key.NumPadEnter -> { pay(); return true }
            Key.Tab -> {
                // Tab wraps around: without the wallet it goes 0 → 2 → 0. An index missing from
                // the list gives indexOf -1, which maps to the first field.
                active = fieldOrder[(fieldOrder.indexOf(active) + 1) % fieldOrder.size]
                fresh = true
                return true
            }
            // Clearing fresh first makes Backspace trim the existing entry instead of wiping it.
            Key.Backspace -> { fresh = false; editFocused { it.dropLast(1) }; return true }
        }
        val c = e.utf16CodePoint.toChar()
        // Direct keyboard entry: only a digit or '.' appends.
        if (c.isDigit() || c == '.') { editFocused { it + c }; return true }
        // Any other key is left unhandled so it can propagate.
        return false
    }

    // Dismissing only runs onDismiss and never reaches onPay.
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Payments, null, Modifier.padding(end = 8.dp), tint = MaterialTheme.colorScheme.primary)
                // A caller-supplied title wins. Otherwise the wording follows whether the wallet
                // leg is shown.
                Text(
                    title ?: if (showWallet) tr(language, "Cash + Card + Mobile payment", "نقداً + بطاقة + محفظة", "ক্যাশ + কার্ড + মোবাইল পেমেন্ট")
                    else tr(language, "Cash + Card payment", "الدفع نقداً + بطاقة", "ক্যাশ + কার্ড পেমেন্ট"),
                    fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
            }
        },
        content = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .widthIn(min = 400.dp, max = 520.dp)
                    // Focusable so hardware keys (digits, Tab, Backspace, Enter) reach the key handler.
                    .focusRequester(focusRequester)
                    .focusable()
                    .onPreviewKeyEvent { handleKey(it) },
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Grand Total strip.
                Card(
                    Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                ) {
                    // Read-only reference line showing the full bill that the legs below must add
                    // up to.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(AppStrings.grandTotalLabel(language), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                        Text(money(grandTotal), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                    }
                }

                // Card amount (editable)
                AmountBox(
                    icon = Icons.Default.CreditCard,
                    label = tr(language, "On the card", "على البطاقة", "কার্ডে"),
                    value = onCard.ifEmpty { "0" }, currency = currencySymbol, tint = Color(0xFF2563EB),
                    highlighted = active == 0, onClick = { active = 0; fresh = true },
                )
                // Mobile-wallet amount (editable) — only when the mobile wallet is accepted.
                if (showWallet) {
                    // Shown only when showWallet is true, which matches the wallet value being
                    // counted at all.
                    AmountBox(
                        icon = Icons.Default.PhoneAndroid,
                        label = tr(language, "On the mobile wallet", "على المحفظة", "মোবাইল ওয়ালেটে"),
                        value = onWallet.ifEmpty { "0" }, currency = currencySymbol, tint = Color(0xFF7C3AED),
                        highlighted = active == 1, onClick = { active = 1; fresh = true },
                    )
                }
                // Cash given (editable; defaults to the remainder)
                AmountBox(
                    icon = Icons.Default.Payments,
                    label = tr(language, "Cash given", "النقد المستلم", "ক্যাশ দিয়েছে"),
                    value = if (cashGiven.isEmpty()) CurrencyUtils.formatAmount(cashAmount, "").trim() else cashGiven,
                    currency = currencySymbol,
                    tint = Color(0xFF059669),
                    highlighted = active == 2, onClick = { active = 2; fresh = true },
                )

                // Cash to take (the remainder) and the change / short status.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Shows the clamped remainder (cashAmount), not what was tendered.
                    Text(
                        tr(language, "Cash to take", "النقد المطلوب", "ক্যাশ নিতে হবে") + ": " + money(cashAmount),
                        fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        when {
                            // Over-collection is checked first, so it hides any short or change
                            // figure while card plus wallet exceed the bill.
                            overCollected -> tr(language, "More than the bill", "أكثر من الفاتورة", "বিলের চেয়ে বেশি")
                            // Shown as a positive amount: change -0.500 reads as short 0.500.
                            change < 0 -> tr(language, "Short", "ناقص", "কম") + " " + money(-change)
                            else -> AppStrings.changeDueLabel(language) + ": " + money(change)
                        },
                        color = if (overCollected || change < 0) MaterialTheme.colorScheme.error else Color(0xFF2E7D32),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // On-screen numpad for touch entry.
                listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf(".", "0", "C")).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // Numpad keys go through editFocused like typed keys, so both kinds of
                        // entry get the same decimal checks. "C" replaces the draft with empty,
                        // which returns a cash field to its remainder default.
                        row.forEach { key ->
                            Button(
                                onClick = { if (key == "C") editFocused { "" } else editFocused { it + key } },
                                modifier = Modifier.weight(1f).height(44.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (key == "C") MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant,
                                    contentColor = if (key == "C") MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                                ),
                            ) { Text(key, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
                // Works like hardware Backspace, clearing fresh so only the last character is
                // removed.
                OutlinedButton(
                    onClick = { fresh = false; editFocused { it.dropLast(1) } },
                    modifier = Modifier.fillMaxWidth().height(36.dp),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Backspace, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
                    Text(tr(language, "Backspace", "مسح حرف", "একটি অক্ষর মুছুন"))
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { pay() }, enabled = result != null,
                // Fixed green regardless of the theme palette.
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32), contentColor = Color.White),
            ) {
                // This button is enabled only while splitResult accepts the current entry.
                Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(AppStrings.completeCashPaymentAndPrint(language))
            }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text(AppStrings.cancel(language)) } },
    )
}

/**
 * Display-only row for one leg. It holds no state, and a tap just runs onClick, which the dialog
 * uses to select the field and mark it fresh.
 */
@Composable
private fun AmountBox(icon: ImageVector, label: String, value: String, currency: String, tint: Color, highlighted: Boolean, onClick: () -> Unit) {
    // The selected leg gets a faint fill of its own tint and a thicker, tinted border. Other legs
    // use the theme surface with a thin outline.
    val bg = if (highlighted) tint.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surface
    val border = BorderStroke(if (highlighted) 2.dp else 1.dp, if (highlighted) tint else MaterialTheme.colorScheme.outlineVariant)
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = bg, border = border) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = tint); Spacer(Modifier.width(10.dp))
            Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // The draft text is shown as typed, for example "12." while a decimal is being
            // entered, followed by the currency symbol.
            Text(value + " " + currency, color = tint, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}
