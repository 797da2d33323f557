package com.velrovel.souqpulse.data.repository

import androidx.room.Transactor
import androidx.room.immediateTransaction

// Runs the block inside an immediate transaction on this connection and returns its result.
internal suspend fun Transactor.inTransaction(
    block: suspend () -> Any?
): Any? = immediateTransaction { TransactionBlock(block)(this) }
