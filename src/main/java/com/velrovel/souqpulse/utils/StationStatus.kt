package com.velrovel.souqpulse.utils

/** حالة محطّة الطباعة: ما ينتظر + ما طُبع + آخر خطأ. */
data class StationStatus(val waiting: Int = 0, val printed: Int = 0, val lastError: String? = null)
