/*
 * Holds fixed composable content blocks (a title, button labels and a close icon) that callers
 * pass into composable slots instead of building them inline. Every visible string goes through tr
 * with three variants in the same order, English first, so a new or changed label must supply all
 * three. Blocks typed RowScope.() -> Unit fit only row-scoped slots such as button content, while
 * the plain () -> Unit blocks fit any composable slot.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.tr

// Shared composable content used by the subscription dialog and its buttons.
object `ComposableSingletons$SubscriptionUiKt` {
    /**
     * Bold text with no RowScope receiver, so it can be placed in a non-row slot.
     */
    val `lambda$332295507$shared`: @Composable () -> Unit = {
        Text(
            text = tr("Your GPOS subscription", "اشتراك GPOS الخاص بك", "আপনার GPOS সাবস্ক্রিপশন"), fontWeight = FontWeight.Bold
        )
    }

    val `lambda$_1821437079$shared`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Check again", "تحقق مرة أخرى", "আবার দেখুন")
        )
    }

    /**
     * Plain-text label; keep its variants matching the close icon's contentDescription so both
     * read the same.
     */
    val `lambda$_190793720$shared`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Close", "إغلاق", "বন্ধ")
        )
    }

    /**
     * This block has no text beside the icon, so the icon carries its own contentDescription for
     * accessibility; the tint is a fixed ARGB value given as a Long.
     */
    val `lambda$_2030608902$shared`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = tr("Close", "إغلاق", "বন্ধ"),
            tint = Color(4287774734)
        )
    }

    /**
     * The icon's contentDescription is null because the text next to it already names the action;
     * the 6.dp Spacer separates the 18.dp icon from the text.
     */
    val `lambda$_1598111174$shared`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.CreditCard, contentDescription = null, modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = tr(
                "Renew — pay now",
                "جدّد — ادفع الآن",
                "\u09a8\u09ac\u09be\u09af\u09bc\u09a8 \u2014 \u098f\u0996\u09a8\u0987 \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f"
            ), fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same icon, Spacer and bold-text layout as the renew label, with a smaller 16.dp icon.
     */
    val `lambda$1940090858$shared`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = tr(
                "Renewed? Check again",
                "تم التجديد؟ تحقق مرة أخرى",
                "\u09a8\u09ac\u09be\u09af\u09bc\u09a8 \u09b9\u09af\u09bc\u09c7\u099b\u09c7? \u0986\u09ac\u09be\u09b0 \u09a6\u09c7\u0996\u09c1\u09a8"
            ), fontWeight = FontWeight.Bold
        )
    }
}
