/*
 * Shows the standard exposed-dropdown arrow, reading the shared expanded flag to pick its open or
 * closed look.
 */
package com.zenmevel.epraise

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SelectTrailingIcon(expanded: MutableState<Boolean>) {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
    }
