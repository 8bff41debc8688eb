/*
 * Adapts a Compose MutableState into a string callback where each call overwrites the held
 * location, recomposing its readers.
 */
package com.zenmevel.epraise

import androidx.compose.runtime.MutableState

internal class LocationChangeListener(private val locationState: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        locationState.value = it
    }

}
