/*
 * Applies each rental event by sending its kind through apply to one handler. The handler reads
 * the JSON payload with opt getters, so a missing field falls back to a default and never throws.
 * It then reads and writes records through RentStore. Order matters: an item must be stored before
 * a rent_start that names it, or that entry is skipped. A rental must exist before rent_ret or
 * rent_pay can find it by id.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.RentCalc
import com.velrovel.souqpulse.domain.model.RentCost
import com.velrovel.souqpulse.domain.model.RentCustomer
import com.velrovel.souqpulse.domain.model.RentItem
import com.velrovel.souqpulse.domain.model.Rental
import org.json.JSONObject

/**
 * Applies rental events of the kinds in [KINDS] from their JSON payloads to [RentStore].
 * [customerFor] reuses a customer already on file instead of saving a duplicate.
 */
object RentOps {

    /**
     * These are the same kinds that apply handles; apply returns false for every other kind.
     */
    val KINDS = setOf("rent_start", "rent_ret", "rent_pay", "rent_cost", "rent_cust", "rent_item")

    /** Rounds to three decimal places. */
    private fun Double.roundTo3Decimals() = Math.round(this * 1000) / 1000.0

    /**
     * Keeps only digit characters, so "+968 9123-4567" becomes "96891234567".
     */
    private fun digits(s: String) = s.filter { it.isDigit() }

    /**
     * Both numbers need at least six digits, and then only their last eight digits are compared.
     * For example, "+968 9123 4567" and "91234567" both end in "91234567", so they match. A blank
     * or very short phone never matches anything.
     */
    private fun samePhone(a: String, b: String): Boolean {
        val x = digits(a); val y = digits(b)
        return x.length >= 6 && y.length >= 6 && x.takeLast(8) == y.takeLast(8)
    }

    /**
     * Builds an unsaved customer. A blank name takes the phone instead, and trust becomes GOOD
     * whether it is missing or blank.
     */
    private fun customerFrom(o: JSONObject): RentCustomer {
        val name = o.optString("name").ifBlank { o.optString("phone") }
        return RentCustomer(
            name = name,
            phone = o.optString("phone"),
            nationality = o.optString("nationality", "Omani"),
            idType = o.optString("idType", "Civil ID"),
            idNumber = o.optString("idNumber"),
            trust = o.optString("trust", "GOOD").ifBlank { "GOOD" }
        )
    }

    /** The saved customer, if this is someone we already know — otherwise a newly saved one. */
    fun customerFor(o: JSONObject): RentCustomer {
        val fresh = customerFrom(o)
        // The first stored customer wins if its phone matches or its non-blank idNumber matches. A
        // known customer is returned as stored, so the payload's other fields are not merged into
        // it.
        val known = RentStore.customers().firstOrNull {
            samePhone(it.phone, fresh.phone) ||
                (fresh.idNumber.isNotBlank() && it.idNumber == fresh.idNumber)
        }
        return known ?: RentStore.saveCustomer(fresh)
    }

    /**
     * The result is discarded, so a payload for someone already on file changes nothing.
     */
    fun applyCustomer(p: JSONObject) { customerFor(p) }

    fun applyItem(p: JSONObject) {
        val name = p.optString("name").trim()
        if (name.isBlank()) return
        // The id match counts only for a positive id, so a payload without an id (optLong gives 0)
        // falls through to a case-insensitive name match with the same forSale flag.
        val old = RentStore.items().firstOrNull { it.id == p.optLong("id") && p.optLong("id") > 0 }
            ?: RentStore.items().firstOrNull { it.name.equals(name, ignoreCase = true) && it.forSale == p.optBoolean("forSale") }
        // A blank category keeps the old one. The other fields are overwritten, so an absent rate
        // becomes 0.0 and units is never below 1.
        val item = old ?: RentItem()
        RentStore.saveItem(item.copy(
            name = name,
            category = p.optString("category").ifBlank { item.category },
            units = p.optInt("units", 1).coerceAtLeast(1),
            hourRate = p.optDouble("hourRate", 0.0),
            dayRate = p.optDouble("dayRate", 0.0),
            deposit = p.optDouble("deposit", 0.0),
            forSale = p.optBoolean("forSale"),
            salePrice = p.optDouble("salePrice", 0.0)
        ))
    }

