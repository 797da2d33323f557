/*
 * Pushes the till's store record, products and sales to the web admin panel and then to Firestore,
 * and turns the outcome into a localized status pair for the UI. Every step runs in a fixed order:
 * the store record goes first, because its failure stops everything else. The catalog, pending
 * sales and an optional reconcile follow, and the Firebase pushes come last. Any exception thrown
 * along the way is caught by the outer try and returned as (false, message).
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.FirebaseSyncManager
import com.velrovel.souqpulse.utils.WebSyncManager
import java.util.TimeZone
import kotlinx.coroutines.sync.withLock

/**
 * One-tap "sync everything to the cloud": pushes the settings + branches, then the catalog,
 * then uploads any pending sales, to the admin panel and to Firebase. Returns (ok, message).
 *
 * The whole sync is serialized by [panelSyncMutex] so overlapping sync requests can never
 * interleave register + catalog + tx reconcile.
 */
suspend fun PosViewModel.syncWithCloudResult(settings: PosSettings): Pair<Boolean, String> =
    try {
        // The lock is held across every network call. If a call throws, withLock releases it
        // before the outer catch builds the failure pair.
        panelSyncMutex.withLock {
            val base = panelUrl(settings)
            val uid = storeUid()
            val secret = settings.cPanelSecretKey
            val profile = AuthManager.getProfile()
            // Falls back in order. A blank English store name uses the profile's company name. If
            // there is no profile, or the company name is null, it uses the store uid instead.
            val name = settings.storeNameEn.ifBlank { profile?.companyName ?: uid }
            val email = profile?.email.orEmpty()

            val stored = WebSyncManager.syncStore(
                baseUrl = base, secretKey = secret, storeUid = uid,
                storeName = name, email = email,
                phone = settings.storePhoneNumber, address = settings.branchLocation,
                cr = settings.storeCrNumber, vatin = settings.storeVatin,
                branches = _branches.value, modulesOff = featuresOff(settings),
                serviceTags = serviceChips(settings), categories = Expenses.shopList(settings.expenseTypes),
                timezone = TimeZone.getDefault().id, location = settings.detectedPlace,
                staff = AuthManager.getStaffList()
            )
            // Fail fast on a store-registration failure: report it instead of pushing the
            // catalog and transactions for that store.
            if (!stored.first) return@withLock Pair(false, t("Could not reach the admin panel: ", "تعذر الاتصال بلوحة الإدارة: ", "অ্যাডমিন প্যানেলে পৌঁছানো যায়নি: ") + stored.second.take(120))

            val catalog = repository.getAllProductsList()
            val catalogResult = WebSyncManager.syncCatalog(base, secret, uid, catalog, _uiState.value.branchStock)
            // Looks up the branch list each time it is called, so an unknown branch id gives an
            // empty name rather than a failure.
            val nameOf = { id: Long -> _branches.value.firstOrNull { it.id == id }?.name.orEmpty() }
            val sent = WebSyncManager.syncPendingTransactions(base, secret, uid, _transactions.value, nameOf)
            // When due, ask the cPanel to reconcile this store's transactions.
            if (WebSyncManager.txReconcileDue()) {
                val held = WebSyncManager.txReconcilePending()
                WebSyncManager.reconcileTransactions(base, secret, uid, _transactions.value, nameOf, held)
            }

            // Also push the catalog + new sales to Firestore.
            FirebaseSyncManager.syncCatalog(catalog)
            FirebaseSyncManager.syncPendingTransactions(_transactions.value, nameOf)

            // The catalog result is checked only after sales and Firebase have already run. A
            // rejected catalog therefore still lets sales upload, and the panel's message is cut
            // to 120 characters.
            if (!catalogResult.first) return@withLock Pair(false, t("Products were not sent: ", "لم يتم إرسال المنتجات: ", "পণ্য পাঠানো যায়নি: ") + catalogResult.second.take(120))
            // The product count is the whole repository list that was sent. The sales count is the
            // number returned by syncPendingTransactions.
            Pair(true, t(
                "Synced: ${catalog.size} products, $sent new sales",
                "تمت المزامنة: ${catalog.size} منتج، $sent مبيعات جديدة",
                "সিঙ্ক হয়েছে: ${catalog.size}টি পণ্য, ${sent}টি নতুন বিক্রি"
            ))
        }
    } catch (e: Exception) { Pair(false, e.localizedMessage ?: e.toString()) }
