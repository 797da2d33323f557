/*
 * Converts path strings between this machine's form and a shared form in which the work-unit
 * folder is replaced by the {GPOS}/ token, so stored paths can be used on another device. toShared
 * and toLocal are inverse mappings that take the folder as a parameter. mapStrings applies either
 * mapping to every string in a JSON tree and builds new objects rather than editing the input.
 * canon renders a tree with its keys sorted, so trees with the same content give the same text.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** ترجمة المسارات بين هذا الجهاز والنسخة المُشارَكة:
 *  {GPOS}/ = <مجلد برنامج وحدة العمل>. */
object ShopPaths {
    private const val TOKEN = "{GPOS}/"

    /** مسار محلي تحت مجلد وحدة العمل → {GPOS}/… ؛ أي مسار آخر يمر كما هو. */
    fun toShared(value: String, dir: File): String {
        // Trailing separators are stripped, so a folder given as C:\app\ and one given as C:\app
        // match the same prefix.
        val root = dir.absolutePath.trimEnd('\\', '/')
        // A value no longer than the root, including the folder itself, is never rewritten, and
        // the prefix test ignores case.
        if (value.length <= root.length || !value.startsWith(root, ignoreCase = true)) return value
        val rest = value.substring(root.length)
        if (rest[0] != '\\' && rest[0] != '/') return value      // sibling (…\appx) لا يُطابَق خطأ
        // Example: with root C:\app, the value C:\app\img\a.png becomes {GPOS}/img/a.png, with
        // backslashes turned into forward slashes.
        return TOKEN + rest.trimStart('\\', '/').replace('\\', '/')
    }

    /** {GPOS}/… → مسار حقيقي على هذا الجهاز. */
    fun toLocal(value: String, dir: File): String = if (value.startsWith(TOKEN))
        /**
         * Only values that start with the exact token are expanded, and their forward slashes
         * become the platform separator under dir.
         */
        File(dir, value.removePrefix(TOKEN).replace('/', File.separatorChar)).absolutePath
    else value

    /** يطبّق التحويل على كل قيمة نصّية داخل شجرة JSON. */
    fun mapStrings(v: Any?, map: (String) -> String): Any? = when (v) {
        is JSONObject -> JSONObject().also { o -> v.keys().forEach { k -> o.put(k, mapStrings(v.opt(k), map)) } }
        is JSONArray -> JSONArray().also { a -> for (i in 0 until v.length()) a.put(mapStrings(v.opt(i), map)) }
        is String -> map(v)
        else -> v
    }

    /** تمثيل JSON معياري (مفاتيح مرتّبة). */
    fun canon(v: Any?): String = buildString { appendCanon(this, v) }
    private fun appendCanon(sb: StringBuilder, v: Any?) {
        when (v) {
            null, JSONObject.NULL -> sb.append("null")
            is JSONObject -> {
                sb.append('{')
                // Keys are sorted so the output does not depend on insertion order.
                v.keys().asSequence().sorted().forEachIndexed { i, k ->
                    if (i > 0) sb.append(',')
                    sb.append(JSONObject.quote(k)).append(':'); appendCanon(sb, v.opt(k))
                }
                sb.append('}')
            }
            is JSONArray -> {
                sb.append('['); for (i in 0 until v.length()) { if (i > 0) sb.append(','); appendCanon(sb, v.opt(i)) }
                sb.append(']')
            }
            is String -> sb.append(JSONObject.quote(v))
            is Number -> sb.append(JSONObject.numberToString(v))    // 5 == 5.0 بعد الإعادة — يتطابق
            else -> sb.append(JSONObject.quote(v.toString()))
        }
    }
}
