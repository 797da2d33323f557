/*
 * Loads the people list from a device and saves it into settings as staff JSON. It then posts a
 * success or failure message and clears the busy flag.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.Attendance
import com.velrovel.souqpulse.utils.tr

internal suspend fun peopleCardLoad(
    loadPeople: suspend (Attendance.Device) -> Result<List<Attendance.Person>>,
    d: Attendance.Device,
    onSettingsChange: (PosSettings) -> Unit,
    settings: PosSettings,
    lang: AppLanguage,
    msg: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>
) {
    val r = loadPeople(d)
    r.onSuccess { people ->
        onSettingsChange(settings.copy(attendanceStaff = Attendance.staffToJson(people)))
        msg.value = true to tr(lang, "${people.size} people loaded", "تم تحميل ${people.size} شخص", "${people.size} জন লোড হয়েছে")
    }
    // A failure without a message posts an empty text.
    r.onFailure { msg.value = false to (it.message ?: "") }
    busy.value = false
}
