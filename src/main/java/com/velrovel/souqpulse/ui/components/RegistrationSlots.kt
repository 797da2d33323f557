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
internal object RegistrationSlots {
    /**
     * maxLines = 1 limits this label to one line, which matters when the Arabic or Bangla wording
     * is longer than the English.
     */
    internal val newShopTitle: @Composable () -> Unit = {
        Text(text = tr("New shop", "متجر جديد", "নতুন দোকান"), maxLines = 1)
    }

    internal val existingAccountTitle: @Composable () -> Unit = {
        Text(text = tr("I already have an account", "لدي حساب بالفعل", "আমার অ্যাকাউন্ট আছে"), maxLines = 1)
    }

    internal val storeNameLabel: @Composable () -> Unit = {
        Text(text = tr("Store / Company Name", "اسم المتجر / الشركة", "দোকান / কোম্পানির নাম"))
    }

    /**
     * The named arguments show tr's parameter order (en, ar, bn), which the
     * positional calls in this object follow.
     */
    internal val arabicShopNameLabel: @Composable () -> Unit = {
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
    internal val smallKeyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Key, contentDescription = null,
            modifier = Modifier
                .size(18.dp)
        )
    }

    internal val phoneNumberLabel: @Composable () -> Unit = {
        Text(text = tr("Phone Number", "رقم الهاتف", "ফোন নম্বর"))
    }

    internal val crNumberLabel: @Composable () -> Unit = {
        Text(text = tr("CR Number", "رقم السجل التجاري", "সিআর নম্বর"))
    }

    internal val storeAddressLabel: @Composable () -> Unit = {
        Text(text = tr("Store Address", "عنوان المتجر", "দোকানের ঠিকানা"))
    }

    internal val emailAddressLabel: @Composable () -> Unit = {
        Text(text = tr("Email Address", "البريد الإلكتروني", "ইমেইল ঠিকানা"))
    }

    internal val emailIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Email, contentDescription = null)
    }

    internal val lockIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Lock, contentDescription = null)
    }

    internal val adminUsernameLabel: @Composable () -> Unit = {
        Text(text = tr("Admin Username", "اسم مستخدم المدير", "অ্যাডমিন ইউজারনেম"))
    }

    internal val personIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Person, contentDescription = null)
    }

    internal val pinLabel: @Composable () -> Unit = {
        Text(text = tr("4-digit PIN", "رمز من 4 أرقام", "৪ সংখ্যার পিন"))
    }

    /**
     * The eight-digit length appears only in this wording; nothing here checks what is entered.
     */
    internal val supportCodeLabel: @Composable () -> Unit = {
        Text(
            text = tr(
                en = "8-digit code from GPOS support",
                ar = "رمز من 8 أرقام من دعم GPOS",
                bn = "GPOS সাপোর্টের ৮ সংখ্যার কোড"
            )
        )
    }

    internal val keyIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Key, contentDescription = null)
    }

    /**
     * The RowScope receiver lets this lambda fill a slot whose content is laid out in a Row, such
     * as a button's content, although no RowScope member is used.
     */
    internal val backToLoginButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = tr("Back to login", "العودة لتسجيل الدخول", "লগইনে ফিরে যান"))
    }

    /**
     * This text is fixed rather than passed through tr, so all three languages see the same six
     * centred bullets across the full width.
     */
    internal val bulletsPlaceholder: @Composable () -> Unit = {
        Text(
            text = "• • • • • •", modifier = Modifier
                .fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }

    /**
     * Like the back-to-login content, this needs a RowScope slot.
     */
    internal val changeDetailsButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = tr("Change details", "تعديل البيانات", "তথ্য বদলান"))
    }
}
