/*
 * Shows a dialog for choosing one serial from a product's stock. SerialPickDialog puts
 * SerialPickBody inside CrossPlatformDialog, with a title that names the product and a Skip
 * button. Dismissing the dialog and pressing Skip both call onSkip. The body keeps a query in
 * state and builds the filtered list from the query and the serials. It calls onPick when a row is
 * tapped, or on Enter or Done once exactly one match is left. Focus goes to the search field once,
 * when the body first appears, so typing can start at once.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.tr

/**
 * Lets the salesperson choose which serial (IMEI) of a product goes on
 * the sale, from the serials in stock.
 */
@Composable
fun SerialPickDialog(
    productName: String,
    serials: List<String>,
    onPick: (String) -> Unit,
    onSkip: () -> Unit,
) {
    // Dismissing the dialog calls onSkip, the same as the Skip button.
    CrossPlatformDialog(
        onDismissRequest = onSkip,
        title = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    tr("Choose the IMEI", "اختر رقم IMEI", "IMEI বাছুন"),
                    fontWeight = FontWeight.Bold,
                )
                // The product name is kept to one line so a long name cannot push the dialog
                // taller.
                Text(
                    productName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                )
            }
        },
        content = { SerialPickBody(serials, onPick) },
        confirmButton = {
            OutlinedButton(
                onClick = onSkip,
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.height(44.dp),
            ) { Text(tr("Skip", "تخطٍ", "এড়িয়ে যান")) }
        },
    )
}

/**
 * Matching is a case-insensitive substring search on the trimmed query. A blank query shows every
 * serial in the given order.
 */
@Composable
fun SerialPickBody(serials: List<String>, onPick: (String) -> Unit) {
    // Through onValueChange the query never holds a comma and never runs past 40 characters.
    var query by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Keyed on query and serials, so the filter runs again only when one of them changes. For
    // example, serials ["3569AB", "3570CD"] with query " ab " trims to "ab" and keeps only
    // "3569AB".
    val shown = remember(query, serials) {
        if (query.isBlank()) serials else serials.filter { it.contains(query.trim(), ignoreCase = true) }
    }
    // Runs once while the body stays in composition. runCatching swallows any exception from
    // requestFocus, so the body still shows when focus cannot be requested.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count is serials.size, the whole stock, not the number of filtered matches.
        Text(
            "${serials.size} " + tr(
                "numbers in stock — tap the one you are selling",
                "أرقام في المخزون — اضغط على الرقم الذي تبيعه",
                "টি নম্বর স্টকে আছে — যেটা বিক্রি করছেন সেটায় চাপ দিন",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Enter only picks when the filter has narrowed to exactly one
        // number; anything else keeps waiting for an explicit tap.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.replace(",", "").take(40) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            label = { Text("IMEI") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                if (shown.size == 1) onPick(shown[0])
            }),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown &&
                        (e.key == Key.Enter || e.key == Key.NumPadEnter) &&
                        shown.size == 1
                    ) {
                        // Returning true consumes the hardware Enter key so the field does not
                        // handle it as well. The IME Done path uses the same single-match check.
                        onPick(shown[0]); true
                    } else false
                },
        )
        // shown is empty either when a non-blank query matches nothing or when serials itself is
        // empty; both cases show this message.
        if (shown.isEmpty()) {
            Text(
                tr("No IMEI matches.", "لا يوجد IMEI مطابق.", "কোনো IMEI মেলেনি।"),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // With the height capped at 300dp, a long stock list scrolls inside the dialog and does
        // not stretch it.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 300.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tapping the row and tapping its Select button both pass the same serial to onPick.
            itemsIndexed(shown) { _, serial ->
                ListItem(
                    headlineContent = {
                        Text(serial, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    },
                    trailingContent = {
                        TextButton(onClick = { onPick(serial) }) {
                            Text(tr("Select", "اختيار", "বাছুন"))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().clickable { onPick(serial) },
                )
                // A divider follows every row, the last one included.
                HorizontalDivider()
            }
        }
    }
}
