package com.velrovel.souqpulse.domain.model

/** Category used-buy stock items are filed under. */
const val USED_ITEMS_CATEGORY = "Used items"
