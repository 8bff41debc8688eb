/*
 * Parses per-subject assessment mark counts from an API response into Subject objects holding the
 * subject name, the mark count and the last_updated value.
 */
package com.zenmevel.epraise.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subject implements Serializable {
    public String subject;
    public int markCount;
    public int lastUpdated;

    public Subject(String subject, int markCount, int lastUpdated) {
        this.subject = subject;
        this.markCount = markCount;
        this.lastUpdated = lastUpdated;
    }

    /**
     * Returns an empty list when status is false or when "data" is not a JSON array. It also
     * returns an empty list when "data" is missing, because get throws a JSONException that the
     * handler catches. A JSONException inside the loop keeps the subjects already read.
     */
    public static ArrayList<Subject> getStudentAssessmentMarkCountBySubjectFromAPIResponse(APIResponse response) {
        ArrayList<Subject> markCountBySubject = new ArrayList<>();

        if (response.status) {
            try {

                Object data = response.json.get("data");
                if (data instanceof JSONArray) {
                    JSONArray jsonArray = response.json.getJSONArray("data");

                    int count = jsonArray.length();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            String subject = item.getString("subject");
                            // mark_count and last_updated arrive as text and must be plain
                            // integers for Integer.parseInt.
                            int markCount = Integer.parseInt(item.getString("mark_count"));
                            int lastUpdated = Integer.parseInt(item.getString("last_updated"));
                            markCountBySubject.add(new Subject(subject, markCount, lastUpdated));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return markCountBySubject;
    }
}
