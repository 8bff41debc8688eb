package com.zenmevel.epraise

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmevel.epraise.model.APIController
import com.zenmevel.epraise.ui.theme.EpraiseappandroidTheme

/**
 * Read-only dropdown: the field shows the chosen option and reports it through onSelectChange; the
 * text cannot be typed.
 */
@Composable
fun Select(label: String, options: List<Any>, onSelectChange: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    // Starts empty, so the "Select" placeholder shows until an option is picked; the state is
    // local and is not seeded from the caller.
    val selectedOptionText = remember { mutableStateOf("") }
    val shape = RoundedCornerShape(5.dp) // Set the desired radius

    // External OutlinedTextField component
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = !expanded.value },
        modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
    ) {
        // With readOnly set, onValueChange is not driven by the keyboard; the shown text changes
        // only through selectedOptionText.
        OutlinedTextField(
            value = selectedOptionText.value,
            onValueChange = { selectedOptionText.value = it },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                .fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
            placeholder = { Text("Select") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
            shape = shape,

            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                unfocusedBorderColor = Color.LightGray
            )
        )



        // Internal ExposedDropdownMenu
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = !expanded.value },
            modifier = Modifier.padding(20.dp)
        ) {
            // Receives both states so that picking an item can set the shown text and close the
            // menu.
            SelectMenuItems(options, onSelectChange, selectedOptionText, expanded)


        }
    }
}



@Composable
fun Main(
    settings: Settings?,
    api: APIController,
    activity: IncidentReportActivity,
    isActivityCompleted: Boolean
) {

    // Form state is held here, above IncidentReportForm, so that submitReport reads the same
    // values the fields edit.
    val type = remember { mutableStateOf("") }
    val time = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val involving = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    val anonymous = remember { mutableStateOf(false) }


    EpraiseappandroidTheme() {
        Surface {
            IncidentReportForm(
                isActivityCompleted,
                settings,
                type,
                location,
                time,
                involving,
                details,
                anonymous,
                api,
                activity
            )(PaddingValues(0.dp))
        }
    }
}

internal fun submitReport(
    controller: APIController,
    type: MutableState<String>,
    time: MutableState<String>,
    location: MutableState<String>,
    involving: MutableState<String>,
    details: MutableState<String>,
    anonymous: MutableState<Boolean>,
) {
    // Every field is sent, even when empty, so the server always receives these five keys.
    val data = HashMap<String?, String?>()
//    type, time, location, involving, comments, is_anonymous
    data["type"] = type.value
    data["time"] = time.value
    data["location"] = location.value
    data["involving"] = involving.value
    data["comments"] = details.value

    // The is_anonymous key is left out entirely when not anonymous; it is never sent as "false".
    if (anonymous.value) {
        data["is_anonymous"] = "true"
    }

    // Credentials come from the global EpraiseApp.user, so that user must be set before a report
    // is sent.
    controller.request(
        "add_incident_report", data,
        EpraiseApp.user.auth_token,
        EpraiseApp.user.school.short_name,
        EpraiseApp.user.username
    )
}
