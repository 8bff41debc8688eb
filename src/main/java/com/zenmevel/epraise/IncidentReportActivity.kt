/*
 * Shows the incident report form. It first fetches the school's report settings from the server,
 * then fills the shared `settings` field from the reply and draws the `Main` form with it. The
 * `settings` field must be filled before the form is drawn, because a submit reply redraws the
 * form from the same field. Every reply, whatever its outcome, is passed on to `LoggedInActivity`
 * afterwards.
 */
package com.zenmevel.epraise

import android.os.Bundle
import androidx.activity.compose.setContent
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
import com.zenmevel.epraise.model.APIResponse
import com.zenmevel.epraise.ui.theme.EpraiseappandroidTheme
import org.json.JSONArray
import org.json.JSONObject

/**
 * This activity creates incident reports.
 *
 */
class IncidentReportActivity : LoggedInActivity() {
    /**
     * Starts with only the title set. The option lists stay null until the settings reply arrives,
     * and both form renderings read this one instance.
     */
    private var settings: Settings = Settings(EpraiseApp.user.school.incident_report_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = EpraiseApp.user.school.incident_report_title
    }

    override fun setupView() {
        // The request is sent before `super.setupView()`. The form appears only later, when the
        // reply reaches `didReceiveAPIResponse`.
        api.request(
            "get_incident_report_settings",
            null,
            EpraiseApp.user.auth_token,
            EpraiseApp.user.school.short_name,
            EpraiseApp.user.username
        )
        super.setupView()
    }

    /**
     * Function that handles responses from the server
     *
     * **Success:**
     *
     * For get_incident_report_settings, stores the settings from the "data" object and shows the incident report form.
     * For add_incident_report, shows the form with the submit result.
     *
     * Every response is then passed on to the superclass.
     *
     * @param requestName  The request name that has been passed in, so we know which request return this response
     * @param apiResponseObject The API response object.
     */
    override fun didReceiveAPIResponse(requestName: String?, apiResponseObject: APIResponse) {
        // Failed replies change nothing here and go straight to the superclass.
        if (apiResponseObject.status) {
            if (requestName == "get_incident_report_settings") {
                val settingsData = apiResponseObject.json.getJSONObject("data")
                // `types` and `times` may come as either an object or an array, and `parseData`
                // accepts both.
                settings.types = parseData(settingsData.get("types"))
                settings.times = parseData(settingsData.get("times"))
                // The value must be a JSON string, since any other type makes this cast throw.
                // `getJSONObject` on the next line likewise throws unless `locations` is an
                // object.
                settings.enableAnonymous = settingsData.get("enable_anonymous_reports") as String
                settings.locations = parseData(settingsData.getJSONObject("locations"))
                println(settings.locations)
                // The first rendering uses `submitResult` false, so the form shows with no submit
                // outcome.
                setContent {
                    Main(
                        settings = settings,
                        api = api,
                        activity = this,
                        isActivityCompleted = false
                    )
                }
            }

            // This redraws the form from the settings kept by the earlier reply and marks it as
            // submitted.
            if (requestName == "add_incident_report") {
                setContent {
                    Main(
                        settings = settings,
                        api = api,
                        activity = this,
                        isActivityCompleted = true
                    )
                }
            }
        }

        // This runs after `setContent`, so the superclass sees every reply, successful or not.
        super.didReceiveAPIResponse(requestName, apiResponseObject)
    }

    // Flattens a JSON object into alternating keys and parsed values; anything else is read as an array of strings
    private fun parseData(data: Any): ArrayList<Any> =
        when (data) {
            is JSONObject -> {
                val keys = data.keys()
                val dataArray = ArrayList<Any>()

                while (keys.hasNext()) {
                    val key = keys.next()
                    dataArray.add(key)
                    // Each value is parsed recursively. For example, {"A":["x","y"]} becomes ["A",
                    // ["x","y"]], and nested objects become nested lists.
                    dataArray.add(parseData(data.opt(key)))
                }

                dataArray
            }
            else -> {
                val dataArray = ArrayList<Any>()
                // A null here gives an empty list, while a non-array value makes the cast throw.
                val jsonArray = data as JSONArray?
                if (jsonArray != null) {
                    val length = jsonArray.length()

                    for (index in 0 until length) {
                        // `getString` turns numbers into text, so [1,2] yields ["1","2"].
                        dataArray.add(jsonArray.getString(index))
                    }
                }

                dataArray
            }
        }
}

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
