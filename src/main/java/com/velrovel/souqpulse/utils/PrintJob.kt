package com.velrovel.souqpulse.utils

import org.json.JSONObject

/** A queued print job parsed from a POST /print request. */
data class PrintJob(val id: String, val type: String, val body: JSONObject)
