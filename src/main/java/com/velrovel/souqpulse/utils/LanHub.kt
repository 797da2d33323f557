package com.velrovel.souqpulse.utils

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Lifecycle of the in-app hub server ([LanHubServer]) plus the
 * shop-scoped UDP discovery helpers.
 *
 * Discovery is namespaced by shop: broadcasts carry a tag made of the
 * first 4 bytes of SHA-256(uid) as hex, and answers carrying another
 * shop's tag are ignored.
 */
object LanHub {

    const val PORT = 47915
    const val DISCOVERY_PORT = 47916

    /**
     * Key alphabet of 32 symbols. Because 256 is a multiple of 32, an unsigned hash byte taken
     * modulo its length gives every symbol equal weight. For example, byte 0xC5 = 197 gives 197 %
     * 32 = 5, the sixth symbol.
     */
    private val alpha = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    /**
     * apply and stop create and close server and store together. Both are null whenever running is
     * null.
     */
    private var server: LanHubServer? = null
    private var store: LanHubStore? = null
    /**
     * The last (uid, key, port) that apply started. apply compares the wanted triple against it to
     * skip restarts, so stop clears it whenever the server is torn down.
     */
    private var running: Triple<String, String, Int>? = null // uid, key, port

    /**
     * Holds the message of the last failed start. It is reset to null after a successful start or
     * when the hub is turned off.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Pairs read from the store. It changes only when refreshDevices runs, so it keeps its last
     * value between calls.
     */
    private val _devices = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val devices: StateFlow<List<Pair<String, String>>> = _devices.asStateFlow()

    /** Shop namespace tag for discovery: first 4 bytes of SHA-256(uid) as hex. */
    fun shopTag(uid: String): String =
        MessageDigest.getInstance("SHA-256").digest(uid.toByteArray())
            .take(4).joinToString("") { "%02x".format(it) }

    /**
     * Fresh random 8-symbol key. With 32 symbols per position this gives 32^8 = 2^40 possible
     * keys.
     */
    fun newKey(): String {
        val r = SecureRandom()
        return List(8) { alpha[r.nextInt(alpha.length)] }.joinToString("")
    }

    /** Deterministic 10-character default key derived from the uid. */
    fun defaultKey(uid: String): String {
        // The uid is prefixed before hashing, so this digest differs from the one shopTag
        // broadcasts for the same uid.
        val h = MessageDigest.getInstance("SHA-256").digest("gpos-lan-v1|$uid".toByteArray())
        val r = StringBuilder()
        // Uses the first 10 of the 32 digest bytes, one symbol per byte, so the same uid always
        // yields the same key.
        for (i in 0 until 10) {
            r.append(alpha[(h[i].toInt() and 0xff) % alpha.length])
        }
        return r.toString()
    }

    /** WHO discovery: broadcast the shop-namespaced "who are you" probe on
     * the discovery port, listen for [waitMs] and return every other device
     * of this shop that answered (keyed by device id, our own [selfId]
     * excluded). Returns whatever was collected on any error.
     * BLOCKING: call off the main thread. */
    fun who(uid: String, selfId: String, discoveryPort: Int = DISCOVERY_PORT, waitMs: Int = 1500): List<LanAuto.Peer> {
        // Keyed by device id, so a device answering several broadcast addresses appears once. It
        // keeps its latest reply in first-seen order.
        val found = LinkedHashMap<String, LanAuto.Peer>()
        val tag = shopTag(uid)
        val out = "GPOS-WHO? $tag".toByteArray()
        runCatching {
            DatagramSocket().use { s ->
                s.broadcast = true
                s.soTimeout = 300
                // The limited broadcast address is always tried, and per-interface broadcast
                // addresses are added to it. A failure to list interfaces is swallowed so the
                // limited broadcast still goes out.
                val targets = linkedSetOf(InetAddress.getByName("255.255.255.255"))
                runCatching {
                    Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
                        .filter { it.isUp }.flatMap { it.interfaceAddresses.asSequence() }
                        .mapNotNull { it.broadcast }.forEach { targets.add(it) }
                }
                // Each send is wrapped on its own, so one failing address does not stop the probe
                // on the others.
                targets.forEach { b ->
                    runCatching { s.send(DatagramPacket(out, out.size, b, discoveryPort)) }
                }
                // The 300 ms socket timeout makes receive return regularly so this deadline gets
                // checked. The loop can overrun waitMs by up to one timeout.
                val end = System.currentTimeMillis() + waitMs
                // Replies longer than 256 bytes are cut off at the buffer, losing their trailing
                // fields.
                val buf = ByteArray(256)
                while (System.currentTimeMillis() < end) {
                    try {
                        val p = DatagramPacket(buf, buf.size)
                        s.receive(p)
                        // Fields by position are marker, shop tag, device id, integer, text, port,
                        // then up to three optional fields. Missing or non-numeric integers fall
                        // back to 0, the port to PORT, and PcInfo to its default.
                        val parts = String(p.data, 0, p.length).split(' ')
                        // Drops answers tagged for another shop and this device's own reply.
                        if (parts.size >= 6 && parts[0] == "GPOS-WHO!"
                            && parts[1] == tag && parts[2] != selfId
                        ) {
                            found[parts[2]] = LanAuto.Peer(
                                p.address.hostAddress ?: "",
                                parts[2],
                                parts[3].toIntOrNull() ?: 0,
                                parts[4],
                                parts[5].toIntOrNull() ?: PORT,
                                parts.getOrNull(6)?.toIntOrNull() ?: 0,
                                parts.getOrNull(7)?.toIntOrNull() ?: 0,
                                parts.getOrNull(8)?.let { PcInfo.decode(it) } ?: PcInfo()
                            )
                        }
                    } catch (_: SocketTimeoutException) { /* keep listening till waitMs */ }
                }
            }
        }
        // Any exception other than the per-receive timeout ends the listen, but peers collected so
        // far are still returned.
        return found.values.toList()
    }

