/*
 * Moves a product's stock between branches and summarizes transfer history. moved checks the
 * request, rebuilds the per-branch breakdown from BranchStockCalc, shifts the quantity, then
 * splits out key 0 as the main balance. inPeriod narrows the list with forBranch before applying
 * the time window and orders the result newest id first. routes and topItems group transfers and
 * round cost sums to three decimals.
 */
package com.velrovel.souqpulse.domain.model

import com.velrovel.souqpulse.utils.CurrencyUtils

/**
 * نقل المخزون بين الفروع.
 * الكمية تُحسم من فرع المصدر وتُضاف إلى فرع الوجهة عبر الفهرس (الرئيسي=0).
 */
object BranchTransfers {

    /**
     * تنقيل [qty] من فرع [from] إلى [to] على صنف [p].
     * يُرجع (الرصيد الرئيسي الجديد، خريطة الفروع المعدّلة) عند النجاح، أو null عند:
     * كمية غير صالحة، نفس الفرعين، أو كمية المصدر أقل من المطلوب.
     */
    fun moved(
        p: Product,
        from: Long,
        to: Long,
        qty: Int,
        branches: List<Branch>,
        index: Map<Long, Map<Long, Int>>
    ): Pair<Int, Map<Long, Int>>? {
        // Non-positive quantities and same-branch moves return null before any stock is read.
        if (qty <= 0 || from == to) return null
        // The source must hold the full amount: with 5 available and 6 requested, the move returns
        // null.
        if (BranchStockCalc.stockAt(p, from, index) < qty) return null
        val sheet = BranchStockCalc.breakdown(p, branches, index).toMap().toMutableMap()
        sheet[from] = (sheet[from] ?: 0) - qty
        // Absent entries count as 0, so a destination missing from the breakdown ends at exactly
        // qty.
        sheet[to] = (sheet[to] ?: 0) + qty
        // Key 0 is the main store, and removing it leaves only the other branches in the returned
        // map. For example, moving 4 from a main store holding 10 returns 6 as the main balance.
        val main = sheet.remove(0L) ?: 0
        return main to sheet
    }

    /**
     * نقلات فرع ضمن الفترة (فقط نقلات تؤثر فيه: كمصدر أو وجهة)، الأحدث أولاً.
     * النقلات ذات الوقت غير المقروء تُحتسب دائماً.
     */
    fun inPeriod(
        all: List<BranchTransfer>,
        fromMillis: Long,
        toMillis: Long,
        branchId: Long?
    ): List<BranchTransfer> =
        forBranch(all, branchId)
            .filter {
                val t = CurrencyUtils.parseTimestamp(it.timestamp)
                // Unparseable timestamps are always kept, and the range includes both ends.
                t == null || t in fromMillis..toMillis
            }
            .sortedByDescending { it.id }

    /** فرع واحد = نقلاته هو (كمصدر أو وجهة)، null = الكل. */
    fun forBranch(
        all: List<BranchTransfer>,
        branchId: Long?
    ): List<BranchTransfer> =
        if (branchId == null) all
        else all.filter { it.fromBranch == branchId || it.toBranch == branchId }

    // ===== إحصاءات النقل =====

    data class Route(val from: Long, val to: Long, val count: Int, val pieces: Int, val value: Double)

    /** أكثر مسارات النقل حجماً (بالقطع). */
    fun routes(list: List<BranchTransfer>): List<Route> =
        list.groupBy { it.fromBranch to it.toBranch }.map { (k, v) ->
            Route(k.first, k.second, v.size,
                v.sumOf { it.totalQuantity },
                v.sumOf { it.totalCost.toDouble() }.let { Math.round(it * 1000) / 1000.0 })
        }.sortedByDescending { it.pieces }

    /** أكثر الأصناف نقلاً: (الاسم، القطع، قيمة التكلفة). */
    fun topItems(
        list: List<BranchTransfer>,
        n: Int = 8
    ): List<Triple<String, Int, Double>> =
        list.flatMap { it.items }
            .groupBy { it.barcode.ifBlank { it.name } }
            .map { (_, v) ->
                Triple(v.last().name, v.sumOf { it.quantity },
                    v.sumOf { it.unitCost * it.quantity }
                        .let { Math.round(it * 1000) / 1000.0 })
            }
            .sortedByDescending { it.second }.take(n)
}
