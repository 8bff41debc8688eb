/*
 * Renders an incident report form in Jetpack Compose whose field values live in MutableState
 * holders owned by the caller. The optional type, location and time pickers are built from the
 * Settings lists, and two text fields feed the involving and details states. An anonymity switch,
 * shown only when Settings enables it, writes the anonymous state. The submit button hands all six
 * state holders and the APIController to submitReport. A completion dialog tied to the
 * IncidentReportActivity is drawn over the form only when the instance was built with
 * isActivityCompleted true.
 */
package com.zenmevel.epraise

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenmevel.epraise.model.APIController

/**
 * The class only reads and writes the caller's states. The caller keeps the entered values, and
 * any change to them triggers recomposition of this form.
 */
class IncidentReportForm(
    private val isActivityCompleted: Boolean,
    private val settings: Settings?,
    private val type: MutableState<String>,
    private val location: MutableState<String>,
    private val time: MutableState<String>,
    private val involving: MutableState<String>,
    private val details: MutableState<String>,
    private val anonymous: MutableState<Boolean>,
    private val api: APIController,
    private val activity: IncidentReportActivity
) {

    /**
     * Declared as an operator, so an instance is called like a composable, for example
     * form(padding).
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The column scrolls vertically so the full form stays reachable on short screens, and
        // rememberScrollState keeps the scroll position across recompositions.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
        ) {

            // Modifier order matters here. The first padding acts as an outer margin, clip comes
            // before background so the orange fill gets rounded corners, and the last padding
            // insets the text inside the fill.
            Box(modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp, 20.dp, 10.dp, 20.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(244, 168, 0))
                .padding(10.dp)
            ) {
                Text("If you feel in immediate danger, please find a member of staff or call the emergency services.", color = Color.White, textAlign = TextAlign.Center)
            }

            // Each picker appears only when settings and its list are both non-null. With settings
            // null, all three are skipped and their states keep the caller's initial values. The
            // inner `it` is the chosen option, which shadows the outer list.
            settings?.types?.let { it ->
                Select(label = "Type", options = it, onSelectChange = {
                    type.value = it
                })
            }

            settings?.locations?.let { it ->
                Select(label = "Where did this happen?", options = it, onSelectChange = {
                    location.value = it
                })
            }

            settings?.times?.let { it ->
                Select(label = "When did this happen?", options = it, onSelectChange = {
                    time.value = it
                })
            }

            // Every keystroke is copied into the involving state. singleLine keeps this field to
            // one line.
            Box(modifier = Modifier.padding(10.dp, 0.dp, 10.dp, 10.dp)) {
                OutlinedTextField(
                    value = involving.value,
                    onValueChange = { newValue ->
                        involving.value = newValue
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Involving") },
                    placeholder = { Text("Who was involved?") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        unfocusedBorderColor = Color.LightGray
                    )
                )
            }
            Box(modifier = Modifier.padding(10.dp, 0.dp, 10.dp, 0.dp)) {
                // The details field is multi-line with a fixed 100dp height. Its value also
                // controls whether the submit button is enabled.
                OutlinedTextField(
                    value = details.value,
                    onValueChange = { newValue ->
                        details.value = newValue
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    label = { Text("Details") },
                    placeholder = { Text("What happened?") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        unfocusedBorderColor = Color.LightGray
                    )
                )
            }

            Spacer(modifier = Modifier.size(5.dp));

            // The flag is compared as the string "1". Any other value, including a null settings,
            // hides the switch and leaves anonymous at its initial value.
            if (settings?.enableAnonymous == "1") {

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Report anonymously")
                        Spacer(modifier = Modifier.padding(start = 12.dp))
                        Switch(
                            checked = anonymous.value,
                            onCheckedChange = {
                                anonymous.value = it
                            },
                            thumbContent = if (anonymous.value) {
                                {
                                    Icon(
                                        imageVector = Icons.Filled.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(SwitchDefaults.IconSize)
                                    )
                                }
                            } else null,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = Color(10, 205, 3),
                                uncheckedThumbColor = Color.White,
                                uncheckedTrackColor = Color.LightGray,
                                uncheckedBorderColor = Color.LightGray
                            )
                        )
                    }
                }
            }

            // The click passes the state holders themselves, not snapshots of their values, in the
            // order type, time, location, involving, details, anonymous. The button is disabled
            // only while details is exactly empty, so whitespace alone enables it.
            Button(
                onClick = {
                    submitReport(
                        api,
                        type,
                        time,
                        location,
                        involving,
                        details,
                        anonymous
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp)
                    .height(50.dp),
                enabled = details.value != "",
                shape = RoundedCornerShape(10),
                colors = ButtonDefaults.buttonColors(Color(0, 153, 255))

            ) {
                Text("Submit Report")
            }
            // Empty space below the button lets the scroll area extend past the last control.
            Spacer(modifier = Modifier.height(240.dp))
        }

        // isActivityCompleted is a plain constructor value rather than observed state, so a given
        // instance either always or never shows the dialog.
        if (isActivityCompleted) {
            // Back press dismisses the dialog but taps outside it do not. Turning off the platform
            // default width lets CompletedDialogContent size itself.
            Dialog(
                onDismissRequest = { onDialogDismiss(activity) },
                properties = DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false,
                ),
            ) {
                CompletedDialogContent(activity)
            }
        }
    }
}
