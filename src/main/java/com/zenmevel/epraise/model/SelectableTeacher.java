/*
 * Parses teachers from an API response's "data" array, each with an id plus title, initials,
 * surname and subject strings, and builds a display name from three of those strings.
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectableTeacher {
    public int id;
    public String title;
    public String initials;
    public String surname;
    public String subject;

    public SelectableTeacher(int id, String title, String initials, String surname, String subject) {
        this.id = id;
        this.title = title;
        this.initials = initials;
        this.surname = surname;
        this.subject = subject;
    }

    /**
     * All five keys are required in each entry; a missing one throws JSONException, which ends the
     * loop and returns the teachers already read. A false status returns an empty list.
     */
    public static ArrayList<SelectableTeacher> selectableTeacherWithAPIResponse(APIResponse response) {
        ArrayList<SelectableTeacher> teachers = new ArrayList<>();

        if (response.status) {

            try {
                JSONArray contents = response.json.getJSONArray("data");
                for (int i = 0 ; i < contents.length(); i++) {
                    JSONObject teacherContent = contents.getJSONObject(i);
                    int id = Integer.parseInt(teacherContent.getString("id"));
                    String title = teacherContent.getString("title");
                    String initials = teacherContent.getString("initials");
                    String surname = teacherContent.getString("surname");
                    String subject = teacherContent.getString("subject");
                    teachers.add(new SelectableTeacher(id, title, initials, surname, subject));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return teachers;
    }

    /**
     * Joins title, initials and surname with single spaces and leaves out the subject; an empty
     * title still leaves a leading space.
     */
    public String formattedName() {
        return this.title + " " + this.initials + " " + this.surname;
    }
}
