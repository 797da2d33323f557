/*
 * Holds ready-made composable lambdas for the registration screen's labels, placeholders, icons
 * and button contents. Each one takes no input and reads no outside state, so a single instance
 * can be handed to any matching slot and reused on every recomposition. Wording comes from tr with
 * English, Arabic and Bangla variants in that order. Icons pass a null content description, so
 * accessibility services rely on nearby text. No call order matters.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.utils.tr

/*
 * Shared, non-capturing composable lambdas used by the registration screen.
 * Text here is the package's own Text from OmrText.kt.
 */
internal object `ComposableSingletons$RegistrationScreenKt` {
    /**
     * maxLines = 1 limits this label to one line, which matters when the Arabic or Bangla wording
     * is longer than the English.
     */
    internal val `lambda$-725971840`: @Composable () -> Unit = {
        Text(text = tr("New shop", "متجر جديد", "নতুন দোকান"), maxLines = 1)
    }

    internal val `lambda$575243433`: @Composable () -> Unit = {
        Text(text = tr("I already have an account", "لدي حساب بالفعل", "আমার অ্যাকাউন্ট আছে"), maxLines = 1)
    }

    internal val `lambda$2085252208`: @Composable () -> Unit = {
        Text(text = tr("Store / Company Name", "اسم المتجر / الشركة", "দোকান / কোম্পানির নাম"))
    }

    /**
     * The named arguments show tr's parameter order (en, ar, bn), which the
     * positional calls in this object follow.
     */
    internal val `lambda$115202535`: @Composable () -> Unit = {
        Text(
            text = tr(
                en = "Shop name in Arabic (optional)",
                ar = "اسم المتجر بالعربية (اختياري)",
                bn = "দোকানের আরবি নাম (ঐচ্ছিক)"
            )
        )
    }

    /**
     * The fixed 18 dp size makes this key icon smaller than the unsized key icon further down,
     * which keeps Icon's default size.
     */
    internal val `lambda$-705590927`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Key, contentDescription = null,
            modifier = Modifier
                .size(18.dp)
        )
    }

    internal val `lambda$227686996`: @Composable () -> Unit = {
        Text(text = tr("Phone Number", "رقم الهاتف", "ফোন নম্বর"))
    }

    internal val `lambda$-1393119349`: @Composable () -> Unit = {
        Text(text = tr("CR Number", "رقم السجل التجاري", "সিআর নম্বর"))
    }

    internal val `lambda$-133713560`: @Composable () -> Unit = {
        Text(text = tr("Store Address", "عنوان المتجر", "দোকানের ঠিকানা"))
    }

    internal val `lambda$-990918409`: @Composable () -> Unit = {
        Text(text = tr("Email Address", "البريد الإلكتروني", "ইমেইল ঠিকানা"))
    }

    internal val `lambda$1922619769`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Email, contentDescription = null)
    }

    internal val `lambda$-421114846`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Lock, contentDescription = null)
    }

    internal val `lambda$937459859`: @Composable () -> Unit = {
        Text(text = tr("Admin Username", "اسم مستخدم المدير", "অ্যাডমিন ইউজারনেম"))
    }

    internal val `lambda$-1338704491`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Person, contentDescription = null)
    }

    internal val `lambda$-482022404`: @Composable () -> Unit = {
        Text(text = tr("4-digit PIN", "رمز من 4 أرقام", "৪ সংখ্যার পিন"))
    }

    /**
     * The eight-digit length appears only in this wording; nothing here checks what is entered.
     */
    internal val `lambda$-1163878247`: @Composable () -> Unit = {
        Text(
            text = tr(
                en = "8-digit code from GPOS support",
                ar = "رمز من 8 أرقام من دعم GPOS",
                bn = "GPOS সাপোর্টের ৮ সংখ্যার কোড"
            )
        )
    }

    internal val `lambda$-543875557`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Key, contentDescription = null)
    }

    /**
     * The RowScope receiver lets this lambda fill a slot whose content is laid out in a Row, such
     * as a button's content, although no RowScope member is used.
     */
    internal val `lambda$785746280`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Back to login", "العودة لتسجيل الدخول", "লগইনে ফিরে যান"))
    }

    /**
     * This text is fixed rather than passed through tr, so all three languages see the same six
     * centred bullets across the full width.
     */
    internal val `lambda$219478567`: @Composable () -> Unit = {
        Text(
            text = "• • • • • •", modifier = Modifier
                .fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }

    /**
     * Like the back-to-login content, this needs a RowScope slot.
     */
    internal val `lambda$1261379839`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Change details", "تعديل البيانات", "তথ্য বদলান"))
    }
}
