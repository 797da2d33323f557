/*
 * Sets a fixed Admin identity as the view model's current staff user.
 */
package com.velrovel.souqpulse.desktop

import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

/** Makes the built-in Admin the active staff user. */
internal fun activateAdminStaff(viewModel: PosViewModel) {
    // A new StaffUser is built on every call, replacing any user already active.
    viewModel.activeStaffUser = StaffUser(0, "Admin", "Admin")
}
