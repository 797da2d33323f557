/*
 * Decides which catalogue products a branch context can see and which branch id a product is given
 * or shown under, keeping no state of its own. An active branch id of 0 means Main. visibleAt,
 * scopeOf and pick together resolve products that share a barcode, while defaultFor and label
 * translate branch ids for new products and for display.
 */
package com.velrovel.souqpulse.domain.model

/**
 * The pure branch-scoping policy for catalogue products.
 *
 * Product.branchId model:
 *  • 0  → shared/global → visible in EVERY branch;
 *  • >0 → that branch's own product;
 *  • -1 → Main-only → ONLY Main, never in a branch.
 */
object ProductBranch {

    /** Sentinel for a Main-private product (visible only at Main). */
    const val MAIN_ONLY = -1L

    /** Sentinel for a shared/global product (visible in all branches). */
    const val ALL = 0L

    /** Is [product] visible at [activeBranchId]? Shared(0) | own branch; Main-only only at Main. */
    fun visibleAt(product: Product, activeBranchId: Long): Boolean {
        // Main (0) is remapped to MAIN_ONLY so that Main sees shared and Main-only products. For
        // example, active 7 sees branchId 0 or 7, but never -1.
        val activeScope = if (activeBranchId == ALL) MAIN_ONLY else activeBranchId
        return product.branchId == ALL || product.branchId == activeScope
    }

    /** Scope of [product]: a branch it belongs to, else ALL. Used to rank the exact pick. */
    fun scopeOf(product: Product): Long = scopeOfValue(product.branchId)

    /** Scope of a raw [branchValue]: a positive branch id, else ALL (Main/shared). */
    fun scopeOfValue(branchValue: Long): Long = if (branchValue > 0) branchValue else ALL

    /**
     * Exact-pick over multiple same-barcode candidates. Preference: the product
     * whose own scope equals [activeBranchId] (a branch id >0, or 0 for Main,
     * which matches shared and Main-only products); else any candidate
     * [visibleAt] the branch; else the first. Returns null only when there are
     * no candidates.
     */
    fun pick(candidates: List<Product>, activeBranchId: Long): Product? {
        // scopeOf folds 0 and -1 into 0, so at Main the first shared or Main-only candidate wins.
        // At branch 7 only branchId 7 matches here.
        val own = candidates.firstOrNull { scopeOf(it) == activeBranchId }
        if (own != null) return own

        // At a branch this falls back to the first shared (0) candidate.
        val visible = candidates.firstOrNull { visibleAt(it, activeBranchId) }
        if (visible != null) return visible

        // This may return a candidate that is not visible here, such as another branch's product,
        // and it returns null only for an empty list.
        return candidates.firstOrNull()
    }

    /**
     * The default branch association for a NEW product on active context
     * [activeBranchId]: the current branch, or ALL when on Main.
     */
    fun defaultFor(activeBranchId: Long): Long = if (activeBranchId == ALL) ALL else activeBranchId

    /**
     * Display label for an owning/assigned [branchId]: "" for shared/global
     * (branchId == 0), [mainName] for Main-only (branchId == -1), else the branch
     * name (or "" if missing). Callers pass the pre-fetched [branches] and the
     * localized main name.
     */
    fun label(branchId: Long, branches: List<Branch>, mainName: String): String = when (branchId) {
        // Shared products get no label.
        ALL -> ""
        MAIN_ONLY -> mainName
        else -> branches.firstOrNull { it.id == branchId }?.name.orEmpty()
    }
}