    /** Start/stop the hub to match the policy. Idempotent — re-applies
     * only when the wanted (uid, key, port) actually changed. */
    @Synchronized
    fun apply(mode: String, uid: String, key: String, dir: File = File(System.getProperty("user.home"), ".souqpulse"), port: Int = PORT) {
        // HUB mode runs only with a non-blank uid and key. Any other mode or a blank value yields
        // null, meaning the hub should be stopped.
        val want = if (mode == "HUB" && key.isNotBlank() && uid.isNotBlank()) Triple(uid, key, port) else null
        // When the wanted triple equals running, including null against null, nothing changes and
        // the open server and store are kept.
        if (want == running) return
        // The old pair is closed before new ones are created, so any change of uid, key or port
        // yields a fresh server and store.
        stop()
        if (want == null) { _error.value = null; return }
        try {
            // Store is assigned before the server is built, so the stop in the catch can close it
            // if the server constructor throws.
            val s = LanHubStore(File(dir, "lan_hub.db"), uid)
            store = s
            server = LanHubServer(s, uid, key, port)
            // Set only after both objects exist. A failed start leaves running null, so the next
            // apply with the same settings retries.
            running = want
            _error.value = null
        } catch (e: Exception) {
            // Rolls back whatever was created, then the exception text is published through error.
            stop()
            _error.value = e.message ?: e.toString()
        }
    }

    @Synchronized
    private fun stop() {
        server?.close()
        server = null
        store?.close()
        store = null
        running = null
    }

    @Synchronized
    fun refreshDevices() {
        // Reads the current store synchronously. With no hub running the list becomes empty.
        _devices.value = store?.devices() ?: emptyList()
    }

    /** This host's non-link-local IPv4 addresses on up, non-loopback,
     * non-virtual interfaces; empty on error. */
    fun localAddresses(): List<String> = runCatching {
        // Returns dotted IPv4 strings. IPv6 and link-local 169.254.x.x addresses are dropped, as
        // is everything when interface listing fails.
        Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { Collections.list(it.inetAddresses).asSequence() }
            .filterIsInstance<Inet4Address>()
            .filter { !it.isLinkLocalAddress }
            .map { it.hostAddress }
            .toList()
    }.getOrElse { emptyList() }

    /**
     * Find this SHOP's hub on the LAN: broadcast the shop tag, listen
     * briefly for matching replies, return the endpoints as "ip:port" —
     * de-duplicated, each carrying the port the responder reported.
     * BLOCKING: call off the main thread.
     */
    fun find(uid: String, discoveryPort: Int = DISCOVERY_PORT, waitMs: Int = 1500): List<String> {
        // A set of "ip:port" strings, so a hub answering via several broadcast addresses is listed
        // once.
        val found = LinkedHashSet<String>()
        val out = "GPOS-HUB? ${shopTag(uid)}".toByteArray()
        runCatching {
            DatagramSocket().use { s ->
                s.broadcast = true
                s.soTimeout = 300
                // Loopback is included so a hub on this same machine also receives the probe.
                val targets = linkedSetOf(
                    InetAddress.getByName("255.255.255.255"),
                    InetAddress.getLoopbackAddress()) // same-machine hub
                runCatching {
                    Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
                        .filter { it.isUp }.flatMap { it.interfaceAddresses.asSequence() }
                        .mapNotNull { it.broadcast }.forEach { targets.add(it) }
                }
                targets.forEach { b ->
                    runCatching { s.send(DatagramPacket(out, out.size, b, discoveryPort)) }
                }
                val end = System.currentTimeMillis() + waitMs
                val buf = ByteArray(256)
                while (System.currentTimeMillis() < end) {
                    try {
                        val p = DatagramPacket(buf, buf.size)
                        s.receive(p)
                        val parts = String(p.data, 0, p.length).split(' ')
                        // Requires exactly three fields: marker, this shop's tag and the
                        // responder's port text. The port text is appended without parsing.
                        if (parts.size == 3 && parts[0] == "GPOS-HUB!" && parts[1] == shopTag(uid)) {
                            found.add("${p.address.hostAddress}:${parts[2]}")
                        }
                    } catch (_: SocketTimeoutException) { /* keep listening till waitMs */ }
                }
            }
        }
        // As in who, errors end the search early but keep endpoints already found.
        return found.toList()
    }

