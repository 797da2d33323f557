package com.velrovel.souqpulse.utils

/**
 * What this machine currently is on the LAN — its [LanPresence] answers
 * with this.
 */
data class LanSelf(
    val id: String,
    val rank: Int,
    val role: String,
    val port: Int,
    val printCaps: Int = 0,
    val printPort: Int = 0,
    val info: PcInfo = PcInfo(),
)
