/*
 * Decides whether the control panel can be reached. A success recorded within the last minute in
 * RemoteChanges.lastOkAt returns true at once. Otherwise hostOf reduces the panel URL to a host
 * and port, and a plain TCP connect is tried within the timeout.
 */
package com.velrovel.souqpulse.utils

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

/** يتحقق من إمكانية الوصول فعلياً (يفتح TCP إلى host:port في لوحة التحكم). */
object Connectivity {
    /** يستخرج host:port من رابط لوحة التحكم. الافتراضي الرئيسي لو لم يُحدَّد شيء. */
    fun hostOf(panelUrl: String): Pair<String, Int> {
        // A blank URL falls back to the built-in default, and any parse failure yields null, so
        // the defaults below apply.
        val uri = try {
            URI(if (panelUrl.isBlank()) "https://panel.example/api.php" else panelUrl)
        } catch (e: Throwable) { null }
        val host = uri?.host?.takeIf { it.isNotBlank() } ?: "panel.example"
        val port = uri?.port?.takeIf { it > 0 } ?: if (uri?.scheme.equals("http", true)) 80 else 443
        return host to port
    }

    /** true إن نجح اتصال خلال آخر دقيقة، أو إن نجح فتح الاتصال خلال المهلة. */
    fun reachable(panelUrl: String, timeoutMs: Int = 2500): Boolean {
        // مسار سريع: إن سُجّل نجاح حديث (أقل من دقيقة)، نعتبر النت متاحاً فوراً (بدون مهلة).
        RemoteChanges.lastOkAt.let { if (it > 0 && System.currentTimeMillis() - it < 60_000L) return true }
        val (host, port) = hostOf(panelUrl)
        return try {
            // The socket is closed by use right after connecting and no data is sent. A refusal,
            // an unknown host or a timeout all land in the catch below as false.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (e: Exception) {
            false
        }
    }
}
