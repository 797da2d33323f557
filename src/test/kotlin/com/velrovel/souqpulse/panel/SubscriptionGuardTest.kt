/*
 * Pins SubscriptionGuard.state to the days left until an end date set relative to today. More than
 * 7 days left is OK, 7 down to 0 is WARNING, 1 to 3 days past the end is GRACE, and 4 or more days
 * past is LOCKED. No subscription, or an end with no date, gives NONE.
 */
package com.velrovel.souqpulse.panel

import com.velrovel.souqpulse.utils.SubscriptionGuard
import com.velrovel.souqpulse.utils.SubscriptionGuard.State
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SubscriptionGuardTest {

    /**
     * The end date is written as the ISO text of today plus the given days, so a negative count
     * lies in the past.
     */
    private fun endingIn(days: Long) =
        SubscriptionGuard.Info(plan = "Yearly", packageName = "Full", end = LocalDate.now().plusDays(days).toString())

    @Test
    fun `the state follows the end date through warning, three days of grace and the lock`() {
        assertEquals(State.OK, SubscriptionGuard.state(endingIn(8)))
        assertEquals(State.WARNING, SubscriptionGuard.state(endingIn(7)))
        assertEquals(State.WARNING, SubscriptionGuard.state(endingIn(0)))
        assertEquals(State.GRACE, SubscriptionGuard.state(endingIn(-1)))
        assertEquals(State.GRACE, SubscriptionGuard.state(endingIn(-3)))
        assertEquals(State.LOCKED, SubscriptionGuard.state(endingIn(-4)))
        // daysLeft counts past the end as a negative number rather than stopping at zero.
        assertEquals(-4L, SubscriptionGuard.daysLeft(endingIn(-4)))
    }

    @Test
    fun `without a subscription or an end date nothing is judged`() {
        assertEquals(State.NONE, SubscriptionGuard.state(null))
        // An Info whose end is blank is judged NONE, like having no Info at all.
        assertEquals(State.NONE, SubscriptionGuard.state(SubscriptionGuard.Info("Yearly", "Full", "")))
        assertNull(SubscriptionGuard.daysLeft(null))
    }
}
