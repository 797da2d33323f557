/*
 * Resolves code through the supplied suspend lookup, then passes the product and form state to
 * transferFormAddLine, or writes notFound into message.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.domain.model.Product
import kotlin.Pair

/** Look up [code] and add the found product to the transfer lines, or show
 *  [notFound] when there is no such product. */
internal suspend fun findAndAddProduct(
    findProduct: suspend (String) -> Product?,
    code: String,
    lines: SnapshotStateList<Pair<Product, Int>>,
    noneThere: String,
    query: MutableState<String>,
    branchStock: Map<Long, Map<Long, Int>>,
    from: MutableState<Long>,
    message: MutableState<String>,
    notFound: String
) {
    // A null result means no match.
    val p = findProduct(code)
    // On a miss, lines and query stay untouched and only message changes.
    if (p != null) transferFormAddLine(lines, noneThere, query, branchStock, from, message, p)
    else message.value = notFound
}
