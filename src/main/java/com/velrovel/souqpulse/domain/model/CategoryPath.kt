/*
 * Treats category names as " > "-separated paths, so every operation first passes through
 * normalize and compares case-insensitively. Small helpers (parts, leaf, depth, parent, top) split
 * a normalized path. Larger helpers rebuild the tree: withAncestors adds every missing ancestor,
 * and sortTree puts parents before their children. The counts function tallies products into each
 * path and all its ancestors.
 */
package com.velrovel.souqpulse.domain.model

/**
 * Helpers for category *paths* such as `"Grocery > Snacks"`. A top-level category has no
 * separator; a nested one carries every ancestor in its path.
 */
object CategoryPath {
    /** Separator between path segments, e.g. `Grocery > Snacks`. */
    const val SEP = " > "

    /** Default path when no segment is left after normalizing. */
    const val GENERAL = "General"

    /** Tidy a path: trim each segment, drop blanks, default to [GENERAL]. */
    fun normalize(path: String?): String =
        path.orEmpty().split('>').map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString(SEP).ifBlank { GENERAL }

    /**
     * A product whose category is blank lands under GENERAL.
     */
    fun of(p: Product): String = normalize(p.category)

    /**
     * Never empty, because normalize falls back to GENERAL, so first() and last() on the result
     * cannot throw.
     */
    fun parts(path: String): List<String> = normalize(path).split(SEP)

    /** The last segment. */
    fun leaf(path: String): String = parts(path).last()

    /** 0 for a top-level category, 1 for its child, and so on. */
    fun depth(path: String): Int = parts(path).size - 1

    /** The parent path, or null when [path] is top-level. */
    fun parent(path: String): String? = parts(path).dropLast(1).takeIf { it.isNotEmpty() }?.joinToString(SEP)

    /** The top-level (root) segment. */
    fun top(path: String): String = parts(path).first()

    /** Join a parent path (or null for a root) with a new child name. */
    fun child(parent: String?, name: String): String =
        normalize(if (parent == null) name else "$parent$SEP$name")

    /** True when [path] is [ancestor] itself or any depth beneath it. */
    fun isUnder(path: String, ancestor: String): Boolean {
        val p = normalize(path).lowercase()
        val a = normalize(ancestor).lowercase()
        // Appending the separator stops "Grocery" from matching "Groceryx", while "grocery >
        // snacks" still counts as under "Grocery".
        return p == a || p.startsWith(a + SEP.lowercase())
    }

    /** Re-root [path] from [old] to [new]. */
    fun replacePrefix(path: String, old: String, new: String): String {
        if (!isUnder(path, old)) return normalize(path)
        // This drops as many leading segments as [old] has, so "A > B > C" re-rooted from "a" to
        // "X > Y" gives "X > Y > B > C".
        val rest = parts(path).drop(parts(old).size)
        return normalize((listOf(normalize(new)) + rest).joinToString(SEP))
    }

    /** Every ancestor plus the paths themselves, without case-insensitive duplicates, sorted as a tree. */
    fun withAncestors(paths: Collection<String>): List<String> {
        val all = linkedMapOf<String, String>()
        paths.forEach { raw ->
            val ps = parts(raw)
            for (i in 1..ps.size) {
                val p = ps.take(i).joinToString(SEP)
                // The first casing seen wins, so "Snacks" and "snacks" collapse into one entry.
                all.putIfAbsent(p.lowercase(), p)
            }
        }
        return sortTree(all.values)
    }

    /** Sort paths so parents come before their children ("Grocery", "Grocery > Snacks", ...). */
    fun sortTree(paths: Collection<String>): List<String> =
        paths.sortedBy {
            // A separator sorts below every printable character, so "A > B" lands right after "A"
            // and before "A B".
            normalize(it).lowercase().replace(SEP.lowercase(), "\u0001")
        }

    /**
     * The direct children of [parent] (null = top level) found in [all], sorted as a tree.
     */
    fun children(all: Collection<String>, parent: String?): List<String> {
        // Ancestors are added first, so a parent is listed even when only its descendants appear
        // in [all].
        val tree = withAncestors(all)
        return if (parent == null) {
            tree.filter { depth(it) == 0 }
        } else {
            tree.filter { parent(it)?.equals(normalize(parent), true) == true }
        }
    }

    /**
     * Product counts per category. A product contributes to its exact path AND every ancestor,
     * so a parent's count covers its whole subtree. [categories] are kept even if empty.
     */
    fun counts(categories: Collection<String>, products: List<Product>): List<Pair<String, Int>> {
        val productPaths = products.map { of(it) }
        val sep = SEP.lowercase()
        val tally = HashMap<String, Int>()
        productPaths.forEach { p ->
            val lower = p.lowercase()
            tally.merge(lower, 1) { a, b -> a + b }
            // Each separator position marks an ancestor prefix, so "a > b > c" adds one to "a", "a
            // > b" and itself.
            var i = lower.indexOf(sep)
            while (i >= 0) {
                tally.merge(lower.substring(0, i), 1) { a, b -> a + b }
                i = lower.indexOf(sep, i + 1)
            }
        }
        val displayed = withAncestors(categories + productPaths.distinct())
        // The lowercase lookup matches the tally keys; paths with no products get 0.
        return displayed.map { it to (tally[normalize(it).lowercase()] ?: 0) }
    }
}
