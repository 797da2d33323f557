/*
 * Holds one rentable asset with its unit count, hourly, daily and weekly rates, deposit, equipment
 * specs and an optional sale price.
 */
package com.velrovel.souqpulse.domain.model

/**
 * Every property has a default, so RentItem() with no arguments builds a blank item.
 */
data class RentItem(
    val id: Long = 0L,
    val name: String = "",
    val category: String = "Equipment",
    val code: String = "",
    val serial: String = "",
    val units: Int = 1,
    val hourRate: Double = 0.0,
    val dayRate: Double = 0.0,
    val weekRate: Double = 0.0,
    val deposit: Double = 0.0,
    // Equipment specs
    val plate: String = "",
    val model: String = "",
    val year: String = "",
    val odometer: String = "",
    val fuel: String = "",
    val insuranceUntil: String = "",
    val condition: String = "Good",
    val buyPrice: Double = 0.0,
    val notes: String = "",
    val photoPath: String = "",
    // An asset can also be listed for sale at `salePrice`.
    val forSale: Boolean = false,
    val salePrice: Double = 0.0,
)
