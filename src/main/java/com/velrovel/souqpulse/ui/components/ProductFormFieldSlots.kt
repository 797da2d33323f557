/*
 * Internal composables that supply the text, icons and messages for product form fields: an
 * Arabic-name label, a right-to-left Arabic sample, translate, remove and pick-date icons, a
 * date-format hint and placeholder, OK and Cancel labels, and expiry warnings. Localised strings
 * pass English, Arabic and Bengali variants to tr.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.utils.tr

// Text here resolves to this package's own Text composable (OmrText.kt).

@Composable
internal fun ProductNameArabicLabel() {
    Text(tr("Product Name (Arabic)", "اسم المنتج (عربي)", "পণ্যের নাম (আরবি)"))
}

@Composable
internal fun OmaniSweetText() {
    // The text direction is forced to right-to-left on a copy of the inherited style, so the
    // Arabic sample keeps its order even under a left-to-right layout while the other style
    // settings stay as they are.
    Text(
        "حلوى عمانية",
        style = LocalTextStyle.current.copy(textDirection = TextDirection.Rtl)
    )
}

@Composable
internal fun TranslateAgainIcon() {
    Icon(
        Icons.Default.Translate,
        contentDescription = tr("Translate again", "ترجمة مرة أخرى", "আবার অনুবাদ করুন")
    )
}

@Composable
internal fun RemoveIcon() {
    // Sized to 18dp and tinted with the theme's error colour.
    Icon(
        Icons.Default.Close,
        contentDescription = tr("Remove", "إزالة", "সরিয়ে দিন"),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

@Composable
internal fun DateFormatHint() {
    Text(tr("Use YYYY-MM-DD", "استخدم YYYY-MM-DD", "YYYY-MM-DD আকারে দিন"))
}

@Composable
internal fun DateFormatPlaceholder() {
    // Not passed through tr, so the pattern reads the same in every language.
    Text("YYYY-MM-DD")
}

@Composable
internal fun CloseIcon16() {
    // A null content description makes accessibility services skip this icon.
    Icon(Icons.Default.Close, null, modifier = Modifier.size(16.dp))
}

@Composable
internal fun PickDateIcon() {
    Icon(
        Icons.Default.CalendarMonth,
        contentDescription = tr("Pick date", "اختر التاريخ", "তারিখ বাছাই"),
        tint = MaterialTheme.colorScheme.primary
    )
}

@Composable
internal fun RowScope.OkButtonLabel() {
    Text(tr("OK", "موافق", "ঠিক আছে"))
}

@Composable
internal fun RowScope.CancelButtonLabel() {
    Text(tr("Cancel", "إلغاء", "বাতিল"))
}

@Composable
internal fun ExpiryBeforeIssueError() {
    Text(
        tr(
            "Expiry is before the issue date",
            "الانتهاء قبل تاريخ الإنتاج",
            "মেয়াদ শেষ ইস্যু তারিখের আগে"
        )
    )
}

@Composable
internal fun AlreadyExpiredText() {
    // Error colour plus bold weight sets this message apart from plain text.
    Text(
        tr("Already expired", "منتهي الصلاحية", "মেয়াদ শেষ হয়ে গেছে"),
        color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.Bold
    )
}
