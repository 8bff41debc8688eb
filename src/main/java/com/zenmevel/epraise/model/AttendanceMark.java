package com.zenmevel.epraise.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One attendance mark: its meaning and the session (e.g. AM or PM) it was taken in.
 */
public class AttendanceMark {
    public int timestamp;
    public String description;
    public String session;

    public AttendanceMark(int timestamp, String description, String session) {
        this.timestamp = timestamp;
        this.description = description;
        this.session = session;
    }

    public static ArrayList<AttendanceMark> attendanceDetailWithAPIResponse(APIResponse response) {
        ArrayList<AttendanceMark> marks = new ArrayList<>();
        if (response.status) {
            try {
                JSONArray responseArray = response.json.getJSONArray("data");
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject object = responseArray.getJSONObject(i);
                    int timestamp = Integer.parseInt(object.getString("timestamp"));
                    String description = object.getString("description");
                    String session = object.getString("session");
                    marks.add(new AttendanceMark(timestamp, description, session));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return marks;
    }
}
