/*
 * Listens on a shared UDP port on a background daemon thread and answers discovery probes for this
 * shop's tag, replying to the sender's address and port. Each probe calls info for a fresh
 * snapshot, so replies follow the current role and ports without a restart. If the socket cannot
 * be bound, the object still exists but never answers. Calling close ends the loop by closing the
 * socket, which makes receive throw.
 */
package com.velrovel.souqpulse.utils

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

/**
 * UDP presence beacon for the LAN coordinator feature. It only ANSWERS
 * discovery probes:
 *
 *   probe: `GPOS-WHO? <shopTag>`  →  `GPOS-WHO! <shopTag> <id> <rank> <role> <port> <printCaps> <printPort> <enc-info>`
 *   hub probe: `GPOS-HUB? <shopTag>` → `GPOS-HUB! <shopTag> <port>` (only answered when this machine is the HUB)
 *
 * Probes carrying another shop's tag are ignored. [info] yields the live
 * self-state per probe; null means no answer is sent.
 */
class LanPresence(
    private val shopUid: String,
    private val info: () -> LanSelf?,
    discoveryPort: Int = 47916,
) : AutoCloseable {
    private val socket: DatagramSocket? = try {
        // SO_REUSEADDR so the discovery port can be shared.
        DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(discoveryPort)); broadcast = true }
    } catch (_: Throwable) {
        null
    }

    private val tag = LanHub.shopTag(shopUid)

    init {
        val sock = socket
        if (sock != null) {
            Thread({
                // Probes longer than 256 bytes are cut short and so never match.
                val buf = ByteArray(256)
                while (!sock.isClosed) {
                    try {
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        val msg = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                        val s = info() ?: continue
                        val reply = when {
                            // Matching is exact on the whole text, so trailing whitespace or
                            // another shop's tag gets no reply.
                            msg == "GPOS-WHO? $tag" ->
                                "GPOS-WHO! $tag ${s.id} ${s.rank} ${s.role} ${s.port} ${s.printCaps} ${s.printPort} ${s.info.encode()}"
                            msg == "GPOS-HUB? $tag" && s.role == "HUB" ->
                                "GPOS-HUB! $tag ${s.port}"
                            else -> continue
                        }
                        val out = reply.toByteArray(Charsets.UTF_8)
                        sock.send(DatagramPacket(out, out.size, pkt.address, pkt.port))
                    } catch (_: Exception) {
                        // An error on one packet only skips that packet; the loop stops only once
                        // the socket is closed.
                        if (sock.isClosed) break
                    }
                }
            }, "gpos-lan-presence").apply { isDaemon = true; start() }
        }
    }

    override fun close() {
        socket?.close()
    }
}
