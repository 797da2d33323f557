package com.velrovel.souqpulse.utils

/**
 * A single change record with type [t], key [k] and optional data [d].
 *
 * @property origin where the change came from; -1 when not set.
 * @property tag optional tag; empty when not set.
 */
data class SyncRecord(
    val t: String,
    val k: String,
    val d: String?,
    val origin: Int = -1,
    val tag: String = "",
)
