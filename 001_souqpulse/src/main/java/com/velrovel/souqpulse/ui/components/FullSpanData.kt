/*
 * Declares only an empty object that is private to this file.
 */
package com.velrovel.souqpulse.ui.components

private object FullSpanData
