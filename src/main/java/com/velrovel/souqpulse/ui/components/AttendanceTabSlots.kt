/*
 * Holds fixed composable lambdas for the attendance tab: text-field labels and placeholders,
 * button bodies, an info paragraph and edit/delete icons. Each lambda is a val on an object, so it
 * is built once when the object initializes and every read returns that same instance. @JvmField
 * exposes each one as a plain field instead of through a getter. Translated text passes English,
 * Arabic and Bengali variants to tr, while sample values stay as literal strings. The receiver
 * type decides where a lambda fits: RowScope for button content, ColumnScope for column content,
 * and plain () -> Unit for label, placeholder and icon slots.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.tr

/**
 * Shared composable content lambdas (labels, placeholders, button bodies, icons) used by the
 * attendance tab.
 */
object AttendanceTabSlots {

// ── Buttons, labels and placeholders ──

    @JvmField
    val checkNowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Check now", "تحقق الآن", "এখনই দেখুন"),
        )
    }

    /**
     * Lambdas without a receiver like this one fit the label and placeholder slots of Material
     * text fields. The starts/ends pair labels the start and end time fields.
     */
    @JvmField
    val startsLabel: @Composable () -> Unit = {
        Text(
            text = tr("Starts", "البداية", "শুরু"),
        )
    }

    /**
     * The sample 24-hour time is literal and untranslated, so it reads the same in all three
     * languages.
     */
    @JvmField
    val startsPlaceholder: @Composable () -> Unit = {
        Text(text = "09:00")
    }

    @JvmField
    val endsLabel: @Composable () -> Unit = {
        Text(
            text = tr("Ends", "النهاية", "শেষ"),
        )
    }

    @JvmField
    val endsPlaceholder: @Composable () -> Unit = {
        Text(text = "18:00")
    }

    /**
     * The label gives the unit, so the field it labels expects a count of minutes.
     */
    @JvmField
    val graceLabel: @Composable () -> Unit = {
        Text(
            text = tr("Grace (min)", "السماح (دقيقة)", "ছাড় (মিনিট)"),
        )
    }

    /**
     * The RowScope receiver lets this lambda fill a Button content slot. The 18 dp icon and a 4 dp
     * gap sit before the bold text in the row. The icon has a null contentDescription because the
     * text beside it already names the action.
     */
    @JvmField
    val addMachineButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = tr("Add machine", "إضافة جهاز", "মেশিন যোগ"),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The ColumnScope receiver places this help text inside a column. onSurfaceVariant with
     * bodySmall makes it read as secondary text. It explains that punches wait while offline and
     * are sent later.
     */
    @JvmField
    val ownerInfoContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = tr("The shop owner sees it at owner-portal.example → Attendance: who is in, who is late, who left early, with a day-by-day list. Punches reach the website while GPOS is open and the internet works; without internet they wait and go later.", "يرى المالك ذلك في owner-portal.example ← الحضور: من حضر ومن تأخر ومن غادر مبكراً مع قائمة يومية. تصل البصمات للموقع أثناء عمل GPOS والإنترنت، وبدون إنترنت تنتظر وتُرسل لاحقاً.", "মালিক এটা দেখবেন owner-portal.example → হাজিরা পেজে: কে আছে, কে দেরি করেছে, কে আগে গেছে, দিন অনুযায়ী তালিকা। GPOS চালু আর ইন্টারনেট থাকলে হাজিরা ওয়েবসাইটে যায়; ইন্টারনেট না থাকলে অপেক্ষা করে, পরে যায়।"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * This icon sets a contentDescription because the lambda has no text beside it to name the
     * action.
     */
    @JvmField
    val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = tr("Edit", "تعديل", "এডিট"),
        )
    }

    /**
     * Tinting with AttBad instead of the default content color sets delete apart from the edit
     * icon.
     */
    @JvmField
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = tr("Delete", "حذف", "ডিলিট"),
            tint = AttBad,
        )
    }

    @JvmField
    val machineNameLabel: @Composable () -> Unit = {
        Text(
            text = tr("Machine name", "اسم الجهاز", "মেশিনের নাম"),
        )
    }

    @JvmField
    val machineIpLabel: @Composable () -> Unit = {
        Text(
            text = tr("Machine IP", "IP الجهاز", "মেশিনের IP"),
        )
    }

    /**
     * The sample address is placeholder text only. It is not a value the field starts with.
     */
    @JvmField
    val machineIpPlaceholder: @Composable () -> Unit = {
        Text(text = "192.168.1.65")
    }

    @JvmField
    val portLabel: @Composable () -> Unit = {
        Text(
            text = tr("Port", "المنفذ", "পোর্ট"),
        )
    }

    @JvmField
    val userLabel: @Composable () -> Unit = {
        Text(
            text = tr("User", "المستخدم", "ইউজার"),
        )
    }

    @JvmField
    val passwordLabel: @Composable () -> Unit = {
        Text(
            text = tr("Password", "كلمة المرور", "পাসওয়ার্ড"),
        )
    }

    /**
     * One bold label covers both adding and updating, so a single button serves both cases.
     */
    @JvmField
    val addUpdateButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Add / update", "إضافة / تحديث", "যোগ / আপডেট"),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The text is not bold, so Cancel reads as weaker than the bold Add / update button.
     */
    @JvmField
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Cancel", "إلغاء", "বাতিল"),
        )
    }

// ── Date range labels ──

    @JvmField
    val fromLabel: @Composable () -> Unit = {
        Text(
            text = tr("From", "من", "থেকে"),
        )
    }

    /**
     * The To label pairs with From to mark the end of a date range.
     */
    @JvmField
    val toLabel: @Composable () -> Unit = {
        Text(
            text = tr("To", "إلى", "পর্যন্ত"),
        )
    }
}
