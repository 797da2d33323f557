/*
 * Keeps one running copy per app folder and lets a second launch bring the first one forward.
 * acquire first asks a listener on a loopback port to show itself. If nothing answers, it takes an
 * exclusive lock on gpos.lock and starts a daemon thread that answers show requests by calling
 * onShowRequest. The lock and the server socket are held in fields.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.nio.channels.FileLock
import kotlin.text.Charsets

/** مثيل واحد: قفل ملف gpos.lock يضمن مثيلاً واحداً، و«إشارة إظهار» عبر localhost تفتح النافذة إن كان مخفيّاً. */
object SingleInstance {
    // منفذ وضع العرض (47914) مختلف عن المنفذ العادي (47913)
    private val PORT get() = if (DemoMode.isDemo()) 47914 else 47913
    private var server: ServerSocket? = null
    private var lock: FileLock? = null

    /** يحاول احتلال "المثيل الواحد". false = يوجد مثيل فعلاً (أو فشل القفل) فيُترك الأمر له. */
    fun acquire(appDir: File, onShowRequest: () -> Unit): Boolean {
        appDir.mkdirs()
        if (askOpenOne()) return false            // يبلغ المثيل القائم ثم يُترك الأمر له
        // tryLock gives null when another process holds the lock, and any exception also ends as
        // null, so both paths return false.
        val raf = runCatching { RandomAccessFile(File(appDir, "gpos.lock"), "rw") }.getOrNull()
        val l = raf?.let { f -> runCatching { f.channel.tryLock() }.getOrNull() }
            ?: run { runCatching { raf?.close() }; askOpenOne(); return false } // القفل محجوز — يبلغ المثيل القائم
        lock = l
        runCatching {
            val s = ServerSocket(PORT, 5, java.net.InetAddress.getLoopbackAddress())
            server = s
            Thread {
                // Errors on a single connection are swallowed, so the loop keeps accepting until
                // the socket is closed.
                while (!s.isClosed) runCatching {
                    s.accept().use { c ->
                        val r = c.getInputStream().bufferedReader(Charsets.UTF_8)
                        // Only the exact line "show" gets a reply, and the "gpos" reply is what
                        // askOpenOne checks for.
                        if (r.readLine() == "show") {
                            c.getOutputStream().write("gpos\n".toByteArray(Charsets.UTF_8)); c.getOutputStream().flush()
                            onShowRequest()
                        }
                    }
                }
            }.apply { isDaemon = true; name = "gpos-single-instance" }.start()
        }
        // True follows from holding the lock alone, because a failure to open the listening port
        // is ignored by runCatching.
        return true
    }

    /** يرسل إشارة إظهار للمثيل القائم. يرجع true فقط إذا ردّ المستقبِل بهويّة GPOS. */
    private fun askOpenOne(): Boolean = runCatching {
        java.net.Socket().use { s ->
            s.connect(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), PORT), 500)
            s.soTimeout = 1500
            s.getOutputStream().write("show\n".toByteArray(Charsets.UTF_8)); s.getOutputStream().flush()
            // A connect failure, a timeout or any other reply gives false, for example a different
            // program on the port that answers differently.
            s.getInputStream().bufferedReader(Charsets.UTF_8).readLine() == "gpos"
        }
    }.getOrDefault(false)
}
