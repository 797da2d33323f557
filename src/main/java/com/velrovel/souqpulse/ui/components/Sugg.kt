package com.velrovel.souqpulse.ui.components

/** A name suggestion with its category; [own] marks the shop's own entries. */
internal data class Sugg(val name: String, val category: String, val own: Boolean)
