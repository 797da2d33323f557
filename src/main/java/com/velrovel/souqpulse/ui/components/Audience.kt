/*
 * An internal choice of audience (all, recent or due).
 */
package com.velrovel.souqpulse.ui.components

internal enum class Audience { ALL, RECENT, DUE }
