package com.zenmevel.epraise

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The icon reads the shared expanded state, so it flips whenever the menu opens or closes
 * elsewhere.
 */
internal class SelectTrailingIcon(private val expanded: MutableState<Boolean>):  @Composable () -> Unit{
    @Composable
    override fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
    }
}
