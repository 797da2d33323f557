/*
 * Holds the fixed composable lambdas that the expenses tab displays, each created once when the
 * object is first initialised and then shared by every caller. Every label goes through tr with
 * English, Arabic and Bengali strings, so the text shown follows the language tr resolves. The
 * lambdas keep no state and need no call order.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrovel.souqpulse.utils.tr

// Shared composable lambdas used by the expenses tab; Text here is the package's own Text composable.
object ExpensesTabSlots {
    /**
     * The RowScope receiver means this can only be invoked inside a row-based slot. It shows plain
     * text with default styling.
     */
    val showAllButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = tr(
                en = "Show all",
                ar = "عرض الكل",
                bn = "সব দেখান"
            )
        )
    }

    /**
     * The label is bold, 13sp and tinted with the package's ExpenseRed.
     */
    val cancelExpenseButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = tr(
                en = "Cancel",
                ar = "إلغاء",
                bn = "বাতিল"
            ),
            color = ExpenseRed,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * It has no receiver, so it fits any slot that takes a plain composable. The trailing ellipsis
     * marks the text as a prompt.
     */
    val expenseSearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = tr(
                en = "Search by type, note, date or staff…",
                ar = "ابحث بالنوع أو الملاحظة أو التاريخ…",
                bn = "ধরন, নোট, তারিখ বা স্টাফ দিয়ে খুঁজুন…"
            )
        )
    }

    /**
     * A null contentDescription leaves the 18dp icon unannounced, so the label beside it carries
     * the meaning. The 8dp spacer keeps the icon apart from the text.
     */
    val addExpenseButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = tr(
                en = "Add expense",
                ar = "إضافة مصروف",
                bn = "খরচ যোগ করুন"
            ),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The null contentDescription makes the icon decorative only.
     */
    val expenseSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null
        )
    }

    /**
     * The LazyItemScope receiver makes this a lazy-list item. The message spans the full width
     * with 24dp vertical padding, centred and in the muted onSurfaceVariant colour.
     */
    val noExpensesMessage: @Composable LazyItemScope.() -> Unit = {
        val previous: String = tr(
            en = "No expenses in this period. Tap \"Add expense\" to write one down.",
            ar = "لا توجد مصروفات في هذه الفترة.",
            bn = "এই সময়ে কোনো খরচ নেই। \"খরচ যোগ করুন\" চেপে লিখে রাখুন।"
        )
        Text(text = previous, modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}
