/*
 * Keeps shop attendance from fingerprint machines reached over plain HTTP. Settings strings hold
 * the machine list (passwords scrambled), the staff list and each staffer's own hours as JSON, and
 * the parse/toJson pairs convert them. cycle ties it together: it loads a small state file, pages
 * punches from every machine through call, turns them into day rows with summarize to raise
 * early-leave callbacks, then posts everything to the panel when the data's signature changed or
 * the heartbeat ran out. State is saved on every path after the machines are read. Set baseDir
 * before cycle runs, or the state file goes under the user's home directory.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Attendance from fingerprint machines on the local network.
 *
 * Reads the punches every machine has on file over its built-in web server
 * (ISAPI), turns them into per-day rows against each staffer's hours, and
 * sends them up to the linked panel.
 */
object Attendance {

    @Volatile
    var baseDir: File? = null

    // Stored passwords get a light scramble so they don't sit in the
    // settings as plain text.
    private const val SCRAMBLE = "GPOS-att-3c9e"
    /**
     * XORs each UTF-8 byte with the key's character at the same position, the key repeating, then
     * Base64-encodes and adds the "x1:" marker that unscramble checks for.
     */
    private fun scramble(s: String): String = "x1:" + Base64.getEncoder().encodeToString(
        s.toByteArray().mapIndexed { i, b -> (b.toInt() xor SCRAMBLE[i % SCRAMBLE.length].code).toByte() }.toByteArray()
    )
    /**
     * Values without the "x1:" marker come back unchanged, so passwords saved as plain text still
     * load; a failed Base64 decode yields an empty password.
     */
    private fun unscramble(s: String): String = if (!s.startsWith("x1:")) s else runCatching {
        val d = Base64.getDecoder().decode(s.substring(3))
        String(d.mapIndexed { i, b -> (b.toInt() xor SCRAMBLE[i % SCRAMBLE.length].code).toByte() }.toByteArray())
    }.getOrDefault("")

    /** One fingerprint machine on the local network. */
    data class Device(val name: String, val ip: String, val port: Int = 80, val user: String = "admin", val password: String = "")

    /** A staff number and the name that goes with it. */
    data class Person(val no: String, val name: String)

    /** One punch as a machine reported it. */
    data class Punch(val no: String, val name: String, val time: LocalDateTime, val device: String, val status: String = "")

    /**
     * A working day's start and end, against which summarize measures late and early.
     */
    data class Hours(val start: LocalTime, val end: LocalTime)

    /** One staffer's sign-in/sign-out for a day after applying that
     *  staffer's hours: who was late, who left early. */
    data class DayRow(val no: String, val name: String, val date: LocalDate, val inTime: LocalTime?, val outTime: LocalTime?,
                      val late: Boolean, val early: Boolean, val hours: Hours)