    fun applyStart(p: JSONObject) {
        // The customer is resolved before the rentals array is checked, so a payload with no
        // rentals still saves a new customer.
        val cust = customerFor(p.optJSONObject("customer") ?: JSONObject())
        val rentals = p.optJSONArray("rentals") ?: return
        for (i in 0 until rentals.length()) {
            val r = rentals.optJSONObject(i) ?: continue
            val itemId = r.optLong("itemId")
            // An entry whose item is not stored is skipped without notice.
            if (RentStore.items().none { it.id == itemId }) continue
            RentStore.addRental(Rental(
                itemId = itemId, customerId = cust.id,
                startMs = r.optLong("startMs"), dueMs = r.optLong("dueMs"),
                deposit = r.optDouble("deposit", 0.0),
                paid = r.optDouble("paid", 0.0),
                rent = r.optDouble("rent", 0.0),
                note = r.optString("note"),
                payMethod = r.optString("payMethod", "CASH"),
                qty = r.optInt("qty", 1).coerceAtLeast(1)
            ))
        }
    }

    fun applyReturn(p: JSONObject) {
        val rental = RentStore.rentals().firstOrNull { it.id == p.optLong("id") && it.isOpen } ?: return
        // A return may send back only some of what went out. The returned part
        // is booked as a closed rental of its own — same start, same due time —
        // with its share of the amounts; the open record keeps the rest.
        val qty = p.optInt("qty", rental.qty).coerceIn(1, rental.qty)
        // A positive "at" value is the return time; otherwise the current clock is used.
        val now = p.optLong("at").takeIf { it > 0 } ?: System.currentTimeMillis()
        val item = RentStore.items().firstOrNull { it.id == rental.itemId }
        val lateMs = now - rental.dueMs
        // There is a 15-minute grace period. With a due time of 10:00 and a return at 10:10,
        // lateMs is 600000, which is not above 900000, so the fee is 0.0. The fee is per unit and
        // is multiplied by the returned qty.
        val fee = if (item != null && lateMs > 15 * 60 * 1000L) RentCalc.lateFee(item, lateMs) else 0.0
        val feeThisPart = fee * qty
        val settle = p.optString("settle", "CASH").ifBlank { "CASH" }
        val note = p.optString("note")
        val partial = qty < rental.qty

        // Returning 1 of 3 units with rent 10.0 gives a share of 3.333. The open record keeps 10.0
        // − 3.333 = 6.667, so the two parts add back to 10.0.
        fun Double.share() = (this * (qty.toDouble() / rental.qty)).roundTo3Decimals()

        // A full return closes the existing record in place instead of splitting it.
        if (!partial) {
            RentStore.updateRental(rental.copy(
                returnedMs = now, lateFee = feeThisPart, note = note, returnPay = settle
            ))
            return
        }
        val back = rental.copy(
            returnedMs = now, qty = qty, lateFee = feeThisPart, note = note, returnPay = settle,
            rent = rental.rent.share(), deposit = rental.deposit.share(),
            paid = rental.paid.share(), discount = rental.discount.share(), vat = rental.vat.share()
        )
        RentStore.addRental(back)
        RentStore.updateRental(rental.copy(
            qty = rental.qty - qty,
            rent = (rental.rent - rental.rent.share()).roundTo3Decimals(),
            deposit = (rental.deposit - rental.deposit.share()).roundTo3Decimals(),
            paid = (rental.paid - rental.paid.share()).roundTo3Decimals(),
            discount = (rental.discount - rental.discount.share()).roundTo3Decimals(),
            vat = (rental.vat - rental.vat.share()).roundTo3Decimals()
        ))
    }

    fun applyPay(p: JSONObject) {
        val r = RentStore.rentals().firstOrNull { it.id == p.optLong("id") } ?: return
        val how = p.optString("how", "CASH").ifBlank { "CASH" }
        val due = r.due
        // Anything under 0.0005 counts as already settled at three-decimal precision. An open
        // rental has its paid amount raised by the whole due amount. A closed one only records the
        // settle method.
        if (due <= 0.0005) return
        RentStore.updateRental(
            if (r.isOpen) r.copy(paid = (r.paid + due).roundTo3Decimals(), returnPay = how)
            else r.copy(returnPay = how)
        )
    }

    fun applyCost(p: JSONObject) {
        val amount = p.optDouble("amount", 0.0)
        // A missing or non-positive amount is ignored. A negative itemId is clamped to 0, and a
        // missing atMs stores 0.
        if (amount <= 0) return
        RentStore.addCost(RentCost(
            itemId = p.optLong("itemId").coerceAtLeast(0L),
            type = p.optString("type", "Other"),
            amount = amount,
            note = p.optString("note"),
            atMs = p.optLong("atMs")
        ))
    }

    /**
     * Returns true for every known kind, even when the handler returned early without changing
     * anything.
     */
    fun apply(kind: String, p: JSONObject): Boolean = when (kind) {
        "rent_start" -> { applyStart(p); true }
        "rent_ret"   -> { applyReturn(p); true }
        "rent_pay"   -> { applyPay(p); true }
        "rent_cost"  -> { applyCost(p); true }
        "rent_cust"  -> { applyCustomer(p); true }
        "rent_item"  -> { applyItem(p); true }
        else -> false
    }
}
