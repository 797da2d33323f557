/*
 * Holds one customer's loaded bills and returns and derives totals from them through getters.
 * Every read recomputes the totals, with no caching.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.CurrencyUtils

	/** One customer's loaded sales/returns plus the figures derived from them. */
	class CustomerHistory(
	    val bills: List<Transaction>,
	    val returns: List<Transaction>
	) {
	    val orders: Int get() = bills.size
	    /**
	     * Return totals are added to the bill totals rather than subtracted, and then rounded with
	     * round3.
	     */
	    val spent: Double
	        get() = CurrencyUtils.round3(bills.sumOf { it.totalAmount } + returns.sumOf { it.totalAmount })
	    /**
	     * Null when there are no bills. It reads the first bill's timestamp, cut to its first 16
	     * characters.
	     */
	    val lastVisit: String? get() = bills.firstOrNull()?.timestamp?.take(16)
	    /** Top products bought (by quantity), names cut before " / ". */
	    val topItems: List<Pair<String, Int>>
	        get() = bills.flatMap { it.items }
	            .groupBy { it.product.name.substringBefore(" / ") }
	            .map { (name, lines) -> name to lines.sumOf { it.quantity } }
	            .sortedByDescending { it.second }
	            .take(8)
	}
