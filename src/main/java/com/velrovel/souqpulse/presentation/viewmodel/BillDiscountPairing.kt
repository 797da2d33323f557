/*
 * Pairs an integer with a bill discount and returns the Pair.
 */
package com.velrovel.souqpulse.presentation.viewmodel

class BillDiscountPairing {
    suspend operator fun invoke(p: Int, d: BillDiscount?) = p to d
}
