/*
 * Wraps poster rendering for Compose: the offer, POS settings and photo map are held until invoke,
 * which renders the poster and converts it into an ImageBitmap.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.OfferPoster

/**
 * Renders the offer poster to an [ImageBitmap], or null if rendering fails.
 */
internal class RenderOfferBitmap(
    private val offer: Offer,
    private val settings: PosSettings,
    private val photos: Map<Long, String>,
) {

    /**
     * runCatching also covers the toComposeImageBitmap conversion, so an error there returns null,
     * just as a rendering error does.
     */
    fun invoke(): ImageBitmap? = runCatching { OfferPoster.render(offer, settings, photos).toComposeImageBitmap() }.getOrNull()
}
