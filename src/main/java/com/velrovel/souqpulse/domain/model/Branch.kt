/*
 * Holds a branch's identity, contact details, credential hashes, shop and tax labels, asset
 * filenames and category. Every field but id and name defaults to an empty string, and category
 * defaults to POS.
 */
package com.velrovel.souqpulse.domain.model

/**
 * A branch.
 *
 *  - category indicates whether this is a main POS branch or rent tenant.
 */
data class Branch(
    val id: Long,
    val name: String,
    val location: String = "",
    val email: String = "",
    val phone: String = "",
    val passwordHash: String = "",
    val pinHash: String = "",
    val shopName: String = "",
    val shopNameAr: String = "",  // Arabic shop name
    val crNumber: String = "",  // CR Number
    val vatin: String = "",  // VATIN
    val logoFile: String = "",  // logo filename
    val stampFile: String = "",  // stamp filename
    val design: String = "",
    val ownerName: String = "",
    val category: String = CATEGORY_POS  // POS vs RENT
) {
    /** True when this branch is a rent tenant. */
    val isRent: Boolean get() = category == CATEGORY_RENT
    /**
     * isRent compares category exactly against RENT, so any other string, including lowercase rent
     * or an empty one, reads as not rent.
     */
    companion object {

        /** Id of the main account. */
        const val MAIN_ID: Long = 0L

        /** Main POS branch category. */
        const val CATEGORY_POS: String = "POS"

        /** Rent tenant branch category. */
        const val CATEGORY_RENT: String = "RENT"
    }
}
