package com.velrovel.souqpulse.utils

/** මාරු කරගත් order එකක්. ref එක dedupe සඳහා. */
data class WebOrder(
    val ref: String,
    val createdAt: String,
    val name: String,
    val phone: String,
    val note: String,
    val items: List<WebOrderLine>,
    val total: Double,
    val done: Boolean = false,
)
