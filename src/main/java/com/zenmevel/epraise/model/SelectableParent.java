/*
 * Parses parents from an API response's "data" array of id and name pairs into a list, and ends it
 * with an "Other" entry whose id is 0.
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectableParent {
    public int id;
    public String name;

    public SelectableParent(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The "Other" entry is added only after the whole array parses; a false status or a
     * JSONException leaves it out.
     */
    public static ArrayList<SelectableParent> selectableParentWithAPIResponse(APIResponse response) {
        ArrayList<SelectableParent> parentList = new ArrayList<>();

        if (response.status) {

            try {
                JSONArray contents = response.json.getJSONArray("data");
                for (int i = 0 ; i < contents.length(); i++) {
                    JSONObject parentContent = contents.getJSONObject(i);
                    int id = Integer.parseInt(parentContent.getString("id"));
                    String name = parentContent.getString("name");
                    parentList.add(new SelectableParent(id, name));
                }

                // Add a final "Other" entry with id 0
                parentList.add(new SelectableParent(0, "Other"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return parentList;
    }

    /**
     * Returns the name alone, so anything that displays the object through toString shows just the
     * name.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
