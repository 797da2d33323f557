/*
 * Named colours the screens use for states and actions: errors and deletes, returns, dues,
 * expenses, attendance problems, network items, WhatsApp buttons and plain white cards.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.graphics.Color

/** Destructive actions and error text. */
val BadRed = Color(0xFFDC2626)

/** Returned goods and refunds. */
val ReturnRed = Color(0xFFB91C1C)

/** Items found through the shop network. */
val NetOrange = Color(0xFFEA580C)

/** Amounts still owed. */
val DueAmber = Color(0xFFD97706)

/** A due that has been reminded or settled. */
val DueGreen = Color(0xFF059669)

/** WhatsApp send buttons. */
val WhatsAppGreen = Color(0xFF25D366)

/** Expense labels. */
val ExpenseRed = Color(0xFFE11D48)

/** Attendance faults and delete icons. */
val AttBad = Color(0xFFDC2626)

/** Card background that stays white. */
val SurfaceWhite = Color(0xFFFFFFFF)
