/*
 * Holds ready-made composable lambdas for a sticker detail panel: a search placeholder and icons,
 * a printer label, step and remove icons, and an add-line button body. Each lambda is built once
 * when the object is first used, so every caller shares the same instance instead of building a
 * new one. Text lambdas pass three variants of a phrase to tr and show whatever it returns. Icons
 * carry no content description, so accessibility services treat them as decorative.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.utils.tr

// Shared composable lambdas used by the detail sticker panel.
object DetailStickerPanelSlots {
    /**
     * Shows the string tr picks from the three prompt variants, at the text style of whatever slot
     * hosts it.
     */
    val searchPlaceholder: @Composable () -> Unit = {
        Text(
            tr(
                "Type the item name or scan the barcode...",
                "\u0627\u0643\u062a\u0628 \u0627\u0633\u0645 \u0627\u0644\u0635\u0646\u0641 \u0623\u0648 \u0627\u0645\u0633\u062d \u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f...",
                "\u0986\u0987\u099f\u09c7\u09ae\u09c7\u09b0 \u09a8\u09be\u09ae \u09b2\u09bf\u0996\u09c1\u09a8 \u09ac\u09be \u09ac\u09be\u09b0\u0995\u09cb\u09a1 \u09b8\u09cd\u0995\u09cd\u09af\u09be\u09a8 \u0995\u09b0\u09c1\u09a8..."
            )
        )
    }

    /**
     * Search glyph at the default Icon size of 24.dp, since no modifier is given.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * Same Close glyph as removeLineIcon, but left at the default size rather than 16.dp.
     */
    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = null)
    }

    /**
     * Label text chosen by tr from three variants, with no size or style set here.
     */
    val defaultPrinterLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Default printer",
                "\u0627\u0644\u0637\u0627\u0628\u0639\u0629 \u0627\u0644\u0627\u0641\u062a\u0631\u0627\u0636\u064a\u0629",
                "\u09a1\u09bf\u09ab\u09b2\u09cd\u099f \u09aa\u09cd\u09b0\u09bf\u09a8\u09cd\u099f\u09be\u09b0"
            )
        )
    }

    /**
     * Sized to 16.dp, smaller than the default 24.dp, matching increaseIcon so the pair stays
     * aligned.
     */
    val decreaseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Remove, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    /**
     * Same 16.dp size as decreaseIcon.
     */
    val increaseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    /**
     * Reuses the Close glyph at 16.dp, matching the other line controls.
     */
    val removeLineIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    /**
     * The RowScope receiver means this can only run inside a row-based slot such as button
     * content, which lays out the 16.dp icon, a 4.dp gap and 12.sp text left to right.
     */
    val addLineButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(
            tr(
                "Add a line",
                "\u0625\u0636\u0627\u0641\u0629 \u0633\u0637\u0631",
                "\u09b2\u09be\u0987\u09a8 \u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8"
            ),
            fontSize = 12.sp
        )
    }
}
