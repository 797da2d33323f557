/*
 * Turns expense payouts, supplier purchases and payments, and refunds into negative DetailLine
 * rows for one payment way, each labelled with a caller-supplied prefix word plus a short detail
 * line. Small helpers format invoice references and quantities and pick the word for a payment
 * way.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.RefundMix
import com.velrovel.souqpulse.domain.model.Transaction
import kotlin.math.abs

// Detail lines and text labels used by the totals details dialog.

internal fun totalsMoney(currency: String, v: Double) =
    com.velrovel.souqpulse.utils.CurrencyUtils.formatAmount(kotlin.math.abs(v), currency)

// Customer name (if known) and cashier name, joined with a dot.
internal fun customerLabel(customerNames: Map<Long, String>, t: Transaction): String =
    listOfNotNull(t.customerId?.let { customerNames[it] }, t.cashierName.takeIf { it.isNotBlank() })
        .joinToString(" · ")

internal fun invoiceLabel(t: Transaction) = "#${t.id}  ${shortTime(t.timestamp)}"

// Refund share for the given return method; anything unknown counts as cash.
private fun RefundMix.Parts.partOf(label: String): Double = when (label) {
    "RETURN:CARD" -> card; "RETURN:WALLET" -> wallet; "RETURN:DUE" -> due; else -> cash
}

/**
 * Keeps only payouts whose expense way equals way. The type name is always in English, whatever
 * words are passed, and the detail is cut to 70 characters.
 */
internal fun expenseLines(txns: List<Transaction>, paidExpenseWord: String, way: String): List<DetailLine> =
    txns.filter { it.isPayout && com.velrovel.souqpulse.domain.model.Expenses.wayOf(it) == way }.map { t ->
        DetailLine(
            label = paidExpenseWord + com.velrovel.souqpulse.domain.model.Expenses.label(
                com.velrovel.souqpulse.utils.AppLanguage.ENGLISH, com.velrovel.souqpulse.domain.model.Expenses.typeOf(t)
            ),
            // Title is the expense type; the sub line shows its detail.
            sub = shortTime(t.timestamp) + "  ·  " +
                com.velrovel.souqpulse.domain.model.Expenses.detailOf(t).take(70),
            amount = -abs(t.totalAmount)
        )
    }

internal fun supplierLines(extra: TotalsExtra, paidSupplierWord: String, from: String): List<DetailLine> {
    // The 0.0005 floor drops purchases paid with almost nothing now. The amount is capped at
    // totalCost, so paidNow 120 on a cost of 100 gives -100.
    val purch = extra.purchases.filter { it.paidFrom == from && it.paidNow > 0.0005 }.map { p ->
        DetailLine(
            label = paidSupplierWord + (p.supplierCompany.takeIf { !it.isNullOrBlank() } ?: "-"),
            sub = "PUR #${p.id}  ${shortTime(p.timestamp)}",
            amount = -minOf(p.paidNow, p.totalCost)
        )
    }
    // Supplier payments have no floor, and the note is appended only when it isn't blank.
    val pays = extra.supplierPayments.filter { it.paidFrom == from }.map { sp ->
        DetailLine(
            label = paidSupplierWord + sp.supplierCompany,
            sub = shortTime(sp.timestamp) + (sp.note.takeIf { it.isNotBlank() }?.let { "  ·  $it" } ?: ""),
            amount = -sp.amount
        )
    }
    // Purchase lines come before payment lines, and neither list is sorted.
    return purch + pays
}

/**
 * Keeps returns whose refund share for key is above 0.0005; an unmatched key reads the cash share.
 * The 70-character cut applies to the item list, not the invoice prefix.
 */
internal fun refundLines(
    txns: List<Transaction>, returnWord: String, ofInvoiceWord: String, key: String
): List<DetailLine> =
    txns.filter { it.isReturn && RefundMix.parts(it).partOf(key) > 0.0005 }.map { t ->
        DetailLine(
            label = returnWord + invoiceLabel(t),
            sub = ofInvoiceWord + " #${t.returnOfId}" +
                t.items.joinToString("") { " · ${it.product.nameEn.ifBlank { it.product.name }} ×${kotlin.math.abs(it.quantity)}" }
                    .take(70),
            amount = -RefundMix.parts(t).partOf(key)
        )
    }

/**
 * Always three decimals with a dot, so 2.5 gives "2.500".
 */
internal fun formatMoney3(v: Double): String = String.format(java.util.Locale.US, "%.3f", v)

/**
 * Any way other than card, wallet or cash gets the due word, so "bank" returns due.
 */
internal fun wordFor(cash: String, card: String, wallet: String, due: String, w: String) =
    when (w) { "card" -> card; "wallet" -> wallet; "cash" -> cash; else -> due }

/** The shop's brand blue, the default tint of a breakdown row. */
internal val Brand = Color(0xFF1D26FB)

/** One row per line in [scope]: label and amount, then the sub and the alternative amount. */
internal fun linesContent(lines: List<DetailLine>, currency: String, scope: LazyListScope) {
    scope.items(lines) { l ->
        androidx.compose.foundation.layout.Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Row {
                Text(l.label, fontWeight = if (l.isTotalLine) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (l.amount != null) Text(totalsMoney(currency, l.amount), fontWeight = FontWeight.Bold)
            }
            if (l.sub.isNotBlank()) Text(l.sub, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (l.altAmount != null) Text(l.altAmount, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary)
        }
    }
}
