/*
 * Renders the subscription status UI from a SubscriptionGuard.Info value: a compact badge, a
 * details dialog, a full "expired" lock card, and an unrelated dismissible promo bar. Every
 * composable is stateless and derives what it shows by passing the Info to SubscriptionGuard.state
 * and SubscriptionGuard.daysLeft, leaving all actions to caller callbacks. The dialog and lock
 * card share PayButton and RenewText, and both use a nullable onPay to choose between a payment
 * action and the plain renew contact or recheck path. Every user-facing string goes through tr
 * with English, Arabic and Bengali variants.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.utils.SubscriptionGuard
import com.velrovel.souqpulse.utils.tr

/**
 * File-private accents shared by the badge, dialog, lock card and news bar: Amber for the warning
 * state and remaining days, Red for expired states.
 */
private val Amber = Color(0xFFD97706)
private val Red = Color(0xFFDC2626)

/**
 * Clickable subscription status badge. Hidden while the subscription is healthy
 * or when no day count is available.
 */
@Composable
fun SubscriptionBadge(info: SubscriptionGuard.Info?, onClick: () -> Unit) {
    // State is computed once per composition and drives visibility, colour, icon and label below.
    val state = SubscriptionGuard.state(info)
    // Returning early from a composable emits nothing, so the badge takes no space when there is
    // nothing to warn about.
    if (state == SubscriptionGuard.State.NONE || state == SubscriptionGuard.State.OK) return
    // A null day count also hides the badge even in a warning or expired state, so every label
    // below can rely on a non-null days value.
    val days = SubscriptionGuard.daysLeft(info) ?: return
    // Only WARNING is amber; GRACE, LOCKED and any other state fall through to red.
    val color = if (state == SubscriptionGuard.State.WARNING) Amber else Red
    // The else branch covers LOCKED and any other remaining state, and shows no day count.
    val label = when (state) {
        // Zero days gets its own "ends today" wording instead of "ends in 0 days".
        SubscriptionGuard.State.WARNING ->
            if (days == 0L) tr("Subscription ends today", "ينتهي الاشتراك اليوم", "আজ সাবস্ক্রিপশন শেষ")
            else tr("Subscription ends in $days days", "ينتهي الاشتراك خلال $days أيام", "$days দিন পর সাবস্ক্রিপশন শেষ")
        SubscriptionGuard.State.GRACE -> {
            // Traced through the arithmetic, days = -1 gives left = 3 + (-1) + 1 = 3, and days =
            // -3 gives 1.
            val left = 3 + days + 1
            tr("Subscription expired — sales stop in $left days",
                "انتهى الاشتراك — يتوقف البيع خلال $left أيام",
                "মেয়াদ শেষ — $left দিন পর বিক্রি বন্ধ হবে")
        }
        else -> tr("Subscription expired — sales locked",
            "انتهى الاشتراك — البيع متوقف", "মেয়াদ শেষ — বিক্রি বন্ধ")
    }
    // Surface with onClick makes the whole badge tappable; fill and border reuse the state colour
    // at low alpha.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.5f)),
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // LOCKED shows a lock icon, while WARNING and GRACE show the calendar icon.
            Icon(
                if (state == SubscriptionGuard.State.LOCKED) Icons.Default.Lock
                else Icons.Default.EventBusy,
                null, Modifier.size(18.dp), tint = color,
            )
            Spacer(Modifier.width(6.dp))
            Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Subscription details with an optional pay-to-renew action. */
@Composable
fun SubscriptionDialog(
    info: SubscriptionGuard.Info?,
    onRecheck: () -> Unit,
    onDismiss: () -> Unit,
    onPay: (() -> Unit)? = null,
) {
    // Read once outside the slot lambdas so the body text and its colour agree on the same value.
    val days = SubscriptionGuard.daysLeft(info)
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                tr("Subscription", "الاشتراك", "সাবস্ক্রিপশন"),
                fontWeight = FontWeight.Bold,
            )
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Plan and package lines are omitted entirely when null or blank.
                info?.plan?.takeIf { it.isNotBlank() }?.let {
                    Text("${tr("Plan", "الخطة", "প্ল্যান")}: $it", fontWeight = FontWeight.SemiBold)
                }
                info?.packageName?.takeIf { it.isNotBlank() }?.let {
                    Text("${tr("Package", "الباقة", "প্যাকেজ")}: $it",
                        fontWeight = FontWeight.SemiBold)
                }
                // Unlike plan and package, the end date line always appears, with a dash when the
                // date is missing or blank.
                Text(
                    "${tr("Valid until", "صالح حتى", "মেয়াদ")}: ${info?.end?.takeIf { it.isNotBlank() } ?: "—"}",
                    fontWeight = FontWeight.SemiBold,
                )
                // A null day count drops this line; zero counts as days left, not expired.
                if (days != null) {
                    // Negative counts are negated for display, e.g. days = -4 reads "Expired 4
                    // days ago".
                    val text = when {
                        days >= 0 -> tr("$days days left", "متبقي $days يوم",
                            "আর $days দিন বাকি")
                        else -> tr("Expired ${-days} days ago", "انتهى منذ ${-days} يوم",
                            "${-days} দিন আগে মেয়াদ শেষ")
                    }
                    // Amber for zero or more days left, red once the count goes negative.
                    Text(text, color = if (days >= 0) Amber else Red, fontWeight = FontWeight.Bold)
                }
                // Renew contact and payment instructions are always appended to the dialog body,
                // whether or not onPay is given.
                RenewText(info)
            }
        },
        confirmButton = {
            if (onPay != null) {
                // The dialog is dismissed before the payment callback runs.
                PayButton(onClick = { onDismiss(); onPay() })
            } else {
                // Without a payment action the confirm slot becomes a recheck, calling onRecheck
                // and then closing the dialog.
                Button(onClick = { onRecheck(); onDismiss() },
                    shape = RoundedCornerShape(10.dp)) {
                    Text(tr("Check again", "إعادة التحقق", "আবার যাচাই"))
                }
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(10.dp)) {
                Text(tr("Close", "إغلاق", "বন্ধ করুন"))
            }
        },
    )
}

