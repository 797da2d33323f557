/*
 * Shows a dialog that edits a past sale by pairing goods the customer brings back with goods taken
 * in their place, and reports the net amount owed in either direction. ExchangeDialog holds all of
 * the editing state: returned quantities per line item, the taken lines, a product search with its
 * results, the payment method and a reason. Each recomposition derives the chosen returns, the
 * refund total from Returns.refundFor, the taken total and their difference from that state.
 * Confirm passes the returns, the taken lines as product/quantity/price triples, the payment
 * method and the reason to onConfirm, which is the dialog's only way to report the edit.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Returns
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.CartTotals
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr
import java.util.Locale
import kotlin.math.abs

/**
 * Accent for the "taken instead" side, and for the amount when the customer owes money; the soft
 * variant only backs the title icon.
 */
internal val NewGreen = Color(0xFF047857)
private val NewGreenSoft = Color(0xFFE6F6EF)

/** "تعديل الفاتورة" — أصناف مرتجعة وأصناف مأخوذة بدلاً منها، في فاتورة واحدة. */
@Composable
fun ExchangeDialog(
    currency: String,
    original: Transaction,
    settings: PosSettings,
    lines: List<Returns.Line>,
    search: suspend (String) -> List<Product>,
    onConfirm: (List<Pair<CartItem, Int>>, List<Triple<Product, Int, Double>>, String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on currency, so the formatter lambda is rebuilt only when the currency changes and
    // stays the same object across other recompositions.
    val money: (Double) -> String = remember(currency) { { v: Double -> CurrencyUtils.formatAmount(v, currency) } }
    // qty being returned, keyed by line item id
    val back = remember(original.id) { mutableStateMapOf<Long, Int>() }
    // الأصناف اتحطّت (إضافات)
    val taken = remember(original.id) { mutableStateListOf<TakenLine>() }
    // Unlike the per-bill state above, query and found are not keyed on original.id, so a typed
    // search and its results survive a switch to another transaction.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    // Written only by the LaunchedEffect below; rows and the hint read it to decide what to show.
    var found by remember { mutableStateOf<List<Product>>(emptyList()) }
    // Exactly one of "CASH" or "CARD" is selected at any time, because the two chips overwrite
    // this value; each new bill starts on "CASH".
    var pay by remember(original.id) { mutableStateOf("CASH") }
    // Passed to onConfirm as typed, so it is an empty string when the user leaves it blank.
    var reason by remember(original.id) { mutableStateOf("") }

    // The effect restarts on every change to query, which cancels a search still in flight, so
    // only the latest text can fill found. A blank query clears the results without calling
    // search, and a failed search shows no results instead of throwing.
    LaunchedEffect(query) {
        found = if (query.isBlank()) emptyList()
        else runCatching { search(query) }.getOrDefault(emptyList())
    }

    // Only line items with a positive quantity in back are returned. For example, lines with ids 1
    // and 2 and back = {1: 2, 2: 0} give [(item 1, 2)]; ids that are missing or set to zero are
    // skipped.
    val chosen = lines.mapNotNull { l -> back[l.item.id]?.takeIf { it > 0 }?.let { l.item to it } }
    // The refund comes from Returns.refundFor given the original transaction, not from summing
    // prices here, so the dialog shows the same figure that module computes.
    val returnedTotal = Returns.refundFor(original, chosen).total
    // The taken lines are priced as the checkout prices the cart they become, VAT included, so diff
    // is the amount then charged. Both totals are rounded to 3 decimals, and diff after the subtraction.
    val newTotal = CartTotals.calculate(taken.map { CartItem(product = it.product, quantity = it.qty, unitPrice = it.price) }, 0, settings).totalAmount
    // The sign decides the wording and colour below. For example, returned 3.500 and taken 5.250
    // give diff 1.750, shown as "Customer pays"; taken 2.000 gives -1.500, shown as "Give back"
    // with 1.500. Zero counts as "Customer pays".
    val diff = CurrencyUtils.round3(newTotal - returnedTotal) // + الزيادة على العميل
    // Confirm needs at least one returned quantity or one taken line; a return-only edit or a
    // take-only edit is allowed.
    val ready = chosen.isNotEmpty() || taken.isNotEmpty()

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tinted square behind the swap icon in the title.
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(NewGreenSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.SwapHoriz,
                        contentDescription = null,
                        tint = NewGreen,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    // Locale.US keeps the padded id in ASCII digits whatever the device locale is;
                    // for example, id 42 shows as "#000042".
                    Text(
                        tr("Edit bill", "تعديل الفاتورة", "বিল এডিট") +
                            " #%06d".format(Locale.US, original.id),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        tr(
                            "Goods brought back and goods taken instead, on this invoice",
                            "أصناف مرتجعة وأصناف مأخوذة بدلاً منها",
                            "ফেরত আইটেম আর বদলে নেওয়া আইটেম, এই ইনভয়েসে",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // الجدولان جنب بعض (المرتجع ثم المأخوذ)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // جدول "المرتجع": حدّد العدد اللي رجع من كل صنف
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Section headings use the same colour as their totals in the summary (red
                        // for returns, green for taken goods).
                        SectionTitle(
                            Icons.AutoMirrored.Filled.Undo,
                            tr("Returned by the customer", "أعاده العميل", "কাস্টমার ফেরত দিচ্ছে"),
                            ReturnRed,
                        )
                        // The list's height is capped so that a long invoice scrolls inside its
                        // column. Keys are line item ids, which must be unique because lazy lists
                        // reject duplicate keys.
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 230.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Each row gets the shared back map; back is the only source that
                            // chosen reads, so any returned quantity has to be stored there under
                            // the line item's id.
                            items(lines, key = { it.item.id }) { l ->
                                ReturnedLineItem(l, back, money)
                            }
                        }
                    }

                    // جدول "المأخوذ" — فوقه شريط البحث
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SectionTitle(
                            Icons.Filled.ShoppingBag,
                            tr("Taken instead", "المأخوذ بدلاً", "বদলে নিচ্ছে"),
                            NewGreen,
                        )
                        // Every keystroke updates query, which restarts the search effect.
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            placeholder = {
                                Text(
                                    tr(
                                        "Search for an item…",
                                        "ابحث عن صنف…",
                                        "আইটেম খুঁজুন…",
                                    ),
                                )
                            },
                            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                        )
                        // The results panel is shown only while there are results, so clearing the
                        // query or a search with no matches hides it.
                        if (found.isNotEmpty()) {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                                modifier = Modifier.heightIn(max = 140.dp),
                            ) {
                                LazyColumn {
                                    // At most the first eight results are listed; each row gets
                                    // the live taken list together with the current query.
                                    items(found.take(8), key = { it.id }) { p ->
                                        FoundProductItem(p, taken, queryState, money)
                                    }
                                }
                            }
                        }
                        // The hint appears only before anything is found or taken, and it goes
                        // away once either list has content.
                        if (taken.isEmpty() && found.isEmpty()) {
                            Text(
                                tr(
                                    "Search and tap an item to add it.",
                                    "ابحث واضغط على صنف لإضافته.",
                                    "খুঁজে আইটেমে চাপ দিলে যোগ হবে।",
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Taken lines are listed under the search results, and their height is
                        // capped separately from the results panel.
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 160.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The rows iterate over a snapshot copy while each row gets the live
                            // taken list. Keys are product ids, so each product may appear in
                            // taken only once.
                            items(taken.toList(), key = { it.product.id }) { tl ->
                                TakenLineItem(tl, taken, money)
                            }
                        }
                    }
                }

                // سبب الإرجاع (اختياري)
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it.take(80) },
                    singleLine = true,
                    label = {
                        Text(
                            tr(
                                "Reason of the return (optional)",
                                "سبب الإرجاع (اختياري)",
                                "ফেরতের কারণ (ঐচ্ছিক)",
                            ),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )

                // الإجمالي + الفرق
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                ) {
                    // Summary row: the two totals, then the signed difference, then the payment
                    // chips.
                    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // The returned total is always shown with a minus sign and the taken
                            // total with a plus sign, whichever one is larger.
                            Text(
                                tr("Returned", "المرتجع", "ফেরত") + "  −" + money(returnedTotal),
                                fontWeight = FontWeight.SemiBold,
                                color = ReturnRed,
                            )
                            Text(
                                tr("Taken instead", "المأخوذ", "বদলে নেওয়া") +
                                    "  +" + money(newTotal),
                                fontWeight = FontWeight.SemiBold,
                                color = NewGreen,
                            )
                        }
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The label and the colour below are both chosen by the sign of diff,
                            // while the amount is always shown as an absolute value.
                            Text(
                                if (diff >= 0) tr(
                                    "Customer pays",
                                    "يدفع العميل",
                                    "কাস্টমার দেবে",
                                ) else tr(
                                    "Give back to the customer",
                                    "يُعاد للعميل",
                                    "কাস্টমারকে ফেরত দিন",
                                ),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                money(abs(diff)),
                                fontSize = 24.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = if (diff >= 0) NewGreen else ReturnRed,
                            )
                        }
                        // These chips only set pay; they do not change any total.
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                FilterChip(
                                    selected = pay == "CASH",
                                    onClick = { pay = "CASH" },
                                    label = { Text(tr("Cash", "كاش", "ক্যাশ")) },
                                    leadingIcon = { Icon(Icons.Filled.Payments, contentDescription = null) },
                                )
                                FilterChip(
                                    selected = pay == "CARD",
                                    onClick = { pay = "CARD" },
                                    label = { Text(tr("Card", "كارت", "কার্ড")) },
                                    leadingIcon = { Icon(Icons.Filled.CreditCard, contentDescription = null) },
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(10.dp),
                ) { Text(tr("Cancel", "إلغاء", "বাতিল"), fontSize = 11.sp, maxLines = 1) }
                // The taken lines are mapped into triples when the button is clicked, and the
                // click sends the chosen list derived in the latest composition, so both match
                // what the dialog shows.
                Button(
                    onClick = {
                        val newLines = taken.map { Triple(it.product, it.qty, it.price) }
                        onConfirm(chosen, newLines, pay, reason)
                    },
                    enabled = ready,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(NewGreen, Color.White),
                ) { Text(tr("Confirm", "تأكيد", "নিশ্চিত করুন"), fontSize = 11.sp, maxLines = 1) }
            }
        },
        modifier = Modifier.width(900.dp),
        scrollable = true,
    )
}

/** عنوان قسم داخل الحوار */
@Composable
private fun SectionTitle(icon: ImageVector, text: String, color: Color) {
    // The icon and the text share one colour, so each section heading reads as one unit.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = color, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, fontWeight = FontWeight.ExtraBold, color = color)
    }
}
