/*
 * Runs a LAN role election and publishes its result. Each step() call makes sure a presence
 * broadcaster is open for the current uid and gathers the visible peers. It then picks HUB, CLIENT
 * or NONE through decide(), saves any change to a lease file, and emits an Effective value on
 * state. The lambda given to LanPresence reads selfRank, selfRole and the print fields each time
 * it is called, and returns null while the device is inactive. waited carries the election wait
 * count from one step() call to the next.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LanAuto {
    data class Peer(val address: String, val id: String, val rank: Int, val role: String, val port: Int, val printCaps: Int = 0, val printPort: Int = 0,
                    val info: PcInfo = PcInfo())

    /** Print capabilities and print port this device advertises to the LAN. */
    @Volatile var selfPrintCaps = 0
    @Volatile var selfPrintPort = 0
    @Volatile var selfRank = 0
    @Volatile private var selfRole = "NONE"
    @Volatile private var active = false
    private val _state = MutableStateFlow(Effective())
    val state: StateFlow<Effective> = _state.asStateFlow()
    private var presence: LanPresence? = null
    private var presenceUid = ""

    data class Effective(val role: String = "NONE", val hubAddress: String? = null, val peers: List<Peer> = emptyList())

    /**
     * Pure role decision:
     *  • No peers → stay hub if this device was the hub, otherwise none.
     *  • A hub is visible → follow the lowest-id hub, unless this device was the hub
     *    and its id is lower than every visible hub.
     *  • No hub but this device was the hub → keep hubbing.
     *  • No hub anywhere → highest rank, then lowest id wins; if another device wins,
     *    wait up to three rounds before taking the hub role anyway.
     */
    fun decide(selfId: String, rank: Int, prev: String, peers: List<Peer>, waited: Int): Decision {
        if (peers.isEmpty()) return Decision(if (prev == "HUB") "HUB" else "NONE")
        val hubs = peers.filter { it.role == "HUB" }.sortedBy { it.id }
        if (hubs.isNotEmpty()) {
            // Ids are compared as strings, so this device keeps the hub role only if its id sorts
            // before the id of every visible hub.
            if (prev == "HUB" && selfId < hubs.first().id)
                return Decision("HUB")
            return Decision("CLIENT", hubs.first())
        }
        if (prev == "HUB") return Decision("HUB")
        /**
         * The true flag marks this device's own entry, so winner.third shows whether this device
         * won.
         */
        val live = peers.map { Triple(it.rank, it.id, false) } + Triple(rank, selfId, true)
        val winner = live.sortedWith(compareByDescending<Triple<Int, String, Boolean>> { it.first }.thenBy { it.second }).first()
        /**
         * With another device winning, calls with waited 0, 1 and 2 return waiting. On the fourth
         * call waited is 3, so this device takes HUB.
         */
        return if (!winner.third && waited < 3) Decision("NONE", null, waiting = true)
        else Decision("HUB")
    }

    /**
     * Counts consecutive waiting decisions. step() resets it to 0 after any decision that is not
     * waiting.
     */
    private var waited = 0
    fun step(uid: String, on: Boolean, dir: File = File(System.getProperty("user.home"), ".souqpulse"),
             discoveryPort: Int = 47916, port: Int = 47915,
             waitMs: Int = 1500, forceRole: String? = null) {
        active = on
        // Switching off clears the role and state but leaves presence open. Its lambda then
        // returns null because active is false.
        if (!on) { _state.value = Effective(); selfRole = "NONE"; return }
        val id = LanDevice.id(dir)
        synchronized(this) {
            // The broadcaster is rebuilt when the uid changes, and the old one is closed before it
            // is replaced.
            if (presence == null || presenceUid != uid) {
                LanHub.openFirewall()
                presence?.close()
                presenceUid = uid
                presence = LanPresence(uid, { if (active) LanSelf(LanDevice.id(dir), selfRank, selfRole, port, selfPrintCaps, selfPrintPort, PcModel.info()) else null }, discoveryPort)
            }
        }
        val peers = LanHub.who(uid, id, discoveryPort, waitMs)
        // A forced role skips decide(), the lease file and the waited counter.
        if (forceRole != null) {
            selfRole = forceRole
            _state.value = Effective(forceRole, "127.0.0.1:$port", peers)
            return
        }
        val lease = File(dir, "lan_role.txt")
        // A missing, unreadable or blank lease all count as "NONE".
        val last = (runCatching { if (lease.isFile) lease.readText().trim() else null }.getOrNull() ?: "").ifBlank { "NONE" }
        val d = decide(id, selfRank, last, peers, waited)
        waited = if (d.waiting) waited + 1 else 0
        selfRole = d.role
        // persist the role only when it changed and no election wait is pending
        if (d.role != last && !d.waiting) runCatching { dir.mkdirs(); lease.writeText(d.role) }
        _state.value = when (d.role) {
            "HUB" -> Effective("HUB", "127.0.0.1:$port", peers)
            "CLIENT" -> d.hub!!.let { Effective("CLIENT", "${it.address}:${it.port}", peers) }
            else -> Effective("NONE", null, peers)
        }
    }

    data class Decision(val role: String, val hub: Peer? = null, val waiting: Boolean = false)
}
