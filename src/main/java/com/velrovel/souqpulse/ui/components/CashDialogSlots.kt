/*
 * Holds fixed pieces of the cash dialog's UI as composable lambda values: headings, field labels,
 * placeholders, helper text, icons and button contents. Each value is built once, when the object
 * is first used. It reads nothing but MaterialTheme colors and the result of tr, so callers can
 * pass the same instance into slots on every recomposition. Every text goes through tr with three
 * string arguments, the first of them English. Values typed RowScope.() -> Unit must run inside a
 * RowScope, such as a Material3 button's content slot. The rest fit plain slots, and none depends
 * on another being called first.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.utils.tr

// Shared, state-free composable lambdas used by the cash withdrawal dialog.
// Text here is the package's own Text composable.
object CashDialogSlots {

  /**
   * Bold heading whose English form names cash taken out of the machine. The cash-in heading below
   * has the same styling, so either can fill the same title slot.
   */
  val cashOutTitle: @Composable () -> Unit = {
    Text(
      tr(
        "Cash Out (machine)",
        "\u0633\u062d\u0628 \u0646\u0642\u062f\u064a",
        "\u0995\u09cd\u09af\u09be\u09b6 \u0986\u0989\u099f (\u09ae\u09c7\u09b6\u09bf\u09a8)"
      ),
      fontWeight = FontWeight.Bold
    )
  }

  val cashInTitle: @Composable () -> Unit = {
    Text(
      tr(
        "Cash In",
        "\u0625\u064a\u062f\u0627\u0639 \u0646\u0642\u062f\u064a",
        "\u0995\u09cd\u09af\u09be\u09b6 \u0987\u09a8"
      ),
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Uses the theme's primary color, matching the edit icon's tint below, so the text and icon look
   * like one control when placed side by side.
   */
  val editListTitle: @Composable () -> Unit = {
    Text(
      tr(
        "Edit list",
        "\u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0642\u0627\u0626\u0645\u0629",
        "\u09a4\u09be\u09b2\u09bf\u0995\u09be \u098f\u09a1\u09bf\u099f"
      ),
      color = MaterialTheme.colorScheme.primary,
      fontWeight = FontWeight.SemiBold
    )
  }

  /**
   * A null contentDescription leaves this icon out of accessibility announcements, which suits an
   * icon drawn next to its own text label.
   */
  val editListIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Edit,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = MaterialTheme.colorScheme.primary
    )
  }

  /**
   * The sample amount shows three digits after the point. This value only displays that example
   * and checks no input.
   */
  val amountPlaceholder: @Composable () -> Unit = {
    Text(
      tr(
        "e.g. 150.000",
        "\u0645\u062b\u0627\u0644: 150.000",
        "\u09af\u09c7\u09ae\u09a8: 150.000"
      )
    )
  }

  /**
   * Names the expected date pattern only; no parsing or validation happens in this lambda.
   */
  val dateLabel: @Composable () -> Unit = {
    Text(
      tr(
        "Date (yyyy-mm-dd)",
        "\u0627\u0644\u062a\u0627\u0631\u064a\u062e (\u0633\u0646\u0629-\u0634\u0647\u0631-\u064a\u0648\u0645)",
        "\u09a4\u09be\u09b0\u09bf\u0996 (yyyy-mm-dd)"
      )
    )
  }

  /**
   * Helper text for the date field: today's date is prefilled, and changing it to a past day makes
   * the entry show in that day's report.
   */
  val dateHelperText: @Composable () -> Unit = {
    Text(
      tr(
        "Today is filled in. Change it to write down money taken out or put in on an earlier day \u2014 it shows in the report of that date.",
        "\u0627\u0644\u064a\u0648\u0645 \u0645\u0643\u062a\u0648\u0628. \u063a\u064a\u0651\u0631\u0647 \u0644\u062a\u0633\u062c\u064a\u0644 \u0645\u0628\u0644\u063a \u0641\u064a \u064a\u0648\u0645 \u0633\u0627\u0628\u0642 \u2014 \u064a\u0638\u0647\u0631 \u0641\u064a \u062a\u0642\u0631\u064a\u0631 \u0630\u0644\u0643 \u0627\u0644\u062a\u0627\u0631\u064a\u062e.",
        "\u0986\u099c\u0995\u09c7\u09b0 \u09a4\u09be\u09b0\u09bf\u0996 \u09a6\u09c7\u0993\u09af\u09bc\u09be \u0986\u099b\u09c7\u0964 \u0986\u0997\u09c7\u09b0 \u0995\u09cb\u09a8\u09cb \u09a6\u09bf\u09a8\u09c7\u09b0 \u099f\u09be\u0995\u09be \u09a4\u09cb\u09b2\u09be \u09ac\u09be \u099c\u09ae\u09be \u09b2\u09bf\u0996\u09a4\u09c7 \u09a4\u09be\u09b0\u09bf\u0996 \u09ac\u09a6\u09b2\u09be\u09a8 \u2014 \u0993\u0987 \u09a4\u09be\u09b0\u09bf\u0996\u09c7\u09b0 \u09b0\u09bf\u09aa\u09cb\u09b0\u09cd\u099f\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7\u0964"
      )
    )
  }

  /**
   * Label for the field that asks for an admin credential, either a PIN or a password.
   */
  val adminPinLabel: @Composable () -> Unit = {
    Text(
      tr(
        "Admin PIN or Password",
        "\u0631\u0645\u0632 \u0627\u0644\u0645\u062f\u064a\u0631 \u0623\u0648 \u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631",
        "\u0985\u09cd\u09af\u09be\u09a1\u09ae\u09bf\u09a8 \u09aa\u09bf\u09a8 \u09ac\u09be \u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1"
      )
    )
  }

  /**
   * Lock icon without a description, so screen readers skip it.
   */
  val lockIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Lock, contentDescription = null)
  }

  /**
   * Same text as the RowScope value further down, but a separate instance that can be used in
   * another button.
   */
  val cancelEntryButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      tr(
        "Cancel",
        "\u0625\u0644\u063a\u0627\u0621",
        "\u09ac\u09be\u09a4\u09bf\u09b2"
      )
    )
  }

  /**
   * Unlike the decorative icons, this one carries a description from tr, so screen readers can
   * announce an icon-only control.
   */
  val moveTypeUpIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.ArrowUpward,
      contentDescription = tr(
        "Move up",
        "\u0644\u0644\u0623\u0639\u0644\u0649",
        "\u0989\u09aa\u09b0\u09c7"
      ),
      modifier = Modifier.size(18.dp)
    )
  }

  /**
   * Tinted with the theme's error color so removal stands apart from the other row icons.
   */
  val removeTypeIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Close,
      contentDescription = tr(
        "Remove",
        "\u062d\u0630\u0641",
        "\u09ae\u09c1\u099b\u09c1\u09a8"
      ),
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.error
    )
  }

  /**
   * Placeholder suggesting the kind of name a new type might have.
   */
  val newTypePlaceholder: @Composable () -> Unit = {
    Text(
      tr(
        "New type, e.g. Cleaning",
        "\u0646\u0648\u0639 \u062c\u062f\u064a\u062f\u060c \u0645\u062b\u0644 \u0627\u0644\u062a\u0646\u0638\u064a\u0641",
        "\u09a8\u09a4\u09c1\u09a8 \u09a7\u09b0\u09a8, \u09af\u09c7\u09ae\u09a8 \u09aa\u09b0\u09bf\u09b7\u09cd\u0995\u09be\u09b0"
      )
    )
  }

  /**
   * Icon, then a 4dp spacer, then the label. A Row mirrors this order in right-to-left layouts, so
   * the icon stays on the leading side.
   */
  val addButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(
      tr(
        "Add",
        "\u0625\u0636\u0627\u0641\u0629",
        "\u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8"
      )
    )
  }

  /**
   * Cancel label with the same text as the earlier one.
   */
  val cancelEditListButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      tr(
        "Cancel",
        "\u0625\u0644\u063a\u0627\u0621",
        "\u09ac\u09be\u09a4\u09bf\u09b2"
      )
    )
  }

  /**
   * Bold, so saving stands out against the plain Cancel label next to it.
   */
  val saveListButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      tr(
        "Save list",
        "\u062d\u0641\u0638 \u0627\u0644\u0642\u0627\u0626\u0645\u0629",
        "\u09a4\u09be\u09b2\u09bf\u0995\u09be \u09b8\u09c7\u09ad"
      ),
      fontWeight = FontWeight.Bold
    )
  }
}
