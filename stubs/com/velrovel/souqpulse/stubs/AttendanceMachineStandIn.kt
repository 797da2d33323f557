/*
 * Stand-in for a fingerprint attendance machine: the machine's built-in web server (ISAPI) that
 * utils/Attendance.kt reaches with HTTP Digest login. No machine exists on this machine, so this
 * program listens on a loopback port and answers the three calls Attendance makes:
 *   GET  /ISAPI/System/deviceInfo                        deviceName, model, serialNumber (XML)
 *   POST /ISAPI/AccessControl/UserInfo/Search?format=json the users it keeps, paged
 *   POST /ISAPI/AccessControl/AcsEvent?format=json       the punches between startTime and endTime, paged
 * Paging follows searchResultPosition/maxResults and answers responseStatusStrg "MORE" while more remain.
 * Users and punches are kept in users.txt and punches.txt in the data folder and are added by typing
 * on its standard input:
 *   user <no> <name>                 adds or renames a user
 *   punch <no> [in|out] [HH:mm|yyyy-MM-ddTHH:mm]   records a punch (now when no time is given)
 *   list                             prints users and punches
 * Arguments: [port] [data folder] [user] [password]; defaults 8090, <temp dir>/souqpulse-attendance,
 * admin, att-pass.
 */
package com.velrovel.souqpulse.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private class MachinePunch(val no: String, val time: LocalDateTime, val status: String)

private class MachineStore(private val dir: File) {
    private val usersFile = File(dir, "users.txt")
    private val punchesFile = File(dir, "punches.txt")
    val users = LinkedHashMap<String, String>()
    val punches = mutableListOf<MachinePunch>()

    init {
        dir.mkdirs()
        if (usersFile.exists()) usersFile.readLines().map { it.split('\t') }.filter { it.size == 2 }.forEach { users[it[0]] = it[1] }
        if (punchesFile.exists()) punchesFile.readLines().map { it.split('\t') }.filter { it.size == 3 }
            .forEach { punches += MachinePunch(it[0], LocalDateTime.parse(it[1]), it[2]) }
    }

    @Synchronized fun setUser(no: String, name: String) {
        users[no] = name
        usersFile.writeText(users.entries.joinToString("") { "${it.key}\t${it.value}\n" })
    }

    @Synchronized fun addPunch(p: MachinePunch) {
        punches += p
        punchesFile.appendText("${p.no}\t${p.time}\t${p.status}\n")
    }
}

private fun sendJson(ex: HttpExchange, o: JSONObject) {
    val b = o.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(200, b.size.toLong())
    ex.responseBody.use { it.write(b) }
}

/** The slice asked for by searchResultPosition/maxResults, and whether more follow it. */
private fun <T> page(all: List<T>, cond: JSONObject): Pair<List<T>, Boolean> {
    val from = cond.optInt("searchResultPosition", 0).coerceIn(0, all.size)
    val to = (from + cond.optInt("maxResults", 30).coerceAtLeast(1)).coerceAtMost(all.size)
    return all.subList(from, to) to (to < all.size)
}

