/*
 * Controls the JVM's default time zone. A mode string selects either the PC's zone captured at
 * load time, a manually chosen region id, or a zone detected over HTTPS from the public IP. Every
 * id must pass isValid, and apply and useWindows skip setDefault when the zone is already current.
 * Detection tries an endpoint that returns a bare id, then a JSON fallback service, and
 * detectPlace adds a "City, Country" label when it can.
 */
package com.velrovel.souqpulse.utils

import java.net.HttpURLConnection
import java.net.URI
import java.time.ZoneId
import java.util.TimeZone
import org.json.JSONObject

/**
 * Keeps the app's CLOCK in the local country's time (Oman / Dubai / Bangladesh …). Picks the timezone
 * AUTOMATICALLY from the network (or uses the user's manual pick), or uses this PC's own Windows time.
 * Applied app-wide via [TimeZone.setDefault].
 */
object AutoTimeZone {

    /** A countries' list for the manual picker — country labels in 3 languages, IANA zone id. */
    data class Country(val zone: String, val en: String, val ar: String, val bn: String)

    /**
     * Each zone string is a region id, so it passes isValid and can be stored directly as a mode.
     */
    val COUNTRIES = listOf(
        Country("Asia/Dhaka", "Bangladesh", "بنغلاديش", "বাংলাদেশ"),
        Country("Asia/Muscat", "Oman", "عُمان", "ওমান"),
        Country("Asia/Dubai", "UAE", "الإمارات", "আমিরাত"),
        Country("Asia/Riyadh", "Saudi", "السعودية", "সৌদি"),
        Country("Asia/Qatar", "Qatar", "قطر", "কাতার"),
        Country("Asia/Kuwait", "Kuwait", "الكويت", "কুয়েত"),
        Country("Asia/Bahrain", "Bahrain", "البحرين", "বাহরাইন"),
        Country("Asia/Kolkata", "India", "الهند", "ভারত"),
        Country("Asia/Karachi", "Pakistan", "باكستان", "পাকিস্তান"),
    )

    // Special non-region mode values.
    const val AUTO = "AUTO"   // network auto-detect
    /**
     * Neither value is a zone id, so isValid rejects both. applyMode handles WINDOWS explicitly,
     * and AUTO falls through to the detected zone.
     */
    const val WINDOWS = "WINDOWS"   // use the PC's own Windows time

    // The OS time captured once at startup, so WINDOWS can be restored even after the JVM default changes.
    private val windowsZone: TimeZone = TimeZone.getDefault().clone() as TimeZone

    /**
     * Apply a mode: WINDOWS restores the PC zone, a valid zone id is applied, anything else applies
     * [detected]. Returns true when the detected zone was used.
     */
    fun applyMode(mode: String, detected: String): Boolean =
        if (mode == WINDOWS) { useWindows(); false } else if (isValid(mode)) { apply(mode); false } else { apply(detected); true }

    /**
     * ZoneId.of alone also accepts offset ids such as "+04:00". Requiring membership in
     * getAvailableZoneIds limits valid ids to region names like "Asia/Muscat", and blank or
     * unparseable ids fail.
     */
    fun isValid(id: String): Boolean =
        id.isNotBlank() && (runCatching { ZoneId.of(id) }.isSuccess) &&
            ZoneId.getAvailableZoneIds().contains(id)

    /** Set the JVM default zone (and user.timezone) to [id] if it is a valid zone and actually changes it. */
    fun apply(id: String) {
        // Comparing ids first avoids resetting the default when nothing would change.
        if (isValid(id) && TimeZone.getDefault().id != id) {
            TimeZone.setDefault(TimeZone.getTimeZone(id))
            // Keeps the user.timezone property in step with the new default for code that reads
            // the property.
            System.setProperty("user.timezone", id)
        }
    }

    /** Use the PC's ORIGINAL Windows time zone (captured at startup), restoring it after an AUTO switch. */
    fun useWindows() {
        // Compares by id, so repeat calls do nothing. The saved startup zone is cloned rather than
        // handed over.
        if (TimeZone.getDefault().id != windowsZone.id) TimeZone.setDefault(windowsZone.clone() as TimeZone)
    }

    /** A detected timezone plus a human place label ("Muscat, Oman"). */
    data class Found(val zone: String, val place: String)

    /**
     * getOrNull turns any exception from URL parsing, connecting, timing out or reading into null.
     * Any non-200 status, such as a rate-limit reply, also yields null.
     */
    private fun get(url: String): String? = runCatching {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            // Connect and read each wait up to 5 seconds, so an offline PC fails one request
            // within about 10 seconds.
            conn.connectTimeout = 5000; conn.readTimeout = 5000
            conn.setRequestProperty("User-Agent", "GPOS")
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null
        } finally { conn.disconnect() }
    }.getOrNull()

    /** Parse an ipapi.co/json body → zone + "City, Country" (null if no valid timezone). Pure — testable. */
    internal fun parseFound(body: String): Found? = runCatching {
        val o = JSONObject(body)
        // A missing key gives optString's empty string, which fails isValid. Because runCatching
        // is inline, return null leaves parseFound directly.
        val zone = o.optString("timezone").takeIf { isValid(it) } ?: return null
        // Blank parts are dropped. City Doha and country Qatar give "Doha, Qatar", a blank city
        // gives just "Qatar", and both blank give an empty label.
        val place = listOf(o.optString("city"), o.optString("country_name")).filter { it.isNotBlank() }.joinToString(", ")
        Found(zone, place)
    }.getOrNull()

    /** Detect zone + country-city label with NO location permission (network IP lookup). Null if offline. */
    fun detectPlace(): Found? {
        get("https://ipapi.co/json/")?.let { parseFound(it)?.let { f -> return f } }
        // Reached when the lookup fails or has no valid zone. detect makes its own requests, and
        // the place is left empty.
        return detect()?.let { Found(it, "") }   // fall back to zone-only
    }

    /**
     * Detect this PC's timezone from its public IP via HTTPS — no location permission, just the network.
     * Tries ipapi.co (…/timezone/ returns the bare id), then worldtimeapi.org as a fallback. Returns a
     * validated IANA id, or null when offline / rate-limited / malformed.
     */
    fun detect(): String? {
        get("https://ipapi.co/timezone/")?.let { body ->
            val id = body.trim()
            // A body that is not a valid id, such as an error page, falls through to the second
            // service.
            if (isValid(id)) return id
        }
        get("https://worldtimeapi.org/api/ip")?.let { body ->
            val id = Regex("\"timezone\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            // Takes the first "timezone" string value from the JSON text by regex. No match, or an
            // invalid id, falls through to null.
            if (id != null && isValid(id)) return id
        }
        return null
    }
}