    /**
     * Blank or malformed JSON gives an empty list, and non-object entries are skipped; missing
     * fields fall back to port 80 and user "admin".
     */
    fun parseDevices(json: String): List<Device> = runCatching {
        val a = JSONArray(json.ifBlank { "[]" })
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Device(it.optString("name"), it.optString("ip"), it.optInt("port", 80), it.optString("user", "admin"), unscramble(it.optString("password")))
        }
    }.getOrDefault(emptyList())

    /**
     * Inverse of parseDevices: trims the address and scrambles the password, so a save then load
     * round-trips the device.
     */
    fun devicesToJson(list: List<Device>): String = JSONArray(list.map {
        JSONObject().put("name", it.name).put("ip", it.ip.trim()).put("port", it.port).put("user", it.user).put("password", scramble(it.password))
    }).toString()

    /**
     * Entries with a blank staff number are dropped, since every later lookup is keyed by that
     * number.
     */
    fun parseStaff(json: String): List<Person> = runCatching {
        val a = JSONArray(json.ifBlank { "[]" })
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { Person(it.optString("no"), it.optString("name")) }.filter { it.no.isNotBlank() }
    }.getOrDefault(emptyList())

    fun staffToJson(list: List<Person>): String = JSONArray(list.map { JSONObject().put("no", it.no).put("name", it.name) }).toString()

    /**
     * Pads to five characters so a single-digit hour parses: "9:00" becomes "09:00". Blank text
     * becomes "00000", which fails, so blank and bad input both give null.
     */
    fun parseTime(s: String): LocalTime? = runCatching { LocalTime.parse(s.trim().padStart(5, '0')) }.getOrNull()

    /** Minutes after the start time (or before the end) that still don't
     *  count as late (or leaving early); 10 when unset, kept within 0..120. */
    fun graceOf(s: PosSettings): Int = (s.attendanceGrace.trim().toIntOrNull() ?: 10).coerceIn(0, 120)

    /** Which hours apply to this staffer: the shop hours unless you have
     *  set the time you come and the time you leave. */
    fun hoursFor(s: PosSettings, no: String): Hours {
        // Shop hours default to 09:00–18:00 when the settings don't parse.
        val shop = Hours(parseTime(s.attendanceStart) ?: LocalTime.of(9, 0), parseTime(s.attendanceEnd) ?: LocalTime.of(18, 0))
        // The shift map is a JSON object keyed by staff number; a malformed map or no entry for
        // this number means shop hours.
        val own = runCatching { JSONObject(s.attendanceShifts.ifBlank { "{}" }).optJSONObject(no) }.getOrNull() ?: return shop
        // Each own time is taken on its own, so a staffer with only a start keeps the shop end.
        return Hours(parseTime(own.optString("s")) ?: shop.start, parseTime(own.optString("e")) ?: shop.end)
    }

    /** Sets (or clears, when both times are blank) one staffer's own hours
     *  inside the shift map and hands back the string to save. */
    fun setOwnHours(s: PosSettings, no: String, start: String, end: String): String {
        // A malformed stored map is dropped and started afresh rather than failing the save.
        val o = runCatching { JSONObject(s.attendanceShifts.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        o.remove(no)
        // One blank time is still stored; hoursFor fills it with the shop time. For "8:30" and ""
        // it stores {"s":"8:30","e":""}.
        if (start.isNotBlank() || end.isNotBlank()) {
            o.put(no, JSONObject().put("s", start.trim()).put("e", end.trim()))
        }
        // An empty map saves as an empty string, which every reader treats as "{}".
        return if (o.length() == 0) "" else o.toString()
    }

    /** Turns raw punches into per-day rows: the first "in" punch of the day
     *  (else the first punch) is the sign-in, the last "out" punch (else the
     *  last punch) is the sign-out. A sign-out less than [MIN_STAY_MINUTES]
     *  after the sign-in, or a single punch, leaves the day without one.
     *  Lateness is measured from the sign-in, early leaving from the
     *  sign-out; grace minutes apply to both. */
    fun summarize(punches: List<Punch>, hoursOf: (String) -> Hours, graceMin: Int): List<DayRow> =
        punches.groupBy { it.no to it.time.toLocalDate() }.map { (key, list) ->
            val s = list.sortedBy { it.time }
            // The grouping key is staff number and calendar date, so a shift past midnight splits
            // into two days.
            val inP = s.firstOrNull { it.status == "in" } ?: s.first()
            val lastOut = s.lastOrNull { it.status == "out" }
            val last = lastOut ?: s.last()
            // Identity check: with a single punch inP and last are the same object. If the last
            // "out" punch lies before the sign-in, the duration is negative and also gives no
            // sign-out. Example: 08:55 in and 17:30 give a 17:30 sign-out; against 09:00–18:00
            // with grace 10 that is not late (not after 09:10) but early (before 17:50).
            val outP = if (last !== inP && Duration.between(inP.time, last.time).toMinutes() >= MIN_STAY_MINUTES) last else null
            val h = hoursOf(key.first)
            // Name is the latest non-blank name seen that day, else the staff number.
            DayRow(key.first, s.lastOrNull { it.name.isNotBlank() }?.name.orEmpty().ifBlank { key.first }, key.second,
                inP.time.toLocalTime(), outP?.time?.toLocalTime(),
                inP.time.toLocalTime().isAfter(h.start.plusMinutes(graceMin.toLong())),
                outP != null && outP.time.toLocalTime().isBefore(h.end.minusMinutes(graceMin.toLong())),
                h)
        }.sortedWith(compareBy({ it.date }, { it.name }))

    /**
     * Sends local times with the system zone's offset attached, as ISO text.
     */
    private fun timeText(t: LocalDateTime): String =
        t.atZone(java.time.ZoneId.systemDefault()).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /**
     * Offset timestamps are moved into the system zone; anything else is read as local time from
     * its first 19 characters.
     */
    private fun parseMachineTime(s: String): LocalDateTime? = runCatching {
        OffsetDateTime.parse(s).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime()
    }.getOrElse {
        runCatching { LocalDateTime.parse(s.take(19)) }.getOrNull()
    }

    /**
     * First match only, and only for an element whose text has no nested tags; a missing tag gives
     * an empty string.
     */
    private fun tag(xml: String, name: String): String =
        Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1) ?: ""

    /**
     * Read timeout runs 4 seconds past the connect timeout, so the default 6000 ms waits 10 s for
     * data. Redirects are not followed. A request with a body must have sendBody called before
     * responseCode.
     */
    private fun openConnection(uri: URI, timeoutMs: Int, method: String, body: String?): HttpURLConnection {
        val c = uri.toURL().openConnection() as HttpURLConnection
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs + 4000
        c.instanceFollowRedirects = false
        c.requestMethod = method
        if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json; charset=utf-8") }
        return c
    }

    private fun sendBody(body: String?, c: HttpURLConnection) {
        if (body != null) c.outputStream.use { it.write(body.toByteArray()) }
    }

    /**
     * All errors come back as a failed Result; recoverCatching rewords network faults as short
     * messages, and everything else keeps its message.
     */
    private fun call(d: Device, method: String, path: String, body: String? = null, timeoutMs: Int = 6000): Result<String> = runCatching {
        require(d.ip.isNotBlank()) { "no machine address" }
        val host = d.ip.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')
        // Port 80, zero or negative leaves the port out of the URL; 8080 adds ":8080".
        val port = if (d.port == 80 || d.port <= 0) "" else ":${d.port}"
        val uri = URI("http://$host$port$path")
        var c = openConnection(uri, timeoutMs, method, body)
        sendBody(body, c)
        var code = c.responseCode
        // Only one retry: a second 401 falls through to the "wrong user or password" error below.
        if (code == 401) {
            // The machine asks for a login: read its challenge, answer it
            // and try once more.
            val challenge = OrderCamera.pickChallenge(
                c.headerFields.entries.filter { it.key.equals("WWW-Authenticate", true) }.flatMap { it.value ?: emptyList() }
            )
            // An HttpURLConnection carries one request, so the retry opens a new one and sends the
            // body again.
            c.disconnect()
            c = openConnection(uri, timeoutMs, method, body)
            // The auth header is built for the raw path plus query, as sent on the request line.
            val pathQ = uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
            c.setRequestProperty("Authorization", OrderCamera.authHeader(challenge, d.user.trim(), d.password.trim(), method, pathQ))
            sendBody(body, c)
            code = c.responseCode
        }
        // The connection is closed both when an error is raised here and after a good read.
        val data = try {
            if (code == 401) error("wrong user or password (the machine's own web page login must work with the same user and password)")
            if (code == 403) error("the machine refused (locked after wrong tries? wait 30 minutes) - HTTP 403")
            if (code !in 200..299) {
                // The machine's error text is added, cut to 160 characters; a failure reading it
                // is ignored.
                val detail = runCatching { c.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull().orEmpty()
                error("the machine answered HTTP $code ${detail.take(160)}".trim())
            }
            c.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        } catch (e: Throwable) {
            c.disconnect()
            throw e
        }
        c.disconnect()
        data
    }.recoverCatching { e ->
        throw IllegalStateException(
            when (e) {
                is SocketTimeoutException -> "no answer from ${d.ip} (same network? machine on?)"
                is ConnectException, is UnknownHostException, is NoRouteToHostException -> "cannot reach ${d.ip}"
                else -> e.message ?: e.toString()
            }
        )
    }

    /** Confirms a machine answers, and returns how it names itself. */
    fun test(d: Device): Result<String> = call(d, "GET", "/ISAPI/System/deviceInfo").map { xml ->
        listOfNotNull(tag(xml, "deviceName").ifBlank { null }, tag(xml, "model").ifBlank { null },
            tag(xml, "serialNumber").takeLast(9).ifBlank { null }).joinToString(" \u00b7 ").ifBlank { "OK" }
    }

    /** Staff numbers and names read straight from the machine's own user
     *  list. */
    fun fetchUsers(d: Device): Result<List<Person>> = runCatching {
        // Pages 100 users at a time; pos stops at 3000, so at most about 30 requests.
        val out = mutableListOf<Person>()
        var pos = 0
        while (pos < 3000) {
            val body = JSONObject().put("UserInfoSearchCond",
                JSONObject().put("searchID", "gpos").put("searchResultPosition", pos).put("maxResults", 100)).toString()
            // getOrThrow turns a failed call into a failure of the whole fetch, dropping users
            // read so far.
            val r = JSONObject(call(d, "POST", "/ISAPI/AccessControl/UserInfo/Search?format=json", body).getOrThrow())
                .optJSONObject("UserInfoSearch") ?: break
            val list = r.optJSONArray("UserInfo") ?: JSONArray()
            for (i in 0 until list.length()) {
                val u = list.optJSONObject(i) ?: continue
                out += Person(u.optString("employeeNo"), u.optString("name"))
            }
            pos += list.length()
            // Stops on an empty page or when the machine no longer reports "MORE".
            if (list.length() == 0 || !r.optString("responseStatusStrg").equals("MORE", true)) break
        }
        // Users with a blank number are dropped.
        out.filter { it.no.isNotBlank() }
    }

    /** Every punch a machine has on file between two instants. */
    fun fetchPunches(d: Device, from: LocalDateTime, to: LocalDateTime): Result<List<Punch>> = runCatching {
        // Pages 30 events at a time up to position 5000; major and minor are sent as the search
        // filter as given.
        val out = mutableListOf<Punch>()
        var pos = 0
        while (pos < 5000) {
            val cond = JSONObject()
            cond.put("searchID", "gpos")
            cond.put("searchResultPosition", pos)
            cond.put("maxResults", 30)
            cond.put("major", 5)
            cond.put("minor", 0)
            cond.put("startTime", timeText(from))
            cond.put("endTime", timeText(to))
            val body = JSONObject().put("AcsEventCond", cond).toString()
            val r = JSONObject(call(d, "POST", "/ISAPI/AccessControl/AcsEvent?format=json", body).getOrThrow()).optJSONObject("AcsEvent") ?: break
            val list = r.optJSONArray("InfoList") ?: JSONArray()
            for (i in 0 until list.length()) {
                val e = list.optJSONObject(i) ?: continue
                val no = e.optString("employeeNoString").ifBlank { e.optString("employeeNo") }
                // Events without a readable time or staff number are skipped.
                val t = parseMachineTime(e.optString("time")) ?: continue
                if (no.isBlank()) continue
                // The machine may mark the punch as a check-in or a
                // check-out; keep that so a day can say who signed in and
                // who signed out.
                val status = when (e.optString("attendanceStatus").lowercase()) {
                    "checkin" -> "in"
                    "checkout" -> "out"
                    else -> ""
                }
                // The device label is the machine's name, or its address when unnamed.
                out += Punch(no, e.optString("name"), t, d.name.ifBlank { d.ip }, status)
            }
            pos += list.length()
            if (list.length() == 0 || !r.optString("responseStatusStrg").equals("MORE", true)) break
        }
        // The same staffer, instant and machine counted once, in case pages overlap.
        out.distinctBy { Triple(it.no, it.time, it.device) }
    }

    // ---------------------------------------------------------------------
    //  The background cycle: read every machine, send the punches to the
    //  linked panel, and report when someone leaves early.
    // ---------------------------------------------------------------------

    private class State(var lastSyncDay: String = "", var lastUpload: Long = 0L, var signature: String = "", var notified: MutableSet<String> = mutableSetOf())

    /**
     * Creates the folder if needed, so writing the file never fails for a missing directory.
     */
    private fun stateFile(): File {
        val root = baseDir ?: File(System.getProperty("user.home"), ".souqpulse")
        val f = File(root, "attendance_state.json")
        f.parentFile?.mkdirs()
        return f
    }

    /**
     * A missing or unreadable file gives a fresh State, which causes a full upload and may repeat
     * today's early-leave calls.
     */
    private fun load(): State = runCatching {
        val o = JSONObject(stateFile().takeIf { it.exists() }?.readText(Charsets.UTF_8) ?: "{}")
        val a = o.optJSONArray("notified") ?: JSONArray()
        State(o.optString("lastSyncDay"), o.optLong("lastUpload"), o.optString("signature"),
            (0 until a.length()).map { a.optString(it) }.toMutableSet())
    }.getOrDefault(State())

    /**
     * Only the newest 200 notified keys are kept; mutableSetOf and toMutableSet keep insertion
     * order, so the oldest drop first. Write errors are swallowed.
     */
    private fun save(s: State) = runCatching {
        stateFile().writeText(JSONObject().put("lastSyncDay", s.lastSyncDay).put("lastUpload", s.lastUpload)
            .put("signature", s.signature).put("notified", JSONArray(s.notified.toList().takeLast(200))).toString(), Charsets.UTF_8)
    }

    /**
     * ok with a message for the UI; the punch count is only filled on paths that read machines.
     */
    data class CycleResult(val ok: Boolean, val message: String, val punches: Int = 0)

    /**
     * Reads every machine, sends the punches up, and calls out when staff
     * leave before the end of their hours. [appVersion] is sent with every
     * upload. When attendance notifications are on, [onEarlyLeave] is called
     * (at most once per staffer per day) with (name, leftAt, end of hours).
     */
    fun cycle(
        s: PosSettings,
        storeUid: String,
        panelUrl: String,
        apiKey: String,
        deviceToken: String?,
        appVersion: String,
        onEarlyLeave: (name: String, leftAt: LocalTime, shopEnd: LocalTime) -> Unit,
        upload: Boolean = true,
        now: LocalDateTime = LocalDateTime.now()
    ): CycleResult {
        /**
         * Machines with a blank address are skipped here rather than failing in call.
         */
        val devices = parseDevices(s.attendanceDevices).filter { it.ip.isNotBlank() }
        if (devices.isEmpty()) return CycleResult(false, "no machine added")
        val st = load()
        val today = now.toLocalDate()
        // How far back to read: from the last sync day, at most
        // MAX_DAYS_BACK days ago, else today.
        val since = (runCatching { LocalDate.parse(st.lastSyncDay) }.getOrNull() ?: today)
            .let { ld -> if (ld.isBefore(today.minusDays(MAX_DAYS_BACK))) today.minusDays(MAX_DAYS_BACK) else ld }

        val punches = mutableListOf<Punch>()
        val errors = mutableListOf<String>()
        for (d in devices) {
            fetchPunches(d, since.atStartOfDay(), now.plusMinutes(1))
                .onSuccess { punches += it }
                .onFailure { errors += "${d.name.ifBlank { d.ip }}: ${it.message}" }
        }
        /**
         * A result fails only when every machine failed; when some answer, the others' errors are
         * not reported.
         */
        if (errors.size == devices.size) return CycleResult(false, errors.joinToString("; "))

        // Early-leave call-outs (local, for today's rows only).
        val rows = summarize(punches, { hoursFor(s, it) }, graceOf(s))
        if (s.attendanceNotify) {
            for (r in rows) {
                val key = "${r.date}:${r.no}"
                // Rows flagged early always have a sign-out, so outTime is set for the callback
                // below.
                if (r.date == today && r.early && key !in st.notified) {
                    // The key is recorded before the callback runs, and callback errors are
                    // swallowed, so a throwing callback still isn't called twice.
                    st.notified.add(key)
                    runCatching { onEarlyLeave(r.name, r.outTime!!, r.hours.end) }
                }
            }
        }

        // Anything new since the last send? (signature = count + newest time + hours settings)
        val newest = punches.maxByOrNull { it.time }?.time?.toString() ?: ""
        /**
         * The shift map enters only by its hashCode; any change in count, newest punch or hours
         * settings makes an upload due.
         */
        val sig = "${punches.size}:$newest:${s.attendanceStart}${s.attendanceEnd}${s.attendanceGrace}${s.attendanceShifts.hashCode()}"

        if (!upload) { save(st); return CycleResult(true, "machine connected (sending to the website is switched off)", punches.size) }
        /**
         * Even with nothing new, the data is sent again once 30 minutes have passed since the last
         * good send.
         */
        val due = sig != st.signature || (System.currentTimeMillis() - st.lastUpload) > HEARTBEAT_MS
        if (!due) { save(st); return CycleResult(true, "connected, nothing new", punches.size) }

        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val body = JSONObject()
        body.put("store_uid", storeUid)
        body.put("app_version", appVersion)
        /**
         * Looks up an empty staff number, so this gives the shop hours unless the shift map holds
         * an entry under an empty key.
         */
        body.put("shift", JSONObject().put("start", hoursFor(s, "").start.toString())
            .put("end", hoursFor(s, "").end.toString()).put("grace", graceOf(s))) // shop default
        body.put("own_hours", runCatching { JSONObject(s.attendanceShifts.ifBlank { "{}" }) }.getOrDefault(JSONObject()))
        body.put("staff", JSONArray(parseStaff(s.attendanceStaff).map { JSONObject().put("emp_no", it.no).put("name", it.name) }))
        body.put("machines", JSONArray(devices.map { it.name.ifBlank { it.ip } }))
        /**
         * Times go out as local "yyyy-MM-dd HH:mm:ss" without an offset.
         */
        body.put("punches", JSONArray(punches.map { JSONObject().put("emp_no", it.no).put("name", it.name).put("time", it.time.format(fmt)).put("device", it.device).put("status", it.status) }))

        return when (post(panelUrl, apiKey, deviceToken, body)) {
            // Only a good send records the signature and moves lastSyncDay, so after a failed send
            // the next cycle still reads back from the older day and sends again.
            Sent.OK -> { st.signature = sig; st.lastUpload = System.currentTimeMillis(); st.lastSyncDay = today.toString(); save(st); CycleResult(true, "sent to the website", punches.size) }
            Sent.REFUSED -> { save(st); CycleResult(false, "the website refused the attendance (is Attendance in this shop's package?)") }
            // Kept its place; the next tick sends it again.
            Sent.LATER -> { save(st); CycleResult(false, "no internet — will send later") }
        }
    }

    /**
     * How post's outcome is handled: OK records the send, REFUSED and LATER leave the signature so
     * the next cycle retries.
     */
    private enum class Sent { OK, REFUSED, LATER }

    /**
     * Adds the action parameter with "&" when the base URL already has a query, else with "?".
     */
    private fun post(base: String, apiKey: String, deviceToken: String?, body: JSONObject): Sent = try {
        val url = URI(base + (if (base.contains("?")) "&" else "?") + "action=attendance_push").toURL()
        val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 10000; readTimeout = 30000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Api-Key", apiKey.trim().ifBlank { "YOUR_API_KEY" })
            deviceToken?.let { setRequestProperty("X-Device-Token", it) }
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            when {
                code in 200..299 -> Sent.OK
                // A hard no from the website.
                code == 401 || code == 403 || code == 404 || code == 400 -> Sent.REFUSED
                else -> Sent.LATER
            }
        } finally { conn.disconnect() }
    } catch (_: Throwable) { Sent.LATER }

    /**
     * 30 minutes, 1,800,000 ms.
     */
    private const val HEARTBEAT_MS = 30 * 60 * 1000L
    // Oldest day re-read when the last sync lies further back.
    private const val MAX_DAYS_BACK = 7L
    // A sign-out closer than this to the sign-in doesn't count as one.
    private const val MIN_STAY_MINUTES = 10L
}
