/*
 * Holds fixed pieces of composable UI (text labels, icons and button-row contents) for a
 * wanted-items list screen, each stored as a lambda so callers can pass it straight into a slot
 * parameter. Every value is a val on a Kotlin object, so each lambda is created once when the
 * object is first used and the same instance is handed to every caller. Visible words come from
 * tr, called with three strings whose first is English, and the call runs each time the lambda
 * composes rather than once at object creation. The object keeps no mutable state, and the values
 * can be used in any order.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.utils.tr

/** Static composable slots shared by the wanted-items tab. */
object WantedItemsTabSlots {
    /**
     * The hint is held to one line with an ellipsis so a long string ends in a visible cut rather
     * than growing the field it labels.
     */
    val scanOrTypeHint: @Composable () -> Unit = {
        Text(
            tr(
                "Scan a barcode or type an item name, then Enter",
                "\u0627\u0645\u0633\u062d \u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f \u0623\u0648 \u0627\u0643\u062a\u0628 \u0627\u0633\u0645 \u0627\u0644\u0635\u0646\u0641 \u062b\u0645 Enter",
                "\u09ac\u09be\u09b0\u0995\u09cb\u09a1 \u09b8\u09cd\u0995\u09cd\u09af\u09be\u09a8 \u0995\u09b0\u09c1\u09a8 \u09ac\u09be \u09ae\u09be\u09b2\u09c7\u09b0 \u09a8\u09be\u09ae \u09b2\u09bf\u0996\u09c7 Enter \u099a\u09be\u09aa\u09c1\u09a8"
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Also capped at one line, but overflow is left to the Text parameter default.
     */
    val handWriteItemNameLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Write by hand: item name",
                "\u0643\u062a\u0627\u0628\u0629 \u064a\u062f\u0648\u064a\u0629: \u0627\u0633\u0645 \u0627\u0644\u0635\u0646\u0641",
                "\u09a8\u09bf\u099c\u09c7 \u09b2\u09bf\u0996\u09c1\u09a8: \u09ae\u09be\u09b2\u09c7\u09b0 \u09a8\u09be\u09ae"
            ),
            maxLines = 1
        )
    }

    /**
     * This and the note label are the shortest one-line field labels and use the same pattern.
     */
    val pcsLabel: @Composable () -> Unit = {
        Text(tr("Pcs", "\u0627\u0644\u0639\u062f\u062f", "\u09aa\u09bf\u09b8"), maxLines = 1)
    }

    val noteLabel: @Composable () -> Unit = {
        Text(tr("Note", "\u0645\u0644\u0627\u062d\u0638\u0629", "\u09a8\u09cb\u099f"), maxLines = 1)
    }

    /**
     * Unlike the small add and remove icons below, this icon passes a tr-built content
     * description, so it carries its own accessible label.
     */
    val addToListIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            tr(
                "Add to list",
                "\u0623\u0636\u0641 \u0644\u0644\u0642\u0627\u0626\u0645\u0629",
                "\u09b2\u09bf\u09b8\u09cd\u099f\u09c7 \u09af\u09cb\u0997"
            )
        )
    }

    /**
     * The RowScope receiver means this is laid out inside a row-based container such as button
     * content: a 15 dp icon, a 4 dp gap, then 13 sp text.
     */
    val clearAllButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, null, Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
        Text(
            tr("Clear all", "\u0645\u0633\u062d \u0627\u0644\u0643\u0644", "\u09b8\u09ac \u09ae\u09c1\u099b\u09c1\u09a8"),
            fontSize = 13.sp
        )
    }

    /**
     * The content description is null, so the control that wraps this 16 dp icon has to supply any
     * label.
     */
    val removeIconSmall: @Composable () -> Unit = {
        Icon(Icons.Default.Remove, null, Modifier.size(16.dp))
    }

    val addIconSmall: @Composable () -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(16.dp))
    }

    /**
     * The fourth positional argument to Icon is the tint, so this close icon has both a described
     * label and its own fixed color instead of the inherited one.
     */
    val removeCloseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            tr("Remove", "\u062d\u0630\u0641", "\u09ac\u09be\u09a6"),
            Modifier.size(16.dp),
            Color(0xFFDC2626)
        )
    }

    /**
     * Drawn as bold 18 sp text rather than an Icon, so it follows font size and text color instead
     * of icon tint.
     */
    val previousChevron: @Composable () -> Unit = {
        Text("\u2039", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    val nextChevron: @Composable () -> Unit = {
        Text("\u203a", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The label text tells the user that typing in this field searches for a company.
     */
    val companyLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Company (type to find)",
                "\u0627\u0644\u0634\u0631\u0643\u0629 (\u0627\u0643\u062a\u0628 \u0644\u0644\u0628\u062d\u062b)",
                "\u0995\u09cb\u09ae\u09cd\u09aa\u09be\u09a8\u09bf (\u09b2\u09bf\u0996\u09b2\u09c7 \u0996\u09c1\u0981\u099c\u09ac\u09c7)"
            ),
            maxLines = 1
        )
    }

    val sellerLabel: @Composable () -> Unit = {
        Text(tr("Seller", "\u0627\u0644\u0628\u0627\u0626\u0639", "\u09b8\u09c7\u09b2\u09be\u09b0"), maxLines = 1)
    }

    val whatsAppNumberLabel: @Composable () -> Unit = {
        Text(
            tr(
                "WhatsApp number",
                "\u0631\u0642\u0645 \u0648\u0627\u062a\u0633\u0627\u0628",
                "WhatsApp \u09a8\u09ae\u09cd\u09ac\u09b0"
            ),
            maxLines = 1
        )
    }

    /**
     * The AutoMirrored Send icon flips horizontally in right-to-left layouts, while the 17 dp icon
     * and 6 dp gap match the PDF-only button so the two rows line up.
     */
    val sendPdfButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            tr(
                "Send PDF on WhatsApp",
                "\u0625\u0631\u0633\u0627\u0644 PDF \u0639\u0628\u0631 \u0648\u0627\u062a\u0633\u0627\u0628",
                "WhatsApp-\u098f PDF \u09aa\u09be\u09a0\u09be\u09a8"
            ),
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }

    /**
     * Same icon size and spacing as the send button, but with a SemiBold label where the send
     * button uses Bold.
     */
    val pdfOnlyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PictureAsPdf, null, Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            tr("PDF only", "PDF \u0641\u0642\u0637", "\u09b6\u09c1\u09a7\u09c1 PDF"),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }

    /**
     * Uses the clear-all sizing of a 15 dp icon and 13 sp text, but with a narrower 3 dp gap.
     */
    val folderButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.FolderOpen, null, Modifier.size(15.dp))
        Spacer(Modifier.width(3.dp))
        Text(
            tr("Folder", "\u0627\u0644\u0645\u062c\u0644\u062f", "\u09ab\u09cb\u09b2\u09cd\u09a1\u09be\u09b1"),
            fontSize = 13.sp
        )
    }
}
