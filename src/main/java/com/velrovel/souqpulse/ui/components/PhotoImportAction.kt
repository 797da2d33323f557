/*
 * Starts a photo pick and import for one product on the given scope. When a path comes back, it is
 * recorded in addedPhotos and passed to onSetPhoto.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.ProductImages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PhotoImportAction(
    private val scope: CoroutineScope,
    private val addedPhotos: SnapshotStateMap<Long, String>,
    private val product: Product,
    private val onSetPhoto: (Long, String) -> Unit,
    private val photoTxt: String,
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            // Only the import runs on Dispatchers.IO. The map update and the callback run back in
            // the launched coroutine's context, and a null result changes nothing.
            withContext(Dispatchers.IO) { ProductImages.pickAndImport(photoTxt) }?.let { p -> addedPhotos[product.id] = p; onSetPhoto(product.id, p) }
        }
    }
}
