package com.velrovel.souqpulse.attendance

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.Attendance
import com.velrovel.souqpulse.utils.AuthManager
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AttendanceTest {

    private lateinit var server: HttpServer
    private val day = LocalDate.of(2026, 3, 2)
    private val searches = mutableListOf<JSONObject>()

    /** The machine's punches: staff number, time of day, check-in/out flag. */
    private val events = listOf(
        Triple("1", "08:58", "checkIn"), Triple("1", "17:55", "checkOut"),
        Triple("2", "09:08", "checkIn"), Triple("2", "18:01", "checkOut"),
        Triple("3", "09:25", "checkIn"), Triple("3", "18:10", "checkOut"),
        Triple("4", "08:00", "checkIn"), Triple("4", "16:40", "checkOut"),
    )

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** An RFC 7616 Digest answer (MD5, qop=auth) for user "admin", password "att-pass". */
    private fun loggedIn(ex: HttpExchange): Boolean {
        val header = ex.requestHeaders.getFirst("Authorization")
        if (header != null && header.startsWith("Digest ")) {
            val p = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]*))""").findAll(header.removePrefix("Digest "))
                .associate { it.groupValues[1] to (it.groups[2]?.value ?: it.groupValues[3]) }
            val ha1 = md5("admin:machine:att-pass")
            val ha2 = md5("${ex.requestMethod}:${p["uri"]}")
            if (p["uri"] == ex.requestURI.toString() && p["response"] == md5("$ha1:n1:${p["nc"]}:${p["cnonce"]}:auth:$ha2")) return true
        }
        ex.requestBody.readBytes()
        ex.responseHeaders.add("WWW-Authenticate", "Digest realm=\"machine\", qop=\"auth\", nonce=\"n1\", algorithm=MD5")
        ex.sendResponseHeaders(401, -1)
        ex.close()
        return false
    }

    private fun reply(ex: HttpExchange, text: String) {
        val b = text.toByteArray()
        ex.sendResponseHeaders(200, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/ISAPI/System/deviceInfo") { ex ->
            if (loggedIn(ex)) reply(ex, "<DeviceInfo><deviceName>Door</deviceName><model>F1</model><serialNumber>AB123456789012</serialNumber></DeviceInfo>")
        }
        server.createContext("/ISAPI/AccessControl/AcsEvent") { ex ->
            if (!loggedIn(ex)) return@createContext
            val cond = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).getJSONObject("AcsEventCond")
            synchronized(searches) { searches += cond }
            // Five events a page, so the eight punches take two pages.
            val from = cond.getInt("searchResultPosition")
            val page = events.drop(from).take(5)
            reply(ex, JSONObject().put("AcsEvent", JSONObject()
                .put("responseStatusStrg", if (from + page.size < events.size) "MORE" else "OK")
                .put("InfoList", JSONArray(page.map { (no, t, st) ->
                    JSONObject().put("employeeNoString", no).put("name", "Staff $no").put("time", "${day}T$t:00").put("attendanceStatus", st)
                }))).toString())
        }
        server.start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    private fun machine(password: String) = Attendance.Device("Door", "127.0.0.1", server.address.port, "admin", password)

    @Test
    fun `a day's punches read from the machine give on time, late within grace, late, early and absent`() {
        val d = machine("att-pass")
        assertEquals("Door \u00b7 F1 \u00b7 456789012", Attendance.test(d).getOrThrow())

        val settings = PosSettings().copy(attendanceStart = "09:00", attendanceEnd = "18:00", attendanceGrace = "10")
        val punches = Attendance.fetchPunches(d, day.atStartOfDay(), day.atTime(23, 59)).getOrThrow()
        assertEquals(8, punches.size)
        assertEquals(listOf(0, 5), searches.map { it.getInt("searchResultPosition") })

        val rows = Attendance.summarize(punches, { Attendance.hoursFor(settings, it) }, Attendance.graceOf(settings)).associateBy { it.no }
        // 08:58: on time; 09:08: late by 8 minutes, inside the 10 minutes of grace; 09:25: late.
        assertFalse(rows.getValue("1").late)
        assertFalse(rows.getValue("2").late)
        assertTrue(rows.getValue("3").late)
        // 17:55 is inside the grace before 18:00; 16:40 is leaving early.
        assertFalse(rows.getValue("1").early)
        assertTrue(rows.getValue("4").early)
        assertEquals(LocalTime.of(16, 40), rows.getValue("4").outTime)
        // Staffer 5 is on the staff list and punched nowhere: no row that day, absent.
        assertNull(rows["5"])
    }

    @Test
    fun `a staffer's own hours decide lateness instead of the shop hours`() {
        val d = machine("att-pass")
        val shop = PosSettings().copy(attendanceStart = "09:00", attendanceEnd = "18:00", attendanceGrace = "10")
        val settings = shop.copy(attendanceShifts = Attendance.setOwnHours(shop, "3", "9:30", ""))
        val rows = Attendance.summarize(Attendance.fetchPunches(d, day.atStartOfDay(), day.atTime(23, 59)).getOrThrow(),
            { Attendance.hoursFor(settings, it) }, Attendance.graceOf(settings)).associateBy { it.no }
        assertFalse(rows.getValue("3").late)
        assertEquals(LocalTime.of(18, 0), rows.getValue("3").hours.end)
        assertFalse(rows.getValue("3").early)
    }

    @Test
    fun `a single punch or a second punch within ten minutes gives no sign-out`() {
        val t = day.atTime(9, 0)
        val rows = Attendance.summarize(listOf(
            Attendance.Punch("7", "A", t, "Door"), Attendance.Punch("7", "A", t.plusMinutes(5), "Door"),
            Attendance.Punch("8", "B", t, "Door"),
        ), { Attendance.Hours(LocalTime.of(9, 0), LocalTime.of(18, 0)) }, 10).associateBy { it.no }
        assertNull(rows.getValue("7").outTime)
        assertFalse(rows.getValue("7").early)
        assertNull(rows.getValue("8").outTime)
    }

    @Test
    fun `a wrong machine password gives the machine's login error`() {
        val r = Attendance.test(machine("wrong"))
        assertTrue(r.isFailure)
        assertEquals("wrong user or password (the machine's own web page login must work with the same user and password)", r.exceptionOrNull()?.message)
        val p = Attendance.fetchPunches(machine("wrong"), LocalDateTime.now().minusDays(1), LocalDateTime.now())
        assertTrue(p.exceptionOrNull()?.message.orEmpty().startsWith("wrong user or password"))
    }

    @Test
    fun `staff pay counts the advances since the last settlement against the salary`() {
        // AuthManager keeps its file under user.home, fixed on first use.
        if (System.getProperty("signin.home") == null) {
            val home = Files.createTempDirectory("attendance-home").toString()
            System.setProperty("signin.home", home)
            System.setProperty("user.home", home)
        }
        if (!AuthManager.hasProfile()) {
            assertTrue(AuthManager.registerProfile("Test Shop", "", "owner@test.example", "", "", "secret99", "2580", overwriteExisting = true))
        }
        val id = 7_000_000L + (System.nanoTime() % 1_000_000)
        assertTrue(AuthManager.setStaffSalary(id, 3000.0))
        assertTrue(AuthManager.addStaffEntry(id, "ADVANCE", 400.0, "old", millis = 1_000L))
        assertTrue(AuthManager.addStaffEntry(id, "SETTLE", 2600.0, "paid", millis = 5_000L))
        assertTrue(AuthManager.addStaffEntry(id, "ADVANCE", 250.0, " rent ", millis = 6_000L))
        assertTrue(AuthManager.addStaffEntry(id, "ADVANCE", 100.0, millis = 7_000L))

        val pay = AuthManager.staffPay(id)
        assertEquals(3000.0, pay.salary)
        assertEquals(5_000L, pay.periodStartMillis)
        assertEquals(350.0, pay.taken)
        assertEquals(2650.0, pay.salary - pay.taken)
        assertEquals("rent", pay.entries.first { it.millis == 6_000L }.note)

        // Deleting an advance takes it out of the period; the others keep their numbers.
        assertTrue(AuthManager.deleteStaffEntry(id, pay.entries.first { it.millis == 7_000L }.index))
        val after = AuthManager.staffPay(id)
        assertEquals(250.0, after.taken)
        assertEquals(listOf(1, 2, 3), after.entries.map { it.index })
    }
}
