/*
 * Exposes a Compose MutableState as a string callback; each invocation replaces the type value, so
 * readers recompose.
 */
package com.zenmevel.epraise

import androidx.compose.runtime.MutableState

internal class TypeChangeListener(private val typeState: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        typeState.value = it
    }

}
