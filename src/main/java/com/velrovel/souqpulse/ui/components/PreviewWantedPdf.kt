/*
 * Renders one page of the wanted-items PDF for preview by passing the current page number from
 * state to WantedPdf.preview.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.WantedItem
import com.velrovel.souqpulse.utils.WantedPdf

import java.awt.image.BufferedImage

/**
 * Returns whatever WantedPdf.preview gives back; the page state is only read here.
 */
fun previewWantedPdf(
    snapshot: List<WantedItem>,
    settings: PosSettings, toLabel: String, page: MutableState<Int>
): Pair<BufferedImage?, Int> =
    WantedPdf.preview(snapshot, settings, toLabel, page.value)
