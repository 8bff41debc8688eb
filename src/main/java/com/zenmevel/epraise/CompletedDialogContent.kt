package com.zenmevel.epraise

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Closing the completion dialog closes the report screen, so the form cannot be sent twice.
 */
internal fun onDialogDismiss(activity: IncidentReportActivity) {
    activity.finish()
}

/**
 * Tells the user the report was sent; its button closes the dialog through onDialogDismiss.
 */
@Composable
internal fun CompletedDialogContent(activity: IncidentReportActivity) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        shape = RoundedCornerShape(10.dp)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Your report has been sent.", textAlign = TextAlign.Center)
            Button(
                onClick = { onDialogDismiss(activity) },
                modifier = Modifier.padding(top = 20.dp)
            ) {
                Text("OK")
            }
        }
    }
}
