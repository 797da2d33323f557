package com.velrovel.souqpulse.utils

/**
 * Company details together with the stored password and PIN hashes.
 */
data class CompanyProfile(
    val companyName: String = "",
    val phoneNumber: String = "",
    val email: String = "",
    val address: String = "",
    val crNumber: String = "",
    val passwordHash: String = "",
    val pinHash: String = "",
)
