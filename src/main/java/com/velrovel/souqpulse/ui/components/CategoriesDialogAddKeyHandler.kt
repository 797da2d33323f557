/*
 * Lets Enter or numpad Enter in the categories dialog's add field call the shared add helper with
 * the dialog's flag, callback and both text states.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

	/**
	 * Enter/Numpad-Enter → add the typed category.
	 */
	class CategoriesDialogAddKeyHandler(
	    private val exists: Boolean,
	    private val onAdd: (String, String) -> Unit,
	    private val newName: MutableState<String>,
	    private val addInto: MutableState<String>,
	) : (KeyEvent) -> Boolean {
	    override fun invoke(e: KeyEvent): Boolean {
	        // Only KeyDown counts, so one press adds once. Other keys return false and pass on to
	        // the field.
	        return if (e.type == KeyEventType.KeyDown &&
	            (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
	            add(exists, onAdd, newName, addInto)
	            true
	        } else false
	    }
	}
