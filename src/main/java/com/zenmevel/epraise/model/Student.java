/*
 * Holds a student's profile, running point and demerit totals, chart breakdowns and latest badges,
 * and derives spendable balances from them. The constructor sets the core totals. updateProfile
 * later refreshes totals, points charts, homework count, latest items and attendance from a
 * profile JSON object. updateProfileSummaryChartsFromAPIResponse refreshes one pair of chart lists
 * chosen by the API name. Both update methods change fields in place, so any code holding the same
 * object sees the new values.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Student implements Serializable {
    public int id;
    public String first_name;
    public String last_name;
    public int year_group;
    public String tutor_group;
    public String house;
    public String gender;

    public int points; // total points awarded
    public int demerits; // total demerits awarded
    public int demerit_count; // total demerits not reversed
    public int to_spend; // total points to be spent either on donation or rewards
    public int donated; // total points donated
    public int spent; // total points spent
    public int points_7_days; // total points awarded in past 7 days
    public int homework_due; // number of classnotes due

    /**
     * Set from the constructor's float and replaced by updateProfile and by the attendance
     * summary.
     */
    public Float attendance;
    /**
     * Each chart list is null until a profile update or a summary call fills it.
     */
    public ArrayList<ChartData> attendance_breakdown;
    public ArrayList<ChartData> demerits_by_subject;
    public ArrayList<ChartData> demerits_by_category;
    public ArrayList<ChartData> points_by_subject;
    public ArrayList<ChartData> points_by_category;
    public ArrayList<ChartData> interventions_by_subject;
    public ArrayList<ChartData> interventions_by_type;

    public int last_demerit;
    public int last_point;
    public int latest_intervention;
    public String latest_intervention_title;

    /**
     * Each latest badge stays null until updateProfile finds a matching object.
     */
    public Badge latest_milestone;
    public Badge latest_accolade;
    public Badge latest_achievement;

    /**
     * Created lazily by updateProfile, so it stays null until that method has run once.
     */
    public Map<ContentType, Integer> notification_counts;

    public Integer menu_notification_count;

    public Student(int id, String firstName, String lastName, int year, String tutorGroup, String house, String gender, int points, int demerits, int demerit_count, int to_spend, int donated, int spent, float attendance) {
        this.id = id;
        this.first_name = firstName;
        this.last_name = lastName;
        this.year_group = year;
        this.tutor_group = tutorGroup;
        this.house = house;
        this.gender = gender;
        this.points = points;
        this.demerits = demerits;
        this.demerit_count = demerit_count;
        this.to_spend = to_spend;
        this.donated = donated;
        this.spent = spent;
        this.attendance = attendance;
    }

    /**
     * Demerits are subtracted only for the virtual shop. With to_spend 100, spent 20, donated 10
     * and demerits 5, the shop balance is 65 and the other balance is 70.
     */
    public int get_points_balance(boolean for_virtual_shop) {
        if (for_virtual_shop) {
            return to_spend - spent - demerits - donated;
        }
        else {
            return to_spend - spent - donated;
        }
    }

    /**
     * With points 50 and demerits 5, this gives 45 for the virtual shop and 50 otherwise.
     */
    public int get_points_total(boolean for_virtual_shop) {
        if (for_virtual_shop) {
            return points - demerits;
        }
        else {
            return points;
        }
    }

    /**
     * Fields are assigned in order, so a JSONException partway leaves earlier fields updated and
     * later ones unchanged. Every key read up to homework_due_soon must be present.
     */
    public void updateProfile(JSONObject jsonObject) {
        try {

            this.last_point = Util.getIntFromString(jsonObject.getString("last_point"));
            this.last_demerit = Util.getIntFromString(jsonObject.getString("last_demerit"));

            this.points = Util.getIntFromString(jsonObject.getString("points"));
            this.points_7_days = Util.getIntFromString(jsonObject.getString("points_7_days"));

            this.demerits = Util.getIntFromString(jsonObject.getString("demerits"));
            this.demerit_count = Util.getIntFromString(jsonObject.getString("demerit_count"));

            this.to_spend = Util.getIntFromString(jsonObject.getString("to_spend"));
            this.donated = Util.getIntFromString(jsonObject.getString("donated"));
            this.spent = Util.getIntFromString(jsonObject.getString("spent"));

            this.attendance = Util.getFloatFromString(jsonObject.getString("attendance"));

            this.points_by_category = Util.getChartDataFromDataAttribute(jsonObject, "points_by_category");
            this.points_by_subject = Util.getChartDataFromDataAttribute(jsonObject, "points_by_subject");

            this.homework_due = Util.getIntFromString(jsonObject.getString("homework_due_soon"));

            // init notification counts if they have not been created yet
            if(this.notification_counts == null) {
                this.notification_counts = new HashMap<>();
            }
            // The homework count is stored as the classnotes entry and overwrites any earlier
            // value for that key.
            this.notification_counts.put(ContentType.classnotes, this.homework_due);

            // Each latest item is read as an object only when the value's text contains a key that
            // object needs. Otherwise the previous value, or null, is kept rather than cleared.
            if (jsonObject.getString("next_or_latest_intervention").contains("title")) {
                JSONObject intervention = jsonObject.getJSONObject("next_or_latest_intervention");
                this.latest_intervention = Util.getIntFromString(intervention.getString("date"));
                this.latest_intervention_title = intervention.getString("title");
            }
            
            if (jsonObject.getString("latest_milestone").contains("name")) {
                JSONObject milestone = jsonObject.getJSONObject("latest_milestone");
                String name = milestone.getString("name");
                String image = milestone.getString("image");
                // Integer.parseInt throws NumberFormatException on non-numeric text, and that
                // exception escapes the JSONException handler.
                int timestamp = Integer.parseInt(milestone.getString("timestamp"));
                this.latest_milestone = new Badge(name, image, timestamp);
            }

            // Accolades take their badge name from "description" rather than "name".
            if (jsonObject.getString("latest_accolade").contains("description")) {
                JSONObject accolade = jsonObject.getJSONObject("latest_accolade");
                String name = accolade.getString("description");
                String image = accolade.getString("image");
                int timestamp = Integer.parseInt(accolade.getString("timestamp"));
                this.latest_accolade = new Badge(name, image, timestamp);
            }

            if (jsonObject.getString("latest_achievement").contains("name")) {
                JSONObject achievement = jsonObject.getJSONObject("latest_achievement");
                String name = achievement.getString("name");
                String image = achievement.getString("image");
                // Achievements store their time under "achieved" rather than "timestamp".
                int timestamp = Integer.parseInt(achievement.getString("achieved"));
                this.latest_achievement = new Badge(name, image, timestamp);
            }

            // The breakdown is replaced only when its text mentions "Absent", so other payloads
            // keep the earlier breakdown.
            if (jsonObject.getString("attendance_breakdown").contains("Absent")) {
                this.attendance_breakdown = Util.getChartDataFromDataAttribute(jsonObject, "attendance_breakdown");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the API name to a number, then maps the number to the fields to replace, so only the
     * charts for that summary change. For example, "get_demerits_summary" gives 1 and replaces
     * demerits_by_category and demerits_by_subject. An unknown name leaves -1 and changes nothing.
     * A null name throws NullPointerException from the string switch. A false status or a missing
     * "data" object also changes nothing.
     */
    public void updateProfileSummaryChartsFromAPIResponse(String api, APIResponse apiResponse) {

        if (apiResponse.status) {

            try {

                JSONObject jsonObject = apiResponse.json.getJSONObject("data");

                int id = -1;
                switch(api){
                    case "get_points_summary":
                        id = 0;
                        break;
                    case "get_demerits_summary":
                        id = 1;
                        break;
                    case "get_interventions_summary":
                        id = 2;
                        break;
                    case "get_attendance_summary":
                        id = 3;
                        break;
                }

                switch (id) {
                    case 0:
                        this.points_by_category = Util.getChartDataFromDataAttribute(jsonObject, "points_by_category");
                        this.points_by_subject = Util.getChartDataFromDataAttribute(jsonObject, "points_by_subject");
                        break;
                    case 1:
                        this.demerits_by_category = Util.getChartDataFromDataAttribute(jsonObject, "demerits_by_category");
                        this.demerits_by_subject = Util.getChartDataFromDataAttribute(jsonObject, "demerits_by_subject");
                        break;
                    case 2:
                        this.interventions_by_type = Util.getChartDataFromDataAttribute(jsonObject, "interventions_by_type");
                        this.interventions_by_subject = Util.getChartDataFromDataAttribute(jsonObject, "interventions_by_subject");
                        break;
                    case 3:
                        this.attendance_breakdown = Util.getChartDataFromDataAttribute(jsonObject, "attendance_breakdown");
                        // The inner catch keeps the breakdown just set even if "attendance" is
                        // missing or unreadable.
                        try {
                            this.attendance = Util.getFloatFromString(jsonObject.getString("attendance"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
