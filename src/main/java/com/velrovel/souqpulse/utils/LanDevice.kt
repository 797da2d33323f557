/*
 * Reads this machine's LAN id from a file under the given directory, or creates and saves a new
 * random one when no usable id is stored.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.util.UUID

/**
 * A stable per-device id for LAN mode. Generated once and persisted as
 * `lan_device.txt` in [dir] (by default `~/.souqpulse`).
 */
object LanDevice {
    fun id(dir: File = File(System.getProperty("user.home"), ".souqpulse")): String {
        val f = File(dir, "lan_device.txt")
        try {
            if (f.isFile) {
                val s = f.readText().trim()
                if (s.length >= 16) return s
            }
        } catch (_: Throwable) {}
        // A dashless UUID is 32 hex characters, so it passes the 16-character check on the next
        // read; if saving fails, a later call generates a different id.
        val id = UUID.randomUUID().toString().replace("-", "")
        try {
            dir.mkdirs()
            f.writeText(id)
        } catch (_: Throwable) {}
        return id
    }
}
