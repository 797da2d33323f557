/*
 * Tests how returns are priced by writing items, customers and rentals straight into RentStore and
 * applying returns through RentOps.applyReturn, which takes the return as a JSON object. rentOut
 * books each rental paid in full, so any amount due afterwards comes from the return alone.
 * RentStore.dir is shared across the process, so each test gets a fresh temp folder, and the
 * earlier folder is restored after the test.
 */
package com.velrovel.souqpulse.rent

import androidx.compose.runtime.mutableStateListOf
import com.velrovel.souqpulse.domain.model.RentCalc
import com.velrovel.souqpulse.domain.model.RentCustomer
import com.velrovel.souqpulse.domain.model.RentItem
import com.velrovel.souqpulse.domain.model.Rental
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.ui.components.RentCtx
import com.velrovel.souqpulse.utils.RentOps
import com.velrovel.souqpulse.utils.RentStore
import org.json.JSONObject
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class RentReturnTest {

    /**
     * One hour in milliseconds. Every time in these tests is in epoch milliseconds.
     */
    private val hour = 3_600_000L
    /**
     * A fixed start time makes due times and late hours independent of the clock.
     */
    private val start = 1_800_000_000_000L
    private val oldDir = RentStore.dir

    @BeforeTest
    fun useTempDir() { RentStore.dir = Files.createTempDirectory("rent").toFile() }

    @AfterTest
    fun restoreDir() { RentStore.dir.deleteRecursively(); RentStore.dir = oldDir }

    /** Rents [item] for [hours] as the rent page books it: paid in full, deposit included. */
    private fun rentOut(item: RentItem, hours: Long, qty: Int = 1): Rental {
        val cu = RentStore.saveCustomer(RentCustomer(name = "Salim", phone = "91234567"))
        // The price is multiplied by qty and then rounded to three decimals: three chairs for 24 h
        // at 2.4 a day give 7.2.
        val rent = RentCalc.round3(RentCalc.price(item, hours) * qty)
        val deposit = item.deposit * qty
        // paid covers rent plus deposit, so a new rental starts with due at 0.0, as the first test
        // asserts.
        return RentStore.addRental(Rental(itemId = item.id, customerId = cu.id, startMs = start,
            dueMs = start + hours * hour, deposit = deposit, paid = rent + deposit, rent = rent, qty = qty))
    }

    /**
     * By default every unit comes back and settle is "DUE", so any charge stays on the rental's
     * due.
     */
    private fun returnAt(r: Rental, at: Long, qty: Int = r.qty, settle: String = "DUE") =
        RentOps.applyReturn(JSONObject().put("id", r.id).put("qty", qty).put("settle", settle).put("at", at))

    @Test
    fun lateReturnOfAThreeDayRentalOwesTheLateHours() {
        val item = RentStore.saveItem(RentItem(name = "Generator", hourRate = 1.0, dayRate = 10.0, deposit = 5.0))
        val r = rentOut(item, 72)
        // For 72 h the day rate applies: 3 × 10.0 = 30.0, not 72 × 1.0.
        assertEquals(30.0, r.rent)
        assertEquals(0.0, r.due)

        // Back 4 h 10 min late: five started hours at 1.5 × the hour rate.
        returnAt(r, r.dueMs + 4 * hour + 10 * 60_000L)

        val back = RentStore.rentals().single()
        // Five started hours × 1.0 × 1.5 = 7.5. All of it is due, because the rent was prepaid and
        // settle is DUE.
        assertEquals(7.5, back.lateFee)
        assertEquals(7.5, back.due)
    }

    @Test
    fun returnWithinTheQuarterHourGraceCostsNothingMore() {
        val item = RentStore.saveItem(RentItem(name = "Generator", hourRate = 1.0, dayRate = 10.0))
        val r = rentOut(item, 72)

        // Ten minutes late falls inside the quarter-hour grace, so no hour is charged.
        returnAt(r, r.dueMs + 10 * 60_000L)

        val back = RentStore.rentals().single()
        assertEquals(0.0, back.lateFee)
        assertEquals(0.0, back.due)
    }

    @Test
    fun returningOneOfThreeUnitsLateSplitsTheRentalAndChargesThatUnit() {
        val item = RentStore.saveItem(RentItem(name = "Chair", units = 3, dayRate = 2.4))
        // Three units for one day: rent 3 × 2.4 = 7.2.
        val r = rentOut(item, 24, qty = 3)

        // One unit comes back two hours late and is settled in CASH, so its late fee leaves
        // nothing due.
        returnAt(r, r.dueMs + 2 * hour, qty = 1, settle = "CASH")

        val (open, back) = RentStore.rentals().partition { it.isOpen }
        assertEquals(2, open.single().qty)
        // The open part keeps 2 × 2.4 = 4.8 and the returned part 2.4, so the split still adds up
        // to 7.2.
        assertEquals(4.8, open.single().rent)
        assertEquals(1, back.single().qty)
        assertEquals(2.4, back.single().rent)
        // Hour rate is the day rate over 24: 2 h × 0.1 × 1.5 for the one unit back.
        assertEquals(0.3, back.single().lateFee, 1e-9)
        assertEquals(0.0, back.single().due)
    }

    @Test
    fun anOpenRentalEarnsItsRentWithoutTheDeposit() {
        val item = RentStore.saveItem(RentItem(name = "Generator", dayRate = 10.0, deposit = 5.0))
        rentOut(item, 24)
        // Apart from the stored items and rentals and start, the arguments are empty lists, no-op
        // lambdas, zeros, an empty string and default PosSettings.
        val ctx = RentCtx("OMR", RentStore.items(), emptyList(), RentStore.rentals(), emptyList(), emptyList(), start,
            { _, _ -> }, {}, {}, {}, CoroutineScope(Dispatchers.IO), PosSettings(), {}, {}, 0L, "", { _, _ -> },
            { _, _ -> }, 0L, mutableStateListOf(), 0L, {})

        // The one-day rent of 10.0 counts as earned; the 5.0 deposit does not.
        assertEquals(10.0, ctx.earned(item.id))
    }
}
