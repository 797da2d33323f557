/*
 * Wraps openFile on a bound PosViewModel as a function of one java.io.File, forwarded unchanged
 * after the receiver cast.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenFileReference(receiver: Any) :
        FunctionReferenceImpl(
                1,
                receiver,
                PosViewModel::class.java,
                "openFile",
                "openFile(Ljava/io/File;)V",
                0
        ),
        Function1<File, Any?> {
    /**
     * No check is made that the File exists here; the argument goes straight to openFile.
     */
    override fun invoke(p1: File): Unit = (receiver as PosViewModel).openFile(p1)
}
