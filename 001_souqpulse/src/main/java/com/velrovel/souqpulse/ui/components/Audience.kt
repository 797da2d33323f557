/*
 * A private choice of audience (all, recent or due), visible only in this file.
 */
package com.velrovel.souqpulse.ui.components

private enum class Audience { ALL, RECENT, DUE }
