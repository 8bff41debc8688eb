/*
 * Models an awarded point and converts an API response into a list of them. pointsWithAPIResponse
 * accepts only a "data" value that is a JSON array, reads each entry's numeric and text fields,
 * and builds one display name whose source depends on EpraiseApp.user.type. Non-teachers get the
 * awarding teacher's name, teachers get the student's name and tutor group, and the name not built
 * stays "".
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.EpraiseApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Point {

    public int id;
    public int value;
    public int claimed;
    public String category;
    public String reason;
    public String teacher_name;
    public String subject;
    public String student_name;
    public String comments;

    /**
     * Parameter order puts subject before teacher_name, unlike the field order, so positional
     * callers must follow this signature.
     */
    public Point(int id, int value, int claimed, String category, String reason, String subject, String teacher_name, String student_name, String comments) {
        this.id = id;
        this.value = value;
        this.claimed = claimed;
        this.category = category;
        this.reason = reason;
        this.teacher_name = teacher_name;
        this.subject = subject;
        this.student_name = student_name;
        this.comments = comments;
    }

    public static ArrayList<Point> pointsWithAPIResponse(APIResponse apiResponse) {
        ArrayList<Point> pointsArrayList = new ArrayList<>();

        if (apiResponse.status) {
            try {
                // A "data" value of any other type, such as an object, gives an empty list; a
                // missing "data" key throws JSONException, caught below, with the same result.
                if (apiResponse.json.get("data") instanceof JSONArray) {
                    JSONArray pointsJSONArray = apiResponse.json.getJSONArray("data");
                    int length = pointsJSONArray.length();

                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            String subject;
                            String studentName;
                            String teacherName;

                            JSONObject pointJSONObject = pointsJSONArray.getJSONObject(i);
                            String category = pointJSONObject.getString("category");
                            String reason = pointJSONObject.getString("reason");
                            // Kept as an int, not converted to a boolean.
                            int claimed = Integer.parseInt(pointJSONObject.getString("claimed"));
                            int id = Integer.parseInt(pointJSONObject.getString("id"));
                            int value = Integer.parseInt(pointJSONObject.getString("value"));

                            if (pointJSONObject.has("subject")) {
                                subject = pointJSONObject.getString("subject");
                            } else {
                                subject = "";
                            }

                            String comments = "";
                            if (pointJSONObject.has("comments")) {
                                comments = pointJSONObject.getString("comments");
                            }

                            // Example for a non-teacher: title "Mr", initials "J", surname "Smith"
                            // give "Mr J Smith"; an empty surname leaves "Mr J " with its trailing
                            // space. All three keys must be present even when empty, or getString
                            // throws.
                            if (!EpraiseApp.user.type.equals("teacher")) {
                                studentName = "";
                                teacherName = "";
                                if (!pointJSONObject.getString("title").equals("")) {
                                    teacherName += pointJSONObject.getString("title") + " ";
                                }
                                if (!pointJSONObject.getString("initials").equals("")) {
                                    teacherName += pointJSONObject.getString("initials") + " ";
                                }
                                if (!pointJSONObject.getString("surname").equals("")) {
                                    teacherName += pointJSONObject.getString("surname");
                                }
                            } else {
                                teacherName = "";
                                studentName = "";
                                // Example for a teacher: "Ann", "Lee", "7B" give "Ann Lee 7B"; an
                                // empty tutor group leaves a trailing space.
                                if (!pointJSONObject.getString("first_name").equals("")) {
                                    studentName += pointJSONObject.getString("first_name") + " ";
                                }
                                if (!pointJSONObject.getString("last_name").equals("")) {
                                    studentName += pointJSONObject.getString("last_name") + " ";
                                }
                                if (!pointJSONObject.getString("tutor_group").equals("")) {
                                    studentName += pointJSONObject.getString("tutor_group");
                                }
                            }
                            pointsArrayList.add(new Point(id, value, claimed, category, reason, subject, teacherName, studentName, comments));
                        }
                    }
                }
            } catch (JSONException e) {
                // Swallowed after printing; points parsed before the failure are still returned.
                e.printStackTrace();
            }
        }
        return pointsArrayList;
    }
}
