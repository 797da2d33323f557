/*
 * Only ever opens the More group and never collapses it, so a group the user opened stays open.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

// If the selected tab is inside the collapsible "More" group, show the group expanded.
internal fun expandMoreIfNeeded(
    selectedTabIndexState: MutableState<Int>,
    moreOpenState: MutableState<Boolean>
) {
    if (selectedTabIndexState.value in SettingsTabs.MORE_GROUP) moreOpenState.value = true
}
