/*
 * Holds the fixed content of on-screen keyboard keys as composable lambdas. Each is a property of
 * an object, so it is created once and the same instance is reused on every recomposition. None of
 * the lambdas takes parameters or captures state, which is what lets them be shared.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.velrovel.souqpulse.utils.tr

object ScreenKeyboardSlots {
    /**
     * Only this hide icon has a content description: tr is given the same label in three
     * languages. The other icons pass null.
     */
    val hideKeyboardIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardHide,
            contentDescription = tr("Hide keyboard", "إخفاء لوحة المفاتيح", "কিবোর্ড লুকান")
        )
    }
    
    val backspaceIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Backspace,
            contentDescription = null
        )
    }
    
    val enterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardReturn,
            contentDescription = null
        )
    }
    
    val shiftKeyLabel: @Composable () -> Unit = {
        Text("⇧", fontWeight = FontWeight.Bold, fontSize = 20.sp)
    }
    
    /**
     * This and enterKeyIcon draw the same icons as backspaceIcon and enterIcon, passing the arguments by
     * position instead of by name.
     */
    val backspaceKeyIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Backspace, null)
    }
    
    val spaceKeyLabel: @Composable () -> Unit = {
        Text("space", fontWeight = FontWeight.SemiBold)
    }
    
    val enterKeyIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardReturn, null)
    }
}
