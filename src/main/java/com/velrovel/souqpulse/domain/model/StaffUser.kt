/*
 * Staff member record with role, hashed PIN, phone and branch; every field but name has a default.
 */
package com.velrovel.souqpulse.domain.model

data class StaffUser(
    val id: Long = 0, val name: String, val role: String = "Cashier",
    /** PIN hash — blank by default. */
    val pinHash: String = "",
    /** Staff phone — optional, blank by default. */
    val phone: String = "",
    /** Branch the member belongs to (0 = unspecified). */
    val branchId: Long = 0
)
