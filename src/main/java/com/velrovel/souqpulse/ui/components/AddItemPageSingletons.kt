/*
 * Holds the fixed composable content used by the add-item page's icons, labels, placeholders and
 * buttons, each stored as a lambda in an internal object. Each lambda is built once when the object first initializes, so every caller gets the same
 * instance instead of a new lambda on each recomposition. None of them closes over page state, so
 * the only things that vary at draw time are the text returned by tr and the colors and typography
 * read from MaterialTheme. The RowScope-typed values are meant to fill a button's row content,
 * while the plain ones fit icon, label and placeholder slots.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrovel.souqpulse.utils.tr

// Shared, capture-free content slots used by the add-item page.
internal object AddItemPageSingletons {
    /**
     * The three texts given to tr become the arrow's contentDescription, so screen readers
     * announce it even though the icon draws no text.
     */
    val backToInventoryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = tr(
                "Back to inventory",
                "العودة للمخزون",
                "ইনভেন্টরিতে ফিরুন"
            ),
        )
    }
    /**
     * Takes no parameters, so it always shows the same word regardless of which item is being
     * added.
     */
    val mainLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Main",
                "رئيسية",
                "মূল"
            )
        )
    }
    val searchCategoryLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Search / new category",
                "بحث / فئة جديدة",
                "খুঁজুন / নতুন ক্যাটাগরি"
            )
        )
    }
    /**
     * Unlike the button icons below, this icon has its own description, because no text is drawn
     * next to it here.
     */
    val addCategoryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = tr(
                "Add category",
                "إضافة فئة",
                "ক্যাটাগরি যোগ"
            ),
        )
    }
    /**
     * Uses a hard-coded green instead of a theme color, so it stays the same in light and dark
     * themes.
     */
    val nameFoundText: @Composable () -> Unit = {
        Text(
            tr(
                "Name found on our server \u2014 check it",
                "\u0648\u064f\u062c\u062f \u0627\u0644\u0627\u0633\u0645 \u0639\u0644\u0649 \u062e\u0627\u062f\u0645\u0646\u0627 \u2014 \u0631\u0627\u062c\u0639\u0647",
                "\u0986\u09ae\u09be\u09a6\u09c7\u09b0 \u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7 \u09a8\u09be\u09ae \u09aa\u09be\u0993\u09af\u09bc\u09be \u0997\u09c7\u099b\u09c7 \u2014 \u09a6\u09c7\u0996\u09c7 \u09a8\u09bf\u09a8"
            ),
            color = Color(0xFF059669),
        )
    }
    val barcodeLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Barcode \u2014 scan or type (empty = made for you)",
                "\u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f \u2014 \u0627\u0645\u0633\u062d \u0623\u0648 \u0627\u0643\u062a\u0628 (\u0641\u0627\u0631\u063a = \u062a\u0644\u0642\u0627\u0626\u064a)",
                "\u09ac\u09be\u09b0\u0995\u09cb\u09a1 \u2014 \u09b8\u09cd\u0995\u09cd\u09af\u09be\u09a8 \u0995\u09b0\u09c1\u09a8 \u09ac\u09be \u09b2\u09bf\u0996\u09c1\u09a8 (\u0996\u09be\u09b2\u09bf = \u0985\u099f\u09cb)"
            )
        )
    }
    /**
     * Runs with RowScope as receiver, so the icon, spacer and text are laid out side by side by
     * the caller's row. The 16dp icon plus a 4dp gap sits before the bold text. The icon has no
     * description, so the adjacent text is what gets read aloud.
     */
    val generateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            tr(
                "Generate",
                "توليد",
                "তৈরি"
            ), 
            fontWeight = FontWeight.Bold,
        )
    }
    val arabicNameLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Arabic name (automatic)",
                "\u0627\u0644\u0627\u0633\u0645 \u0627\u0644\u0639\u0631\u0628\u064a (\u062a\u0644\u0642\u0627\u0626\u064a)",
                "\u0986\u09b0\u09ac\u09bf \u09a8\u09be\u09ae (\u0985\u099f\u09cb)"
            )
        )
    }
    /**
     * maxLines = 1 keeps the label to a single line when the field is narrow, cutting off overflow
     * instead of wrapping.
     */
    val stockLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Stock",
                "المخزون",
                "স্টক"
            ),
            maxLines = 1,
        )
    }
    /**
     * The "0" is not passed through tr, so it is the same in every language. Its outline color is
     * read from the theme each time it composes.
     */
    val zeroPlaceholder: @Composable () -> Unit = {
        Text("0", color = MaterialTheme.colorScheme.outline)
    }
    /**
     * Colored with the theme's error color so it stands out as a warning.
     */
    val alreadyAddedText: @Composable () -> Unit = {
        Text(
            tr(
                "Already added",
                "تمت إضافته",
                "আগেই দেওয়া হয়েছে"
            ), 
            color = MaterialTheme.colorScheme.error,
        )
    }
    val scanOrTypeLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Scan or type, press Enter for the next",
                "امسح أو اكتب ثم Enter للتالي",
                "স্ক্যান/লিখে Enter চাপুন, পরেরটা আসবে"
            )
        )
    }
    /**
     * The "Remove" description is a single literal not sent through tr, so it is the same in every
     * language. The 14dp size keeps the icon small.
     */
    val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Remove", modifier = Modifier.size(14.dp))
    }
    /**
     * Adds 8dp horizontal and 2dp vertical padding around small label text, giving it room inside
     * whatever holds it.
     */
    val optionalLabel: @Composable () -> Unit = {
        Text(
            tr(
                "optional",
                "اختياري",
                "ঐচ্ছিক"
            ),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
    /**
     * Same row layout as the generate content but larger, with a 20dp icon, an 8dp gap and 16sp
     * bold text.
     */
    val saveAndAddNextButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            tr(
                "Save & add next",
                "حفظ وإضافة التالي",
                "সেভ করে পরেরটা"
            ),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
