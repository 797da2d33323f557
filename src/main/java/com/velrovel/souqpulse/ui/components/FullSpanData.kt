/*
 * Declares only an empty internal object.
 */
package com.velrovel.souqpulse.ui.components

internal object FullSpanData
