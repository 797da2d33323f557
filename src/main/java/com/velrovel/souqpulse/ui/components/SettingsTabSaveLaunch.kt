/*
 * Runs a settings save through the view model, copies the returned settings back into the edited
 * states and posts a success or failure message.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

import kotlinx.coroutines.CoroutineScope

class SettingsTabSaveLaunch(
    private val vm: PosViewModel,
    private val onState: MutableState<Boolean>,
    private val areaState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val messageState: MutableState<Pair<Boolean, String>?>,
    private val busyState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception thrown by the save lands in onFailure; a null exception message becomes an
        // empty string.
        scope.runCatching { vm.shopNetwork(SettingsTabSaveAction(onState, areaState, phoneState)) }.onSuccess { (s, msg) ->
            onState.value = s.on
            areaState.value = s.area
            phoneState.value = s.phone
            messageState.value = true to msg
        }.onFailure {
            messageState.value = false to it.message.orEmpty()
        }
        // Busy is cleared after either outcome.
        busyState.value = false
    }
}
