/*
 * Gates app features by the active subscription package. current holds the installed
 * SubscriptionGuard.Info; while it is null, allows returns true for every key, and otherwise it
 * defers to that info's own allows. limit and keepHidden apply the same package to a PosSettings
 * object. limit turns off each flag the package does not allow. keepHidden merges an edited
 * settings copy with the saved one, so flags the package hides keep their saved value. current is
 * @Volatile, so a value set on one thread is seen by callers on other threads.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings

/**
 * Package feature-flag guard.
 *
 * Set [current] to the active subscription info. Call [allows] anywhere in the
 * codebase to check whether a feature is enabled.
 *
 *   if (!PackageFeatures.allows(PackageFeatures.WHATSAPP)) return
 *
 * A features value of "all" (or a blank one) leaves every setting untouched in
 * [limit] and [keepHidden]. Nothing set yet → allows everything.
 */
object PackageFeatures {

    // ── Feature key constants ─────────────────────────────────────────────
    // Standardized feature keys – use these everywhere, not raw strings
    const val DUE_BOOK       = "due_book"      // Due book (khata)
    /**
     * The keys from DUE_BOOK through OFFERS each pair with one PosSettings flag in both limit and
     * keepHidden, so a new settings-backed key needs a line in each of them.
     */
    const val WHATSAPP       = "whatsapp"      // WhatsApp sharing
    const val LABELS         = "labels"        // Product label printing
    const val EXPENSES       = "expenses"      // Expense tracking
    const val PROFIT_REPORT  = "profit_report" // Net profit report
    const val PURCHASES      = "purchases"     // Product purchase/buy screen
    const val QUOTATION      = "quotation"     // Quotation / estimate
    const val SERVICE        = "service"       // Service management
    const val USED_BUY       = "used_buy"      // Used product buy
    const val RENT_SHOP      = "rent_shop"     // Rent shop
    const val CUSTOMER_SCREEN = "customer_screen" // Customer-facing display
    const val BRANCHES       = "branches"         // Multiple branches
    const val NET_PRINTER    = "net_printer"       // Network printer
    const val BT_PRINTER     = "bt_printer"        // Bluetooth printer
    const val COM_PRINTER    = "com_printer"       // Serial / COM port printer
    const val SCALE          = "scale"             // Weighing scale
    const val OFFERS         = "offers"            // Special price / offers
    /**
     * AI_BILL and ATTENDANCE, like EXPENSES and PROFIT_REPORT, have no settings flag in limit or
     * keepHidden, so they are gated only through allows.
     */
    const val AI_BILL        = "ai_bill"           // AI bill scanning
    const val ATTENDANCE     = "attendance"        // Attendance tracking

    // ── Installed state ───────────────────────────────────────────────────
    @Volatile var current: SubscriptionGuard.Info? = null

    /**
     * Returns true when [feature] is allowed for the currently active package.
     *
     * Nothing set yet → true.
     */
    fun allows(feature: String): Boolean =
        current?.allows(feature) ?: true   // default-allow before state is loaded

    /**
     * Returns a copy of [s] where every feature flag is forced to false if [info]
     * does not include that feature.
     *
     * See [keepHidden] for the variant that preserves changes to hidden features.
     */
    fun limit(s: PosSettings, info: SubscriptionGuard.Info?): PosSettings {
        // No restrictions → return settings unchanged
        if (info == null || info.features == "all" || info.features.isBlank()) return s
        // Bound reference to info.allows. In each flag && a(KEY) below, a flag that is already
        // false stays false whatever the package says, and a(KEY) is then not called.
        val a = info::allows
        // copy keeps every PosSettings field not listed here as it is in s. For example,
        // featureScale true with SCALE not allowed gives false, and featureScale false stays false
        // either way.
        return s.copy(
            featureDueBook           = s.featureDueBook           && a(DUE_BOOK),
            whatsappEnabled          = s.whatsappEnabled          && a(WHATSAPP),
            featureLabels            = s.featureLabels            && a(LABELS),
            featurePurchases         = s.featurePurchases         && a(PURCHASES),
            featureQuotation         = s.featureQuotation         && a(QUOTATION),
            featureService           = s.featureService           && a(SERVICE),
            featureUsedBuy           = s.featureUsedBuy           && a(USED_BUY),
            featureRentShop          = s.featureRentShop          && a(RENT_SHOP),
            featureCustomerScreen    = s.featureCustomerScreen    && a(CUSTOMER_SCREEN),
            featureNetPrinter        = s.featureNetPrinter        && a(NET_PRINTER),
            featureBtPrinter         = s.featureBtPrinter         && a(BT_PRINTER),
            featureComPrinter        = s.featureComPrinter        && a(COM_PRINTER),
            featureScale             = s.featureScale             && a(SCALE),
            featureOffers            = s.featureOffers            && a(OFFERS),
        )
    }

    /**
     * Like [limit], but keeps the [saved] values for features that [info] hides,
     * so changes to features locked by the package are not discarded.
     */
    fun keepHidden(new: PosSettings, saved: PosSettings, info: SubscriptionGuard.Info?): PosSettings {
        // Same no-restriction test as limit: a null info, "all" or blank or whitespace-only
        // features returns new whole and ignores saved.
        if (info == null || info.features == "all" || info.features.isBlank()) return new
        // An allowed feature takes the user's new value, and a hidden one keeps the saved value.
        // For example, WHATSAPP not allowed, saved true and new false gives true.
        fun pick(feature: String, newVal: Boolean, oldVal: Boolean) =
            if (info.allows(feature)) newVal else oldVal
        // Fields not listed come from new. The result is not limited: a hidden flag saved as true
        // stays true here, and only limit forces such flags off.
        return new.copy(
            featureDueBook           = pick(DUE_BOOK,        new.featureDueBook,           saved.featureDueBook),
            whatsappEnabled          = pick(WHATSAPP,        new.whatsappEnabled,           saved.whatsappEnabled),
            featureLabels            = pick(LABELS,          new.featureLabels,            saved.featureLabels),
            featurePurchases         = pick(PURCHASES,       new.featurePurchases,         saved.featurePurchases),
            featureQuotation         = pick(QUOTATION,       new.featureQuotation,         saved.featureQuotation),
            featureService           = pick(SERVICE,         new.featureService,           saved.featureService),
            featureUsedBuy           = pick(USED_BUY,        new.featureUsedBuy,           saved.featureUsedBuy),
            featureRentShop          = pick(RENT_SHOP,       new.featureRentShop,          saved.featureRentShop),
            featureCustomerScreen    = pick(CUSTOMER_SCREEN, new.featureCustomerScreen,   saved.featureCustomerScreen),
            featureNetPrinter        = pick(NET_PRINTER,     new.featureNetPrinter,        saved.featureNetPrinter),
            featureBtPrinter         = pick(BT_PRINTER,      new.featureBtPrinter,         saved.featureBtPrinter),
            featureComPrinter        = pick(COM_PRINTER,     new.featureComPrinter,        saved.featureComPrinter),
            featureScale             = pick(SCALE,           new.featureScale,             saved.featureScale),
            featureOffers            = pick(OFFERS,          new.featureOffers,            saved.featureOffers),
        )
    }
}