/* ------------------------- Promo / news bar ------------------------- */

/** Promotional bar with a title, an optional body and a close button. */
@Composable
fun GposNewsBar(title: String, body: String, onClose: () -> Unit) {
    // Full-width bar with fixed warm colours, independent of the theme and of subscription state.
    Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFFEF3C7)) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Campaign, null, Modifier.size(22.dp), tint = Amber)
            Spacer(Modifier.width(10.dp))
            // Weight lets the text column take the remaining width, keeping the close button at
            // the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = Color(0xFF92400E), fontWeight = FontWeight.Bold)
                // A blank body is skipped; long bodies are capped at three lines.
                if (body.isNotBlank())
                    Text(body, color = Color(0xFF78350F), fontSize = 13.sp, maxLines = 3)
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, null, tint = Color(0xFF795548))
            }
        }
    }
}

/** Primary pay-to-renew button. */
@Composable
private fun PayButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Shared by the dialog confirm slot and the lock card; the modifier parameter lets the card
    // stretch it to full width and 48dp height.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF0070BA),
        ),
    ) {
        Icon(Icons.Default.CreditCard, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(tr("Pay to renew", "ادفع للتجديد", "পরিশোধ করে নবায়ন করুন"),
            fontWeight = FontWeight.Bold)
    }
}

/** Support contact + optional offline "how to pay" instructions block. */
@Composable
private fun RenewText(info: SubscriptionGuard.Info?) {
    // The contact line always renders, falling back to a fixed name when support is null or blank.
    val contact = tr("To renew, contact", "للتجديد تواصل مع", "নবায়নের জন্য যোগাযোগ করুন")
    Text(
        "$contact: ${info?.support?.takeIf { it.isNotBlank() } ?: "Acme Trading"}",
        style = MaterialTheme.typography.bodyMedium,
    )
    // The whole "How to pay" block is skipped unless payInfo has non-blank text.
    info?.payInfo?.takeIf { it.isNotBlank() }?.let { pay ->
        Text(
            tr("How to pay", "طريقة الدفع", "কীভাবে পেমেন্ট করবেন"),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each non-blank line becomes a bullet, so "A\n\nB" yields two bullets and the empty line
        // is dropped.
        pay.lines().filter { it.isNotBlank() }.forEach { line ->
            Text("• $line", style = MaterialTheme.typography.bodySmall)
        }
    }
    // This reassurance note is always shown after the contact and payment details.
    Text(
        tr(
            "Your sales, products and dues are safe. Selling starts again as soon as the subscription is renewed.",
            "مبيعاتك ومنتجاتك وديونك محفوظة. يعود البيع فور تجديد الاشتراك.",
            "আপনার বিক্রি, পণ্য আর বাকির হিসাব নিরাপদ আছে। নবায়ন হলেই আবার বিক্রি চালু হবে।",
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Embedded "subscription expired" lock panel. Shows the red "expired" state,
 * a "Pay to renew" button (or the renew contact when no payment action is
 * given) and a recheck button.
 */
@Composable
fun SubscriptionLockedCard(
    info: SubscriptionGuard.Info?,
    onRecheck: () -> Unit,
    modifier: Modifier = Modifier,
    onPay: (() -> Unit)? = null,
) {
    // Unlike the badge, this card never checks state or daysLeft; it always presents the expired
    // look, so the caller decides when to show it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Red.copy(alpha = 0.08f),
        border = BorderStroke(1.5.dp, Red),
    ) {
        Column(
            Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Red.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.Lock, null, tint = Red) }

            Text(
                tr("Subscription expired", "انتهى الاشتراك", "সাবস্ক্রিপশনের মেয়াদ শেষ"),
                color = Red, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
            )
            // A null end date leaves an empty gap here rather than the dialog's dash, and a blank
            // one is printed as is.
            Text(
                "${tr("Ended on", "انتهى في", "শেষ হয়েছে")} ${info?.end ?: ""} — ${
                    tr("new sales are locked.", "البيع الجديد متوقف.", "নতুন বিক্রি বন্ধ।")
                }",
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // With a payment action the card shows the pay button only; the contact and payment
            // text appear only when onPay is null.
            if (onPay != null) {
                PayButton(
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    onClick = onPay,
                )
            } else {
                RenewText(info)
            }
            // The recheck button is always present, whichever branch above was taken.
            OutlinedButton(
                onClick = onRecheck,
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, Red),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Red),
            ) { Text(tr("I've paid — unlock now", "دفعت — افتح الآن", "পেমেন্ট করেছি — এখন খুলুন")) }
        }
    }
}
