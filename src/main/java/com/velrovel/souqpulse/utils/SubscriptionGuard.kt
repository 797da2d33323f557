/*
 * The shop's subscription as the panel reports it, and the state the till derives from its end
 * date against the local clock: OK, WARNING in the last days, GRACE for the three days after the
 * end (sales still work) and LOCKED after that (new sales stop). The last answer is cached per
 * user, so the date check keeps running while the panel cannot be reached.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SubscriptionGuard {

    /**
     * [end] is the last paid day (yyyy-MM-dd). [features] is "all", blank (both mean everything)
     * or a comma list of package keys. [maxBranches] 0 means no cap.
     */
    data class Info(
        val plan: String,
        val packageName: String,
        val end: String,
        val support: String = "",
        val payInfo: String = "",
        val features: String = "all",
        val offline: Boolean = false,
        val maxBranches: Int = 0
    ) {
        fun allows(feature: String): Boolean {
            if (features.isBlank() || features.trim() == "all") return true
            return features.split(',').any { it.trim().equals(feature, ignoreCase = true) }
        }
    }

    enum class State { NONE, OK, WARNING, GRACE, LOCKED }

    /** Days before the end date in which the badge warns. */
    private const val WARNING_DAYS = 7L

    /** Days after the end date in which selling still works. */
    private const val GRACE_DAYS = 3L

    private val cacheFile: File get() = File(File(System.getProperty("user.home"), ".souqpulse"), "subscription_cache.json")

    private fun endDate(info: Info?): LocalDate? =
        info?.end?.trim()?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

    /** Whole days from today to the end date: 0 on the last day, negative once it has passed. */
    fun daysLeft(info: Info?): Long? = endDate(info)?.let { ChronoUnit.DAYS.between(LocalDate.now(), it) }

    fun state(info: Info?): State {
        val days = daysLeft(info) ?: return State.NONE
        return when {
            days > WARNING_DAYS -> State.OK
            days >= 0 -> State.WARNING
            days >= -GRACE_DAYS -> State.GRACE
            else -> State.LOCKED
        }
    }

    private fun toJson(i: Info): JSONObject = JSONObject()
        .put("plan", i.plan).put("package", i.packageName).put("sub_end", i.end)
        .put("support", i.support).put("pay_info", i.payInfo).put("features", i.features)
        .put("offline", i.offline).put("max_branches", i.maxBranches)

    private fun fromJson(o: JSONObject): Info = Info(
        plan = o.optString("plan"), packageName = o.optString("package"), end = o.optString("sub_end"),
        support = o.optString("support"), payInfo = o.optString("pay_info"),
        features = o.optString("features", "all"), offline = o.optBoolean("offline"),
        maxBranches = o.optInt("max_branches")
    )

    private fun readCache(): JSONObject = try {
        if (cacheFile.isFile) JSONObject(cacheFile.readText(Charsets.UTF_8)) else JSONObject()
    } catch (e: Exception) { JSONObject() }

    /** The last subscription the panel gave for [user], or null. */
    fun cached(user: String): Info? =
        readCache().optJSONObject("users")?.optJSONObject(user.trim().lowercase())?.let { fromJson(it) }

    /** Branch cap of the last subscription received; 0 = no cap or none known. */
    fun cachedMaxBranches(): Int = readCache().optJSONObject("last")?.optInt("max_branches") ?: 0

    private fun remember(user: String, info: Info) {
        try {
            val c = readCache()
            val users = c.optJSONObject("users") ?: JSONObject()
            users.put(user.trim().lowercase(), toJson(info))
            c.put("users", users).put("last", toJson(info))
            cacheFile.parentFile?.mkdirs()
            cacheFile.writeText(c.toString(), Charsets.UTF_8)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Asks the panel for the shop's subscription and caches it. When the panel cannot answer, the
     * cached one for [user] is returned instead.
     */
    suspend fun refresh(serverUrl: String, apiKey: String, storeUid: String, user: String): Info? = withContext(Dispatchers.IO) {
        val body = JSONObject().put("store_uid", storeUid).put("app_version", "1.9.91").toString()
        val (ok, reply) = WebSyncManager.post(serverUrl, apiKey, "subscription", body)
        val fresh = if (ok) runCatching { fromJson(JSONObject(reply)) }.getOrNull() else null
        if (fresh != null) remember(user, fresh)
        fresh ?: cached(user)
    }
}