private fun machineTime(s: String): LocalDateTime? = runCatching {
    OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
}.getOrElse { runCatching { LocalDateTime.parse(s.take(19)) }.getOrNull() }

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8090
    val store = MachineStore(File(args.getOrNull(1) ?: File(System.getProperty("java.io.tmpdir"), "souqpulse-attendance").path))
    val login = StandInDigestLogin("attendance-machine", args.getOrNull(2) ?: "admin", args.getOrNull(3) ?: "att-pass")
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    server.createContext("/ISAPI/System/deviceInfo") { ex ->
        if (!login.check(ex)) return@createContext
        val b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeviceInfo><deviceName>Stand-in attendance machine</deviceName>" +
            "<model>STANDIN-F1</model><serialNumber>SN000000${port}</serialNumber></DeviceInfo>").toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/xml")
        ex.sendResponseHeaders(200, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
    server.createContext("/ISAPI/AccessControl/UserInfo/Search") { ex ->
        if (!login.check(ex)) return@createContext
        val cond = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).optJSONObject("UserInfoSearchCond") ?: JSONObject()
        val (list, more) = synchronized(store) { page(store.users.entries.toList(), cond) }
        sendJson(ex, JSONObject().put("UserInfoSearch", JSONObject()
            .put("responseStatusStrg", if (more) "MORE" else "OK").put("numOfMatches", list.size)
            .put("UserInfo", JSONArray(list.map { JSONObject().put("employeeNo", it.key).put("name", it.value) }))))
    }
    server.createContext("/ISAPI/AccessControl/AcsEvent") { ex ->
        if (!login.check(ex)) return@createContext
        val cond = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).optJSONObject("AcsEventCond") ?: JSONObject()
        val from = machineTime(cond.optString("startTime")) ?: LocalDateTime.MIN
        val to = machineTime(cond.optString("endTime")) ?: LocalDateTime.MAX
        val (list, more) = synchronized(store) {
            // Only the time window narrows the punches here. Any major or minor event type sent in
            // AcsEventCond is ignored, whereas the machine's own event search also filters by
            // them.
            page(store.punches.filter { !it.time.isBefore(from) && !it.time.isAfter(to) }.sortedBy { it.time }, cond)
        }
        sendJson(ex, JSONObject().put("AcsEvent", JSONObject()
            .put("responseStatusStrg", if (more) "MORE" else "OK").put("numOfMatches", list.size)
            .put("InfoList", JSONArray(list.map {
                JSONObject().put("major", 5).put("minor", 75).put("employeeNoString", it.no)
                    .put("name", synchronized(store) { store.users[it.no].orEmpty() })
                    .put("time", it.time.atZone(ZoneId.systemDefault()).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                    .put("attendanceStatus", when (it.status) { "in" -> "checkIn"; "out" -> "checkOut"; else -> "undefined" })
            }))))
    }
    server.start()
    println("Attendance machine stand-in on ${server.address.address.hostAddress}:${server.address.port}, data in ${File(args.getOrNull(1) ?: File(System.getProperty("java.io.tmpdir"), "souqpulse-attendance").path).absolutePath}")
    println("Type: user <no> <name> | punch <no> [in|out] [HH:mm|yyyy-MM-ddTHH:mm] | list")

    while (true) {
        val line = readLine() ?: break
        val w = line.trim().split(Regex("\\s+"))
        when (w.firstOrNull()?.lowercase()) {
            "user" -> if (w.size >= 3) { store.setUser(w[1], w.drop(2).joinToString(" ")); println("user ${w[1]} kept") } else println("user <no> <name>")
            "punch" -> {
                val no = w.getOrNull(1)
                if (no == null) { println("punch <no> [in|out] [time]"); continue }
                val status = w.drop(2).firstOrNull { it == "in" || it == "out" }.orEmpty()
                val timeText = w.drop(2).firstOrNull { it != "in" && it != "out" }
                val time = when {
                    timeText == null -> LocalDateTime.now().withNano(0)
                    timeText.contains('T') -> runCatching { LocalDateTime.parse(timeText) }.getOrNull()
                    else -> runCatching { LocalDate.now().atTime(LocalTime.parse(timeText.padStart(5, '0'))) }.getOrNull()
                }
                if (time == null) println("bad time: $timeText") else { store.addPunch(MachinePunch(no, time, status)); println("punch $no $time $status kept") }
            }
            "list" -> synchronized(store) {
                store.users.forEach { (no, name) -> println("user $no $name") }
                store.punches.forEach { println("punch ${it.no} ${it.time} ${it.status}") }
            }
            "" , null -> Unit
            else -> println("Type: user <no> <name> | punch <no> [in|out] [HH:mm|yyyy-MM-ddTHH:mm] | list")
        }
    }
    // Standard input closed (started in the background): keep answering.
    Thread.currentThread().join()
}
