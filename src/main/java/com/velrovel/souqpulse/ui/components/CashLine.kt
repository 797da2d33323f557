package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Transaction

/** سطر حركة صندوق موحَّد. tx = العملية المرتبطة بالسطر إن وُجدت. */
internal data class CashLine(
    val millis: Long, val time: String, val isIn: Boolean,
    val branchId: Long, val by: String, val what: String, val amount: Double,
    val tx: Transaction? = null
)
