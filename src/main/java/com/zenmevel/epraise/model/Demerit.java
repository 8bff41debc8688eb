/*
 * Turns an APIResponse listing demerits into Demerit objects. Raw JSON strings are parsed into
 * numbers, optional fields get defaults, and the teacher's and student's display names are built
 * from their name parts.
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Demerit {

    public int id;
    public int value;
    public int timestamp;
    public String category;
    public String reason;
    public String teacher_name;
    public String subject;
    public String student_name;
    public String comments;

    public Demerit(int id, int value, int timestamp, String category, String reason, String subject, String teacher_name, String student_name, String comments) {
        this.id = id;
        this.value = value;
        this.timestamp = timestamp;
        this.category = category;
        this.reason = reason;
        this.teacher_name = teacher_name;
        this.subject = subject;
        this.student_name = student_name;
        this.comments = comments;
    }

    /**
     * Returns an empty list when the response failed or "data" is not an array. If a JSONException
     * occurs, the demerits already added are kept and parsing of the rest stops.
     */
    public static ArrayList<Demerit> demeritsWithAPIResponse(APIResponse response) {
        ArrayList<Demerit> demerits = new ArrayList<>();
        if (response.status) {
            try {
                if (response.json.get("data") instanceof JSONArray) {
                    JSONArray responseArray = response.json.getJSONArray("data");
                    int count = responseArray.length();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            JSONObject object = responseArray.getJSONObject(i);
                            // category, subject and comments are optional and default to "".
                            // reason, timestamp, id and value are required: a missing key throws
                            // JSONException, and a non-numeric value throws NumberFormatException.
                            String category = (!object.has("category")) ? "" : object.getString("category");
                            String reason = object.getString("reason");
                            int timestamp = Integer.parseInt(object.getString("timestamp"));
                            int id = Integer.parseInt(object.getString("id"));
                            int value = Integer.parseInt(object.getString("value"));
                            String subject = (!object.has("subject")) ? "" : object.getString("subject");
                            String comment = (!object.has("comments")) ? "" : object.getString("comments");
                            String teacherName = "";
                            // The name is built only when "surname" is present, but "title" and
                            // "initials" are then required as well. Example: title "Mr", initials
                            // "J", surname "Smith" gives "Mr J Smith"; with an empty title it
                            // gives "J Smith".
                            if (object.has("surname")) {
                                if (!object.getString("title").equals("")) {
                                    teacherName += object.getString("title") + " ";
                                }
                                if (!object.getString("initials").equals("")) {
                                    teacherName += object.getString("initials") + " ";
                                }
                                if (!object.getString("surname").equals("")) {
                                    teacherName += object.getString("surname");
                                }
                            }
                            String studentName = "";
                            // When "first_name" is present, "last_name" and "tutor_group" must
                            // also be present. Example: "Ann", "Lee", "7B" gives "Ann Lee 7B". If
                            // the tutor group is empty, the result keeps a trailing space: "Ann
                            // Lee ".
                            if (object.has("first_name")) {
                                if (!object.getString("first_name").equals("")) {
                                    studentName += object.getString("first_name") + " ";
                                }
                                if (!object.getString("last_name").equals("")) {
                                    studentName += object.getString("last_name") + " ";
                                }
                                if (!object.getString("tutor_group").equals("")) {
                                    studentName += object.getString("tutor_group");
                                }
                            }

                            // The constructor takes subject before teacher_name, which matches the
                            // order of the arguments passed here.
                            Demerit demerit = new Demerit(id, value, timestamp, category, reason, subject, teacherName, studentName, comment);
                            demerits.add(demerit);
                        }
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return demerits;
    }
}
