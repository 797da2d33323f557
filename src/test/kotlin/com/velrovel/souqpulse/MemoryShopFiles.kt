package com.velrovel.souqpulse

import com.velrovel.souqpulse.utils.ShopFileLayer
import com.velrovel.souqpulse.utils.SyncRecord
import java.io.File

/** One computer's shop files, kept in memory: "kind|key" to payload, and what was delivered. */
open class MemoryShopFiles(vararg rows: Pair<String, String>) : ShopFileLayer {
    val data = LinkedHashMap<String, String>().apply { putAll(rows) }
    private val delivered = HashMap<String, String>()

    override fun localCounts() = data.keys.groupingBy { it.substringBefore('|') }.eachCount()
    override fun wipe(backupDir: File) { data.clear(); delivered.clear() }
    override fun fingerprint(): String? = null
    override fun resetState() = delivered.clear()
    override fun changes(maxBytes: Int) = data.filter { delivered[it.key] != it.value }
        .map { (key, d) -> SyncRecord(key.substringBefore('|'), key.substringAfter('|'), d) }
    override fun acknowledge(sent: List<SyncRecord>) = sent.forEach { delivered["${it.t}|${it.k}"] = it.d.orEmpty() }
    override fun apply(records: List<SyncRecord>): Set<String> {
        for (r in records) {
            val key = "${r.t}|${r.k}"
            val d = r.d
            if (d == null) data.remove(key) else { data[key] = d; delivered[key] = d }
        }
        return records.map { it.t }.toSet()
    }
}
