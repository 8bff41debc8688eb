/*
 * Holds a teacher's dashboard state: quota and settings come from the constructor, then
 * updateProfile and updateProfileSummaryChartsFromAPIResponse overwrite counters, badges and chart
 * lists from API JSON. Numeric values arrive as strings and are converted with
 * Util.getIntFromString. Both updaters catch JSONException and only print it. Fields read before
 * the failing key keep their new values, and later ones keep whatever they held before. Each group
 * of chart lists stays null until a successful response for that group has been applied.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Teacher {
    public int quota;
    public int quota_remaining;
    public int quota_reset;

    public int num_classes;
    public int num_points_awarded;
    public int num_points_awarded_7_days;
    public int num_points_awarded_today;
    public int num_teacher_students;

    public int intervention_count;
    public int homework_due;
    public int demerit_count;

    public float allowance_adjustment;
    public int show_classes_for;

    public String subject;
    public String selected_subject;

    public Badge latest_accolade;
    public Badge latest_achievement;

    public ArrayList<ChartData> points_by_category;
    public ArrayList<ChartData> points_by_year_group;
    public ArrayList<ChartData> points_by_subject;

    public ArrayList<ChartData> demerits_by_category;
    public ArrayList<ChartData> demerits_by_year_group;
    public ArrayList<ChartData> demerits_by_subject;

    public ArrayList<ChartData> interventions_by_type;
    public ArrayList<ChartData> interventions_by_year_group;
    public ArrayList<ChartData> interventions_by_subject;

    public String[] permissions;

    /**
     * Never assigned in the code shown here, so it keeps whatever value callers store, starting at
     * null.
     */
    public Integer menu_notification_count;
    public Map<ContentType, Integer> notification_counts;

    public Teacher(int quota, int quota_remaining, int quota_reset, float allowance_adjustment, int show_classes_for, String subject, String[] permissions) {
        this.quota = quota;
        this.quota_remaining = quota_remaining;
        this.quota_reset = quota_reset;
        this.allowance_adjustment = allowance_adjustment;
        this.show_classes_for = show_classes_for;
        this.subject = subject;
        this.permissions = permissions;
    }

    /**
     * Reads keys in a fixed order with getString, so a missing key stops the update there.
     * interventions_count and demerits_count are the only keys that default to "0" through
     * optString when absent.
     */
    public void updateProfile(JSONObject json) {
        try {
            num_points_awarded = Util.getIntFromString(json.getString("num_points_awarded"));
            num_points_awarded_7_days = Util.getIntFromString(json.getString("num_points_awarded_7_days"));
            num_points_awarded_today = Util.getIntFromString(json.getString("num_points_awarded_today"));

            num_classes = Util.getIntFromString(json.getString("num_classes"));
            num_teacher_students = Util.getIntFromString(json.getString("num_teacher_students"));
            quota = Util.getIntFromString(json.getString("quota"));
            quota_remaining = Util.getIntFromString(json.getString("quota_remaining"));
            quota_reset = Util.getIntFromString(json.getString("quota_reset"));

            intervention_count = Util.getIntFromString(json.optString("interventions_count", "0"));
            homework_due = Util.getIntFromString(json.getString("homework_due_soon"));
            demerit_count = Util.getIntFromString(json.optString("demerits_count", "0"));

            // The value's string form is searched for "description" to decide whether an accolade
            // object is present. When it is not found, latest_accolade keeps its previous value
            // instead of being cleared.
            if (json.getString("latest_accolade").contains("description")) {
                JSONObject accolade = json.getJSONObject("latest_accolade");
                String description = accolade.getString("description");
                String imageName = accolade.getString("image");
                // Integer.parseInt throws NumberFormatException on a non-numeric timestamp, and
                // the JSONException handler below does not catch it, so it reaches the caller.
                int timestamp = Integer.parseInt(accolade.getString("timestamp"));

                latest_accolade = new Badge(description, imageName, timestamp);
            }

            // Same presence check as the accolade, keyed on "name". The "achieved" value fills the
            // Badge's timestamp slot.
            if (json.getString("latest_achievement").contains("name")) {
                JSONObject achievement = json.getJSONObject("latest_achievement");
                String name = achievement.getString("name");
                String imageName = achievement.getString("image");
                int achieved = Integer.parseInt(achievement.getString("achieved"));

                latest_achievement = new Badge(name, imageName, achieved);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The apiname selects which of the three chart groups is replaced from the response's data
     * object. A false status or an unmatched name changes nothing. Within a group the lists are
     * assigned in order, so a JSONException on the second key leaves the first list already
     * replaced.
     */
    public void updateProfileSummaryChartsFromAPIResponse(String apiname, APIResponse response) {
        if (response.status) {
            try {
                JSONObject data = response.json.getJSONObject("data");

                switch (apiname) {
                    case "get_points_summary_teacher":
                        points_by_category = Util.getChartDataFromDataAttribute(data, "points_by_category");
                        points_by_year_group = Util.getChartDataFromDataAttribute(data, "points_by_year_group");
                        points_by_subject = Util.getChartDataFromDataAttribute(data, "points_by_subject");
                        break;
                    case "get_demerits_summary_teacher":
                        demerits_by_category = Util.getChartDataFromDataAttribute(data, "demerits_by_category");
                        demerits_by_year_group = Util.getChartDataFromDataAttribute(data, "demerits_by_year_group");
                        demerits_by_subject = Util.getChartDataFromDataAttribute(data, "demerits_by_subject");
                        break;
                    case "get_interventions_summary_teacher":
                        interventions_by_type = Util.getChartDataFromDataAttribute(data, "interventions_by_type");
                        interventions_by_year_group = Util.getChartDataFromDataAttribute(data, "interventions_by_year_group");
                        interventions_by_subject = Util.getChartDataFromDataAttribute(data, "interventions_by_subject");
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
