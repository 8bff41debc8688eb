/*
 * Builds timetable data from an API response and helps choose which day to show first.
 * timetableLessonsWithAPIResponse groups lessons by day name, keeping the order in which days
 * first appear. getCurrentDayWithAPIResponse reads today's day name. getCurrentDayPosition turns
 * that name into an index into the grouped map's keys, so the map it is given must be the
 * insertion-ordered one built here.
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimetableLesson {
    public String code;
    public String subject;
    public String start_time;
    public String end_time;
    public int day_order;
    public String day_name;
    public String period_name;
    public String room;
    public String teacher_name;

    public TimetableLesson(String code, String subject, String start_time, String end_time, int day_order, String day_name, String period_name, String room, String teacher_name) {
        this.code = code;
        this.subject = subject;
        this.start_time = start_time;
        this.end_time = end_time;
        this.day_order = day_order;
        this.day_name = day_name;
        this.period_name = period_name;
        this.room = room;
        this.teacher_name = teacher_name;
    }

    /**
     * A LinkedHashMap keeps days in the order they first occur in the "all" array, and
     * getCurrentDayPosition depends on that order. A false status returns an empty map. A
     * JSONException stops the loop but keeps the days already grouped.
     */
    public static Map<String, ArrayList<TimetableLesson>> timetableLessonsWithAPIResponse(APIResponse response) {
        Map<String, ArrayList<TimetableLesson>> lessons = new LinkedHashMap<>();

        if (response.status) {
            try {
                JSONObject data = response.json.getJSONObject("data");
                JSONArray jsonDataArray = data.getJSONArray("all");


                for (int i = 0; i < jsonDataArray.length(); i++) {
                    JSONObject json = jsonDataArray.getJSONObject(i);

                    String code = json.getString("code");
                    String subject = json.getString("subject");
                    String start_time = json.getString("start_time");

                    // Entries with an empty code or start time are dropped before the remaining
                    // keys are read, so they need not carry those keys.
                    if(code.equals("") || start_time.equals("")) {
                        continue;
                    }

                    String end_time = json.getString("end_time");
                    // A non-numeric day_order throws NumberFormatException, which escapes the
                    // JSONException handler.
                    int day_order = Integer.parseInt(json.getString("day_order"));
                    String day_name = json.getString("day_name");
                    String period_name = json.getString("period_name");
                    String room = json.getString("room");

                    // teacher_name is optional and defaults to an empty string.
                    String teacher_name = "";
                    if(json.has("teacher_name")) {
                        teacher_name = json.getString("teacher_name");
                    }

                    TimetableLesson lesson = new TimetableLesson(code, subject, start_time, end_time, day_order, day_name, period_name, room, teacher_name);
                    if (lessons.containsKey(day_name)) {
                        lessons.get(day_name).add(lesson);
                    } else {
                        ArrayList<TimetableLesson> lessonsForDay = new ArrayList<>();
                        lessonsForDay.add(lesson);
                        lessons.put(day_name, lessonsForDay);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lessons;
    }

    /**
     * Returns an empty string when the status is false or the today object or its day_name is
     * missing.
     */
    public static String getCurrentDayWithAPIResponse(APIResponse response) {
        String currentDay = "";
        if (response.status) {
            try {
                JSONObject data = response.json.getJSONObject("data");
                JSONObject today = data.getJSONObject("today");
                currentDay = today.getString("day_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return currentDay;
    }

    /**
     * Gives the index of currentDay among the map's keys in iteration order, falling back to 0
     * when it is absent. Example: keys Monday, Tuesday, Wednesday with currentDay "Tuesday" give
     * 1, and "Saturday" gives 0.
     */
    public static int getCurrentDayPosition(Map<String, ArrayList<TimetableLesson>> map, String currentDay) {
        List<String> keyList = new ArrayList<>(map.keySet());
        for (int i = 0; i < keyList.size(); i++) {
            if (keyList.get(i).equals(currentDay)) {
                return i;
            }
        }
        return 0;
    }
}
