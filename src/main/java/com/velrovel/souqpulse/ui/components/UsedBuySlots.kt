/*
 * Holds fixed composable content blocks for a dialog about buying used items and about returning
 * or deleting those purchases: icons, field labels, placeholders and button rows. Each block is
 * created once and reused, so callers pass the same instance on every recomposition instead of
 * building a new lambda. None of the blocks reads outside state. All visible wording goes through
 * tr with English, Arabic and Bengali text, and because tr is called inside each body, the wording
 * is picked when the block is composed, not when the value is created.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.tr

/**
 * Every member is a read-only lambda, so sharing this one object across screens carries no
 * per-call data.
 */
internal object UsedBuySlots {

    /**
     * JvmField exposes the lambda as a plain static field with no getter. The RowScope receiver
     * means it can only fill a Row-based slot such as button content; the 6 dp spacer sets the gap
     * between the 18 dp icon and the bold label.
     */
    @JvmField
    val newPurchaseButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(tr("New purchase", "شراء جديد", "নতুন কেনা"), fontWeight = FontWeight.Bold) }

    /**
     * Unlike the search icon in searchIcon, which passes null, this Close icon has a translated
     * content description, so accessibility services can announce it.
     */
    @JvmField
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, tr("Close", "إغلاق", "বন্ধ")) }

    @JvmField
    val searchPlaceholder: @Composable () -> Unit = { Text(tr("Search seller, phone, ID no, item or IMEI…", "ابحث بالبائع أو الهاتف أو رقم البطاقة أو الصنف…", "বিক্রেতা, ফোন, আইডি নং, আইটেম বা IMEI দিয়ে খুঁজুন…")) }

    @JvmField
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }

    @JvmField
    val buyUsedItemButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Buy a used item", "شراء غرض مستعمل", "পুরাতন মাল কিনুন")) }

    @JvmField
    val confirmReturnButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Return", "إرجاع", "ফেরত দিন")) }

    @JvmField
    val cancelReturnButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Cancel", "إلغاء", "বাতিল")) }

    /**
     * The tint is a fixed color literal rather than a theme color, so it does not change with the
     * color scheme. returnButtonContent uses the same literal for both its icon and its text so they match.
     */
    @JvmField
    val returnDialogIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Undo, null, tint = Color(0xFFDC2626)) }

    @JvmField
    val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Delete", "حذف", "মুছুন")) }

    @JvmField
    val cancelDeleteButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Cancel", "إلغاء", "বাতিল")) }

    /**
     * This is the confirmation text for deleting a returned purchase. It tells the user that only
     * the seller details and ID pictures go, because money and stock were already reversed at
     * return time.
     */
    @JvmField
    val deleteReturnedPurchaseText: @Composable () -> Unit = { Text(tr("This returned purchase is removed from the list: the seller's details and ID pictures are deleted. Nothing else changes (its money and stock were already undone when it was returned).", "يُحذف الشراء المُرجع من القائمة مع بيانات البائع وصور البطاقة. لا شيء آخر يتغير.", "ফেরত দেওয়া এই কেনাটা তালিকা থেকে মুছে যাবে: বিক্রেতার তথ্য ও আইডির ছবি মুছবে। আর কিছু বদলাবে না (ফেরত দেওয়ার সময়ই টাকা ও স্টক ঠিক হয়ে গেছে)।")) }

    /**
     * Blocks labelsButtonContent to returnButtonContent share one layout: a 16 dp icon, a 6 dp spacer and a bold label. The "PDF"
     * label in pdfButtonContent skips tr, so it reads the same in every language.
     */
    @JvmField
    val labelsButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.QrCode2, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text(tr("Labels", "ملصقات", "লেবেল"), fontWeight = FontWeight.Bold) }

    @JvmField
    val pdfButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.PictureAsPdf, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("PDF", fontWeight = FontWeight.Bold) }

    @JvmField
    val editButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Edit, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text(tr("Edit", "تعديل", "এডিট"), fontWeight = FontWeight.Bold) }

    @JvmField
    val returnButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Filled.Undo, null, Modifier.size(16.dp), tint = Color(0xFFDC2626)); Spacer(Modifier.width(6.dp)); Text(tr("Return", "إرجاع", "ফেরত"), color = Color(0xFFDC2626), fontWeight = FontWeight.Bold) }

    /**
     * The color comes from the theme's error color, so unlike the fixed literal in returnDialogIcon it
     * follows the active color scheme.
     */
    @JvmField
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, tr("Delete", "حذف", "মুছুন"), tint = MaterialTheme.colorScheme.error) }

    @JvmField
    val buyFormCloseIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, tr("Close", "إغلاق", "বন্ধ")) }

    /**
     * A trailing * marks the required fields: name, phone, ID number and item. Nationality,
     * address, IMEI, condition, quantity and note carry no mark.
     */
    @JvmField
    val sellerNameLabel: @Composable () -> Unit = { Text(tr("Seller's full name *", "اسم البائع الكامل *", "বিক্রেতার পুরো নাম *")) }

    @JvmField
    val phoneLabel: @Composable () -> Unit = { Text(tr("Phone *", "الهاتف *", "ফোন *")) }

    @JvmField
    val idNumberLabel: @Composable () -> Unit = { Text(tr("ID number *", "رقم البطاقة *", "আইডি নম্বর *")) }

    @JvmField
    val nationalityLabel: @Composable () -> Unit = { Text(tr("Nationality", "الجنسية", "জাতীয়তা")) }

    @JvmField
    val addressLabel: @Composable () -> Unit = { Text(tr("Address", "العنوان", "ঠিকানা")) }

    @JvmField
    val itemLabel: @Composable () -> Unit = { Text(tr("Item *", "الصنف *", "আইটেম *")) }

    @JvmField
    val itemPlaceholder: @Composable () -> Unit = { Text(tr("e.g. iPhone 12, 128 GB", "مثال: آيفون 12", "যেমন: iPhone 12, 128 GB")) }

    @JvmField
    val removeItemIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, tr("Remove", "إزالة", "সরান"), tint = MaterialTheme.colorScheme.error) }

    @JvmField
    val serialLabel: @Composable () -> Unit = { Text(tr("IMEI / serial", "IMEI / الرقم التسلسلي", "IMEI / সিরিয়াল")) }

    @JvmField
    val conditionLabel: @Composable () -> Unit = { Text(tr("Condition", "الحالة", "অবস্থা")) }

    @JvmField
    val conditionPlaceholder: @Composable () -> Unit = { Text(tr("Good", "جيد", "ভালো")) }

    @JvmField
    val qtyLabel: @Composable () -> Unit = { Text(tr("Qty", "الكمية", "পরিমাণ")) }

    @JvmField
    val addItemButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(tr("Add another item", "إضافة صنف آخر", "আরেকটি আইটেম যোগ করুন")) }

    @JvmField
    val noteLabel: @Composable () -> Unit = { Text(tr("Note", "ملاحظة", "নোট")) }

    /**
     * Cancel appears three times, in cancelReturnButtonContent, cancelDeleteButtonContent and here, as separate values with
     * identical content. Each one is still created only once.
     */
    @JvmField
    val cancelBuyButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Cancel", "إلغاء", "বাতিল")) }

    /**
     * The error color here pairs this text with the error-tinted Remove icon in removeItemIcon.
     */
    @JvmField
    val removeItemButtonContent: @Composable RowScope.() -> Unit = { Text(tr("Remove", "إزالة", "সরান"), color = MaterialTheme.colorScheme.error) }

    /**
     * The File and Paste blocks use a narrower 4 dp gap and maxLines = 1, so a longer translated
     * label stays on one line instead of wrapping.
     */
    @JvmField
    val fileButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.FolderOpen, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(tr("File", "ملف", "ফাইল"), maxLines = 1) }

    @JvmField
    val pasteButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.ContentPaste, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(tr("Paste", "لصق", "পেস্ট"), maxLines = 1) }
}
