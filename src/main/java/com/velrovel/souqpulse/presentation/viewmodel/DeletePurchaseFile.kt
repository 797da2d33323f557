/*
 * Removes a purchase from the store, then tries to delete its PDF from the default PDF folder.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.utils.PurchasePdf
import com.velrovel.souqpulse.utils.PurchaseStore
import java.io.File

/**
 * Delete a purchase by id, then ALSO delete its PDF file in the default PDF folder,
 * if one exists there.
 */
internal suspend fun deletePurchaseFile(current: Purchase): Result<Boolean> {
    PurchaseStore.delete(current.id)
    // Gives true only if a file was deleted, false if none existed, and a failure if deleting
    // throws.
    return runCatching { File(PurchasePdf.defaultFolder(), PurchasePdf.fileName(current)).delete() }
}
