/*
 * Adds a category, nested under parent when one is given, to the saved category list.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.CategoryPath
import com.velrovel.souqpulse.utils.CategoryStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun PosViewModel.addCategory(name: String, parent: String) {
    viewModelScope.launch(Dispatchers.IO) {
        val path = CategoryPath.normalize(if (parent.isBlank()) name else parent + CategoryPath.SEP + name)
        val all = CategoryStore.loadAll()
        CategoryStore.saveWithOwners(
            all.map { it.first } + path,
            all.associate { it.first.lowercase() to it.second },
            CategoryStore.loadOwnerSets(),
        )
    }
}
