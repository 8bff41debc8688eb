/*
 * Builds labelled groups of select options from an API response whose "data" is either an object
 * mapping group names to option arrays or a plain array of strings. Keyed data gives one group per
 * name, and any group with no options is dropped. Array data gives a single unlabelled group whose
 * options use each string as both value and label. When exactly one group results, its label is
 * always cleared.
 */
package com.zenmevel.epraise.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGroup implements Serializable {
    public String label;
    public ArrayList<SelectOption> options;

    public SelectGroup(String label, ArrayList<SelectOption> options) {
        this.label = label;
        this.options = options;
    }

    /**
     * Returns an empty list when response.status is false or when "data" is neither an object nor
     * an array. A JSONException midway keeps the groups already added, and the single-group label
     * rule still runs afterwards.
     */
    public static ArrayList<SelectGroup> selectGroupsWithAPIResponse(APIResponse response) {
        ArrayList<SelectGroup> selectGroups = new ArrayList<>();

        if (response.status) {
            try {
                JSONObject rawData = response.json.optJSONObject("data");
                if (rawData != null) {
                    Iterator<String> groups = rawData.keys();
                    while (groups.hasNext()) {
                        // Create a new select group and populate the options
                        ArrayList<SelectOption> options = new ArrayList<>();
                        String key = groups.next();
                        JSONArray keyRawData = rawData.getJSONArray(key);
                        for (int index = 0; index < keyRawData.length(); index++) {
                            JSONObject opt = keyRawData.getJSONObject(index);
                            String value = opt.getString("value");
                            String label = opt.getString("label");
                            // disabled defaults to false when the key is absent, while value and
                            // label are required keys.
                            boolean disabled = opt.optBoolean("disabled", false);
                            options.add(new SelectOption(value, label, disabled));
                        }

                        if (options.size() > 0) {
                            selectGroups.add(new SelectGroup(key, options));
                        }
                    }
                }
                else {
                    // No keyed groups in the JSON response, so read the data element as a plain array
                    JSONArray rawDataArray = response.json.optJSONArray("data");
                    if (rawDataArray != null) {
                        ArrayList<SelectOption> options = new ArrayList<>();
                        for (int index = 0; index < rawDataArray.length(); index++) {
                            options.add(new SelectOption(rawDataArray.getString(index), rawDataArray.getString(index), false));
                        }

                        // Added even when the array is empty, unlike the keyed form, so an empty
                        // array yields one group with no options.
                        selectGroups.add(new SelectGroup("", options));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (selectGroups.size() == 1) {
            // Only one select group, so clear its label
            selectGroups.get(0).label = "";
        }

        return selectGroups;
    }
}
