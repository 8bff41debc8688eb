/*
 * Parses students from an API response's "data" array, reading id, first_name and last_name for
 * each, and formats a display name from the two name parts.
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectableStudent {
    public int id;
    public String first_name;
    public String last_name;

    public SelectableStudent(int id, String first_name, String last_name) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
    }

    /**
     * Returns an empty list when status is false. A JSONException stops the loop and keeps the
     * students already read. Ids are parsed from text with Integer.parseInt.
     */
    public static ArrayList<SelectableStudent> studentsWithAPIResponse(APIResponse response) {
        ArrayList<SelectableStudent> studentList = new ArrayList<>();

        if (response.status) {

            try {
                JSONArray contents = response.json.getJSONArray("data");
                for (int i = 0; i < contents.length(); i++) {
                    JSONObject studentContent = contents.getJSONObject(i);
                    int id = Integer.parseInt(studentContent.getString("id"));
                    String first_name = studentContent.getString("first_name");
                    String last_name = studentContent.getString("last_name");
                    studentList.add(new SelectableStudent(id, first_name, last_name));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return studentList;
    }

    /**
     * Joins the first and last name with one space; a null part appears as "null".
     */
    public String formatName() {
        return this.first_name + " " + this.last_name;
    }
}
