/*
 * After a sale: when order photos are on, every camera photographs the order into the queue, and
 * the queue is sent through the panel (photos that cannot go yet stay queued for the next sale).
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.utils.OrderCamera
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun PosViewModel.orderPhotosAfterSale(s: PosSettings, order: String) {
    if (!s.orderPhotoOn) return
    viewModelScope.launch(Dispatchers.IO) {
        runCatching {
            OrderCamera.capture(s, order)
            OrderCamera.flush(s, storeUid(), panelUrl(s), s.cPanelSecretKey)
        }
    }
}
