/*
 * IP cameras that photograph orders at the counter: finding them on the network (WS-Discovery),
 * taking a snapshot over HTTP with Digest or Basic login, and sending a test photo through the
 * panel, which passes it on by e-mail or Telegram as the settings say. The Digest helpers are
 * shared with the attendance machines.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object OrderCamera {

    /** [path] is the snapshot address on the camera; blank means the usual ISAPI picture path. */
    data class Camera(val name: String, val ip: String, val port: Int = 80, val user: String = "admin",
                      val password: String = "", val path: String = "")

    /**
     * The message is empty when cameras were found without error, an error text when the socket
     * failed, and a fixed notice when nothing answered in time.
     */
    data class Discovery(val cameras: List<Camera>, val message: String)

    /** One WWW-Authenticate challenge: its scheme and parameters (names in lower case). */
    data class Challenge(val scheme: String, val params: Map<String, String>)

    /**
     * Used whenever Camera.path is blank; snapshot puts the host and optional port in front of it.
     */
    private const val DEFAULT_PATH = "/ISAPI/Streaming/channels/101/picture"

    // ── HTTP login ───────────────────────────────────────────────────────────

    private fun parseChallenge(value: String): Challenge {
        // Text before the first space is the scheme and the rest holds the parameters; with no
        // space the parameters map is empty. For `Digest realm="cam", nonce="ab", qop="auth"` the
        // result is scheme Digest with realm=cam, nonce=ab, qop=auth. Quoted values are taken as
        // written, and a repeated name keeps its last value.
        val v = value.trim()
        val scheme = v.substringBefore(' ')
        val params = Regex("""([A-Za-z0-9_-]+)\s*=\s*(?:"((?:[^"\\]|\\.)*)"|([^,\s]*))""").findAll(v.substringAfter(' ', ""))
            .associate { m -> m.groupValues[1].lowercase() to (m.groups[2]?.value ?: m.groupValues[3]) }
        return Challenge(scheme, params)
    }

    /**
     * A missing algorithm means MD5, and upper-casing makes "md5-sess" compare as "MD5-SESS".
     */
    private fun algorithm(c: Challenge): String = c.params["algorithm"]?.uppercase() ?: "MD5"

    /** The strongest usable challenge: Digest SHA-256, then Digest MD5, else Basic. */
    fun pickChallenge(wwwAuthenticateValues: List<String>): Challenge {
        // Each header value is parsed as one challenge. A Digest challenge whose algorithm is
        // neither SHA-256 nor MD5 (with or without -sess) is passed over, so such a camera gets
        // Basic.
        val all = wwwAuthenticateValues.map { parseChallenge(it) }
        val digest = all.filter { it.scheme.equals("Digest", true) }
        return digest.firstOrNull { algorithm(it).removeSuffix("-SESS") == "SHA-256" }
            ?: digest.firstOrNull { algorithm(it).removeSuffix("-SESS") == "MD5" }
            ?: Challenge("Basic", emptyMap())
    }

    /**
     * Any algorithm other than SHA-256 hashes with MD5; each byte becomes two lower-case hex
     * digits.
     */
    private fun hex(alg: String, s: String): String =
        MessageDigest.getInstance(if (alg == "SHA-256") "SHA-256" else "MD5")
            .digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** The Authorization header answering [challenge] for one request. */
    fun authHeader(challenge: Challenge, user: String, password: String, method: String, pathAndQuery: String): String {
        if (!challenge.scheme.equals("Digest", true)) {
            return "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray(Charsets.UTF_8))
        }
        val p = challenge.params
        val algName = algorithm(challenge)
        val alg = algName.removeSuffix("-SESS")
        val realm = p["realm"].orEmpty()
        val nonce = p["nonce"].orEmpty()
        // A fresh 16-hex-digit client nonce for every header, from 8 random bytes.
        val cnonce = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // The nonce count can stay at 1 because each header answers one request with its own
        // cnonce.
        val nc = "00000001"
        var ha1 = hex(alg, "$user:$realm:$password")
        // For the -sess variants HA1 becomes H(H(user:realm:password):nonce:cnonce).
        if (algName.endsWith("-SESS")) ha1 = hex(alg, "$ha1:$nonce:$cnonce")
        val ha2 = hex(alg, "$method:$pathAndQuery")
        val qops = p["qop"]?.split(',')?.map { it.trim() }.orEmpty()
        // Only "auth" is used; a challenge offering just auth-int, or no qop, takes the shorter
        // H(HA1:nonce:HA2) form below.
        val qop = if ("auth" in qops) "auth" else null
        val response = if (qop != null) hex(alg, "$ha1:$nonce:$nc:$cnonce:$qop:$ha2") else hex(alg, "$ha1:$nonce:$ha2")
        // The algorithm is sent back under its full name, -SESS included, and the uri must be the
        // exact path and query that was requested.
        val sb = StringBuilder("Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$pathAndQuery\", ")
            .append("algorithm=$algName, response=\"$response\"")
        if (qop != null) sb.append(", qop=$qop, nc=$nc, cnonce=\"$cnonce\"")
        // An opaque value from the challenge is echoed back unchanged.
        p["opaque"]?.let { sb.append(", opaque=\"$it\"") }
        return sb.toString()
    }

    // ── Cameras ──────────────────────────────────────────────────────────────

    /** One picture from the camera (JPEG bytes). */
    suspend fun snapshot(c: Camera): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            // Port 80 and non-positive ports are left out of the address, so 8080 gives ":8080"
            // and 80 gives nothing.
            val port = if (c.port == 80 || c.port <= 0) "" else ":${c.port}"
            val uri = URI("http://${c.ip.trim()}$port${c.path.trim().ifBlank { DEFAULT_PATH }}")
            // Each attempt opens a new connection because an HttpURLConnection that has already
            // answered cannot send a second request.
            fun open() = (uri.toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 10000; requestMethod = "GET"
            }
            var conn = open()
            var code = conn.responseCode
            // Only one retry with credentials is made; a second 401 is reported below as a bad
            // login.
            if (code == 401) {
                val challenge = pickChallenge(conn.headerFields.entries
                    .filter { it.key.equals("WWW-Authenticate", true) }.flatMap { it.value ?: emptyList() })
                conn.disconnect()
                conn = open()
                // The Digest uri is the raw path plus "?query" when there is one, matching the
                // request line.
                val pathQ = uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
                conn.setRequestProperty("Authorization", authHeader(challenge, c.user.trim(), c.password.trim(), "GET", pathQ))
                code = conn.responseCode
            }
            // The connection is closed whether the body was read or an error was raised.
            try {
                if (code == 401) error("wrong user or password")
                if (code !in 200..299) error("the camera answered HTTP $code")
                val bytes = conn.inputStream.use { it.readBytes() }
                // A 2xx answer with no bytes still counts as a failure.
                if (bytes.isEmpty()) error("the camera sent an empty picture")
                bytes
            } finally {
                conn.disconnect()
            }
        }
    }

    /** Cameras that answer an ONVIF WS-Discovery probe on this network within three seconds. */
    suspend fun discoverAll(): Discovery = withContext(Dispatchers.IO) {
        val probe = """<?xml version="1.0" encoding="UTF-8"?>
<e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope" xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl">
<e:Header><w:MessageID>uuid:${UUID.randomUUID()}</w:MessageID><w:To e:mustUnderstand="true">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To><w:Action e:mustUnderstand="true">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>
<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>""".toByteArray(Charsets.UTF_8)
        val found = LinkedHashMap<String, Camera>()
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 500
                // The WS-Discovery multicast group and port; the probe asks only for video
                // transmitters.
                socket.send(DatagramPacket(probe, probe.size, InetAddress.getByName("239.255.255.250"), 3702))
                // A three-second listening window; the 500 ms receive timeout only wakes the loop
                // to check this deadline.
                val end = System.currentTimeMillis() + 3000
                // Room for the largest UDP datagram, reused for every reply.
                val buf = ByteArray(65535)
                while (System.currentTimeMillis() < end) {
                    val packet = DatagramPacket(buf, buf.size)
                    try { socket.receive(packet) } catch (e: SocketTimeoutException) { continue }
                    val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    // XAddrs is matched under any namespace prefix; of its space-separated
                    // addresses the first starting with "http" is kept.
                    val addr = Regex("<[^>]*XAddrs>([^<]*)<").find(text)?.groupValues?.get(1)
                        ?.split(' ')?.firstOrNull { it.startsWith("http") }
                    val uri = addr?.let { runCatching { URI(it) }.getOrNull() }
                    // Without a usable address in the reply, the sender's IP is used instead.
                    val ip = uri?.host ?: packet.address.hostAddress
                    // URI.port is -1 when the address names no port, which falls back to 80.
                    val port = uri?.port?.takeIf { it > 0 } ?: 80
                    // Keyed by IP, so repeated replies from one camera keep its first entry.
                    found.getOrPut(ip) { Camera("Camera $ip", ip, port) }
                }
            }
        } catch (e: Exception) {
            // A socket error still returns the cameras found before it, with the error text as the
            // message.
            return@withContext Discovery(found.values.toList(), e.localizedMessage ?: e.toString())
        }
        Discovery(found.values.toList(), if (found.isEmpty()) "No camera answered on this network" else "")
    }

    /**
     * Saved cameras are a JSON array of objects; text that is not an array gives an empty list,
     * missing fields take the Camera defaults, and entries without an IP are dropped.
     */
    private fun cameras(saved: String): List<Camera> = runCatching {
        val a = JSONArray(saved)
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Camera(it.optString("name"), it.optString("ip"), it.optInt("port", 80), it.optString("user", "admin"),
                it.optString("password"), it.optString("path"))
        }.filter { it.ip.isNotBlank() }
    }.getOrDefault(emptyList())

    /** Order photos waiting to be sent, one file each, named so that file-name order is taking order. */
    private fun queueDir(): File = File(System.getProperty("user.home"), ".souqpulse/order_photos").also { it.mkdirs() }

    /** Takes a picture of [order] with every camera and keeps each in the queue; returns how many were kept. */
    suspend fun capture(s: PosSettings, order: String): Int {
        var kept = 0
        // Cameras whose snapshot fails are skipped quietly and add nothing to the count.
        cameras(s.orderPhotoCameras).forEachIndexed { i, cam ->
            val picture = snapshot(cam).getOrNull() ?: return@forEachIndexed
            withContext(Dispatchers.IO) {
                val o = JSONObject().put("order", order).put("camera", cam.name).put("ms", System.currentTimeMillis())
                    .put("image", Base64.getEncoder().encodeToString(picture))
                // The time is zero-padded to 13 digits so that name order is time order, e.g.
                // 123456789 ms, order "A/7", camera 0 gives "0000123456789-A_7-0.json". The camera
                // index keeps two pictures taken in the same millisecond apart.
                File(queueDir(), "%013d-%s-%d.json".format(System.currentTimeMillis(), order.replace(Regex("[^A-Za-z0-9_-]"), "_"), i))
                    .writeText(o.toString(), Charsets.UTF_8)
            }
            kept++
        }
        return kept
    }

    /**
     * Sends the queued photos through the panel, oldest first, deleting each one sent; stops at the
     * first that fails so the rest wait for the next time. Returns how many were sent.
     */
    suspend fun flush(s: PosSettings, uid: String, panelUrl: String, key: String): Int = withContext(Dispatchers.IO) {
        var sent = 0
        // Only .json files are taken, sorted by name and so oldest first.
        val files = queueDir().listFiles { f -> f.name.endsWith(".json") }.orEmpty().toList()
            .sortedWith(FileNameOrder())
        for (f in files) {
            // A file that does not parse as JSON is passed over and left in the queue.
            val q = runCatching { JSONObject(f.readText(Charsets.UTF_8)) }.getOrNull() ?: continue
            val body = JSONObject().put("store_uid", uid).put("app_version", "1.9.91").put("test", false)
                .put("order", q.optString("order")).put("emails", s.orderPhotoEmails)
                .put("telegram", JSONObject().put("token", s.orderPhotoTgToken).put("chat", s.orderPhotoTgChat))
                .put("photos", JSONArray().put(JSONObject().put("camera", q.optString("camera")).put("image", q.optString("image"))))
            // Stopping at the first failed send keeps the remaining photos in order for the next
            // flush.
            if (!WebSyncManager.post(panelUrl, key, "order_photo", body.toString()).first) break
            // The file is removed only after the panel accepted it.
            f.delete()
            sent++
        }
        sent
    }

    /** Takes a picture with the first camera and sends it through the panel as a test order photo. */
    suspend fun sendTest(s: PosSettings, uid: String, panelUrl: String, key: String): Pair<Boolean, String> {
        // Only the first saved camera is tried.
        val cam = cameras(s.orderPhotoCameras).firstOrNull() ?: return false to "No camera is set"
        // The failure text carries the camera's name so the user can tell which camera failed.
        val picture = snapshot(cam).getOrElse { return false to "${cam.name}: ${it.message}" }
        return withContext(Dispatchers.IO) {
            val body = JSONObject().put("store_uid", uid).put("app_version", "1.9.91").put("test", true)
                .put("order", "TEST").put("emails", s.orderPhotoEmails)
                .put("telegram", JSONObject().put("token", s.orderPhotoTgToken).put("chat", s.orderPhotoTgChat))
                .put("photos", JSONArray().put(JSONObject().put("camera", cam.name)
                    .put("image", Base64.getEncoder().encodeToString(picture))))
            val (ok, reply) = WebSyncManager.post(panelUrl, key, "order_photo", body.toString())
            // On success the panel's own message is shown when it has one; on failure its raw
            // reply is returned as the error.
            if (ok) true to (runCatching { JSONObject(reply).optString("message") }.getOrNull().orEmpty().ifBlank { "Test photo sent" })
            else false to reply
        }
    }
}
