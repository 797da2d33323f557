package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Customer

	/** One customer row: customer plus order count, amount spent and last visit. */
	class CustomerRow(
	    val customer: Customer,
	    val orders: Int,
	    val spent: Double,
	    val last: String?
	)
