/*
 * HTTP Digest login (RFC 7616, MD5 with qop=auth) for the device stand-ins: the attendance machine
 * (AttendanceMachineStandIn.kt) and the IP camera (IpCameraStandIn.kt). A request without a valid
 * Authorization header gets 401 with a fresh challenge; the nonces handed out are remembered so
 * only an answer to one of them is taken.
 */
package com.velrovel.souqpulse.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections

class StandInDigestLogin(private val realm: String, private val user: String, private val password: String) {

    private val nonces: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** True when the request carries a valid answer; otherwise sends the 401 challenge and closes the exchange. */
    fun check(ex: HttpExchange): Boolean {
        val header = ex.requestHeaders.getFirst("Authorization")
        if (header != null && header.startsWith("Digest ")) {
            val p = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]*))""").findAll(header.removePrefix("Digest "))
                .associate { it.groupValues[1] to (it.groups[2]?.value ?: it.groupValues[3]) }
            val nonce = p["nonce"].orEmpty()
            val ha1 = md5("$user:$realm:$password")
            val ha2 = md5("${ex.requestMethod}:${p["uri"]}")
            val expected = if (p["qop"] == "auth") md5("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:auth:$ha2") else md5("$ha1:$nonce:$ha2")
            if (p["username"] == user && p["realm"] == realm && nonce in nonces && p["uri"] == ex.requestURI.toString() && p["response"] == expected) return true
        }
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        synchronized(nonces) {
            nonces += nonce
            if (nonces.size > 500) nonces.remove(nonces.first())
        }
        ex.requestHeaders.getFirst("Content-Length")?.let { runCatching { ex.requestBody.readBytes() } }
        ex.responseHeaders.add("WWW-Authenticate", "Digest realm=\"$realm\", qop=\"auth\", nonce=\"$nonce\", algorithm=MD5")
        ex.sendResponseHeaders(401, -1)
        ex.close()
        return false
    }
}
