/*
 * Holds a teaching group, either a class or a tutor group, built from API responses.
 * classesWithAPIResponse reads full class records. tutorGroupWithAPIResponse reads a plain list of
 * names.
 */
package com.zenmevel.epraise.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable {

    public int id;
    public String name;
    public String subject;
    public int teacher;
    public String teacherName;
    public GroupType type;

    public Group(int id, String name, String subject, int teacher, String teacherName, GroupType type) {
        this.id = id;
        this.name = name;
        this.subject = subject;
        this.teacher = teacher;
        this.teacherName = teacherName;
        this.type = type;
    }

    /**
     * A failed response gives an empty list. A JSONException keeps the classes already parsed.
     */
    public static ArrayList<Group> classesWithAPIResponse(APIResponse response) {
        ArrayList<Group> classes = new ArrayList<>();
        if (response.status) {
            try {
                JSONArray responseArray = response.json.getJSONArray("data");
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject obj = responseArray.getJSONObject(i);
                    int id = Integer.parseInt(obj.getString("id"));
                    String name = obj.getString("name");
                    String subject = obj.getString("subject");
                    int teacher = Integer.parseInt(obj.getString("teacher"));
                    String teacherName = "";
                    // The teacher name is filled only when the surname is non-empty. Parts are
                    // joined with single spaces, so title "Mrs", initials "A", surname "Jones"
                    // gives "Mrs A Jones". A missing title leaves a leading space: " A Jones".
                    if (!obj.optString("surname", "").equals("")) {
                        teacherName = obj.optString("title", "") + " " + obj.optString("initials", "") + " " + obj.optString("surname", "");
                    }
                    classes.add(new Group(id, name, subject, teacher, teacherName, GroupType.CLASS));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return classes;
    }

    /**
     * "data" here is an array of names. Each name becomes a TUTOR_GROUP with id 0, teacher 0, and
     * an empty subject and teacher name.
     */
    public static ArrayList<Group> tutorGroupWithAPIResponse(APIResponse response) {
        ArrayList<Group> classes = new ArrayList<>();
        if (response.status) {
            try {
                JSONArray responseArray = response.json.getJSONArray("data");
                for (int i = 0; i < responseArray.length(); i++) {
                    String name = responseArray.getString(i);
                    classes.add(new Group(0, name, "", 0, "", GroupType.TUTOR_GROUP));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return classes;
    }

}
