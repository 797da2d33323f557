/*
 * Shared in-memory map; @Volatile makes each whole-map replacement visible across threads.
 */
package com.velrovel.souqpulse.domain.model

/**
 * Previous-dues snapshot: customer id → outstanding total. In-memory only.
 */
object PreviousDues {
    @Volatile
    var byCustomer: Map<Long, Double> = emptyMap()
}
