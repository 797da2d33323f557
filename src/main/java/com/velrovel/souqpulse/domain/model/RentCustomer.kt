package com.velrovel.souqpulse.domain.model

/**
 * Every field has a default, so a customer can be built from only some values; id starts at 0,
 * trust at "GOOD", and every other field is a plain string.
 */
data class RentCustomer(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val nationality: String = "Omani",
    val address: String = "",
    val emergency: String = "",
    val idType: String = "Civil ID",
    val idNumber: String = "",
    val idExpiry: String = "",
    val idFrontPath: String = "",
    val idBackPath: String = "",
    val trust: String = "GOOD",
    val notes: String = "",
    val joined: String = ""
)
