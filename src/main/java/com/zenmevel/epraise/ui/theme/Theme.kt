package com.zenmevel.epraise.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The material3 theme the incident report is drawn in.
 */
@Composable
fun EpraiseappandroidTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
