/*
 * What a computer on the shop's LAN says about itself: its name, maker, model, processor and
 * memory. It travels as the last field of the space-separated LAN presence reply, so encode
 * gives one token without spaces (URL-safe Base64 of the tab-joined fields) that stays well
 * inside the 256-byte reply, and decode turns anything it cannot read into the empty default.
 */
package com.velrovel.souqpulse.utils

import java.util.Base64

data class PcInfo(
    val name: String = "",
    val make: String = "",
    val model: String = "",
    val cpu: String = "",
    val ramGb: Int = 0,
) {
    /** One token for the LAN reply. */
    fun encode(): String {
        // Tabs and line breaks inside a field would shift the fields on decode, so they become
        // spaces; each field is cut to max UTF-8 bytes, so the token stays under 160 characters.
        fun clean(s: String, max: Int): String {
            var bytes = 0
            return s.replace(Regex("[\\t\\r\\n]+"), " ").trim()
                .takeWhile { bytes += it.toString().toByteArray(Charsets.UTF_8).size; bytes <= max }
        }
        val raw = listOf(clean(name, 20), clean(make, 20), clean(model, 28), clean(cpu, 40), ramGb.toString())
            .joinToString("\t")
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.toByteArray(Charsets.UTF_8))
    }

    companion object {
        fun decode(s: String): PcInfo = try {
            val f = String(Base64.getUrlDecoder().decode(s.trim()), Charsets.UTF_8).split('\t')
            if (f.size < 5) PcInfo()
            else PcInfo(f[0], f[1], f[2], f[3], f[4].toIntOrNull() ?: 0)
        } catch (e: IllegalArgumentException) {
            PcInfo()
        }
    }
}
