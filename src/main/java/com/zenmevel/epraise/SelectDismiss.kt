/*
 * Callable that closes a dropdown by setting its shared expanded flag to false.
 */
package com.zenmevel.epraise

import androidx.compose.runtime.MutableState

internal class SelectDismiss(private val expanded: MutableState<Boolean>): () -> Unit{
    override fun invoke() {
        expanded.value = false
    }
}