    /** Best-effort Windows Firewall opening for the hub inbound port and
     * the discovery port (silent fail elsewhere/non-admin). Tried once. */
    @Volatile
    private var firewallTried = false

    fun openFirewall() {
        // Runs at most once per process and only where os.name starts with Windows. The flag is
        // set before the worker starts, so later calls return at once even if netsh fails.
        if (firewallTried || !(System.getProperty("os.name") ?: "").startsWith("Windows")) return

        firewallTried = true
        // A daemon thread keeps the caller from waiting on netsh, which can take up to 15 seconds
        // per command, and does not keep the JVM alive.
        Thread({
            runCatching {
                // Each entry is ((rule name, protocol), port), destructured in two steps below.
                listOf(
                    "GPOS shop network (TCP)" to "TCP" to PORT,
                    "GPOS shop network (find)" to "UDP" to DISCOVERY_PORT
                ).forEach { (nameProto, port) ->
                    val (name, proto) = nameProto
                    // A non-zero exit from show rule is taken to mean the rule is absent. Only
                    // then is it added, so repeated runs do not stack duplicate rules.
                    if (runCommand("netsh", "advfirewall", "firewall", "show", "rule", "name=$name") != 0) {
                        runCommand("netsh", "advfirewall", "firewall", "add", "rule",
                            "name=$name", "dir=in", "action=allow", "protocol=$proto",
                            "localport=$port", "profile=private,domain")
                    }
                }
            }
        }, "gpos-firewall").apply { isDaemon = true; start() }
    }

    /**
     * Test a typed cloud URL + key against [uid] with one shop_sync
     * "status" call. Returns (ok, code): OK / OK_EMPTY on success,
     * BAD_KEY, WRONG_SHOP, the server message or "HTTP n" otherwise,
     * NO_CONNECTION on any exception.
     * BLOCKING: call off the main thread.
     */
    fun test(url: String, key: String, uid: String, dir: File = File(System.getProperty("user.home"), ".souqpulse")): Pair<Boolean, String> = try {
        // One POST to the shop_sync action. The JSON body names the uid and the status op, with
        // the key trimmed and the device token read from dir.
        val c = URI("$url?action=shop_sync").toURL()
            .openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 4000
        c.readTimeout = 8000
        c.doOutput = true
        c.setRequestProperty("X-Api-Key", key.trim())
        c.setRequestProperty("X-Device-Token", LanDevice.id(dir))
        c.outputStream.use { it.write(JSONObject().put("store_uid", uid)
            .put("op", "status").toString().toByteArray()) }
        val http = c.responseCode
        // Non-2xx bodies come from errorStream so the server's message can be shown. A missing
        // stream or unparsable body becomes an empty JSON object.
        val body = (if (http in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        val j = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        when (http) {
            // HTTP 200 with a positive gen gives OK, and an absent or zero gen gives OK_EMPTY.
            // Other 2xx codes fall to the else branch and return false.
            200 -> Pair(true, if (j.optInt("gen") > 0) "OK" else "OK_EMPTY")
            401 -> Pair(false, "BAD_KEY")
            403 -> Pair(false, "WRONG_SHOP")
            else -> Pair(false, j.optString("message").ifBlank { "HTTP $http" })
        }
    } catch (_: Exception) { Pair(false, "NO_CONNECTION") }

    /** Build the hub URL from (role, address): HUB → the in-app server;
     * CLIENT → a bare ip gets the fixed port. */
    fun urlFor(mode: String, hubAddress: String, port: Int = PORT): String? = when (mode) {
        "HUB" -> "http://127.0.0.1:$port/hub"
        "CLIENT" -> {
            val a = hubAddress.trim().removePrefix("http://").removeSuffix("/")
            if (a.isBlank()) null else
                "http://" + (if (a.contains(':')) a else "$a:${PORT}") + "/hub"
        }
        else -> null
    }

    private fun runCommand(vararg a: String): Int {
        // Output is merged and read to the end before waiting, so the process cannot stall on a
        // full pipe. A process still running after 15 seconds reports -1.
        val p = ProcessBuilder(*a).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        return if (p.waitFor(15, TimeUnit.SECONDS)) p.exitValue() else -1
    }
}
