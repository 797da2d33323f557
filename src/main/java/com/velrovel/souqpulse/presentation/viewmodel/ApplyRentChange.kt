package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.RemoteChanges
import com.velrovel.souqpulse.utils.RentOps

import org.json.JSONObject

/**
 * Replays one rental change through RentOps by its kind and payload.
 */
internal fun applyRentChange(c: RemoteChanges.Change, p: JSONObject): Boolean =
    RentOps.apply(c.kind, p)
