package com.velrovel.souqpulse.desktop

import com.velrovel.souqpulse.utils.AutoTimeZone

/** Looks up the current place through [AutoTimeZone]. */
internal fun detectFoundPlace(): AutoTimeZone.Found? = AutoTimeZone.detectPlace()
