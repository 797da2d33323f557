/*
 * Runs the blocking picker on Dispatchers.IO, then passes its path to onPicked in the caller's
 * context, even when that path is null.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosViewModel.pickUsedBuyIdImage(onPicked: (String?) -> Unit) {
    val path = withContext(Dispatchers.IO) { pickUsedBuyIdImagePath() }
    onPicked(path)
}
