/*
 * Prints the offer poster on A4 on Dispatchers.IO, then posts a success message to shared state.
 * Callers must invoke it from a coroutine.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.OfferPoster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PrintOfferAction(
    private val printTxt: String,
    private val offer: Offer,
    private val settings: PosSettings,
    private val photos: Map<Long, String>,
    private val messageState: MutableState<Pair<Boolean, String>?>,
) {

    suspend operator fun invoke() {
        // Only the boolean in the returned pair is used. The second value is ignored.
        val (ok, _) = withContext(Dispatchers.IO) { OfferPoster.printA4(offer, settings, photos) }
        // When printing fails, messageState is left as it was.
        if (ok) messageState.value = true to printTxt
    }
}
