package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A school activity or club that students can sign up to (not an android.app.Activity).
 */
public class Activity implements Serializable {
    public int id;
    public String activity_title;
    public String description;
    public String image;
    public String location;
    public String type;
    public String weekly_day;
    public String regular_time;
    public String regular_end_time;
    public int start_time;
    public Integer end_time;
    public int deadline;
    public String what_to_bring;
    public boolean point_given;
    public boolean signed_up;
    public boolean allow_student_signups;
    public boolean allow_parent_signups;
    private int teacher;
    public String teacher_name;
    public ArrayList<Integer> years;
    public String house;
    public int num_students;
    public int signups;
    public int points;
    public boolean enable_sessions;
    public ArrayList<Integer> signed_up_students;

    public Activity(int id, String activity_title, String description, String image, String location, String type, String weekly_day, String regular_time, String regular_end_time, int start_time, Integer end_time, int deadline, String what_to_bring, boolean point_given, boolean signed_up, boolean allow_student_signups, boolean allow_parent_signups, int teacher, String teacher_name, ArrayList<Integer> years, String house, int num_students, int signups, int points, boolean enable_sessions, ArrayList<Integer> signed_up_students) {
        this.id = id;
        this.activity_title = activity_title;
        this.description = description;
        this.image = image;
        this.location = location;
        this.type = type;
        this.weekly_day = weekly_day;
        this.regular_time = regular_time;
        this.regular_end_time = regular_end_time;
        this.start_time = start_time;
        this.end_time = end_time;
        this.deadline = deadline;
        this.what_to_bring = what_to_bring;
        this.point_given = point_given;
        this.signed_up = signed_up;
        this.allow_student_signups = allow_student_signups;
        this.allow_parent_signups = allow_parent_signups;
        this.teacher = teacher;
        this.teacher_name = teacher_name;
        this.years = years;
        this.house = house;
        this.num_students = num_students;
        this.signups = signups;
        this.points = points;
        this.enable_sessions = enable_sessions;
        this.signed_up_students = signed_up_students;
    }

    /**
     * The pill shown on the list and the detail screen. Awarded points come first, then the
     * user's own signup (or a child's), then closed, full and open.
     */
    public StatusWithLabel getStatus() {
        if (point_given) {
            return new StatusWithLabel("Points awarded", "#2E9E44");
        } else if (signed_up || signed_up_students.size() > 0) {
            return new StatusWithLabel("Signed up", "#2E9E44");
        } else if (deadline > 0 && deadline <= Util.getCurrentTimestamp()) {
            return new StatusWithLabel("Closed", "#888888");
        } else if (num_students > 0 && signups >= num_students) {
            return new StatusWithLabel("Full", "#D9534F");
        }
        return new StatusWithLabel("Open", "#1166BB");
    }

    /**
     * The children who may sign up: an empty years list or an empty house means no limit, the same
     * rules the detail screen applies to a student.
     */
    public ArrayList<Student> getEligibleStudents(ArrayList<Student> children) {
        ArrayList<Student> eligibleStudents = new ArrayList<>();
        for (Student student : children) {
            if ((years.size() == 0 || years.contains(student.year_group))
                    && (house.equals("") || house.equals(student.house))) {
                eligibleStudents.add(student);
            }
        }
        return eligibleStudents;
    }

    /**
     * The activity as a group for the teacher's group screen; activities carry no subject.
     */
    public Group getGroup() {
        return new Group(id, activity_title, "", teacher, teacher_name, GroupType.ACTIVITY);
    }

    /**
     * Reads the signed up children and the signup count from a parent's signup or cancel reply.
     */
    public void updateStudentSignupsFromApiResponse(APIResponse response) {
        if (response.status) {
            try {
                JSONObject data = response.json.getJSONObject("data");
                signed_up_students = idsFromString(data.getString("signed_up_students"));
                signups = Util.getIntFromString(data.getString("signups"));
                signed_up = signed_up_students.size() > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With filter true an activity is kept only when its years are empty or share a year with
     * yearGroups, and its house is empty or in houses.
     */
    public static ArrayList<Activity> activitiesWithAPIResponse(APIResponse response, boolean filter, ArrayList<Integer> yearGroups, ArrayList<String> houses) {
        ArrayList<Activity> activities = new ArrayList<>();
        if (response.status) {
            try {
                JSONArray responseArray = response.json.getJSONArray("data");
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject object = responseArray.getJSONObject(i);
                    int id = Integer.parseInt(object.getString("id"));
                    String title = object.getString("title");
                    String description = object.getString("description");
                    String image = object.getString("image");
                    String location = object.getString("location");
                    String type = object.getString("type");
                    String weeklyDay = object.getString("weekly_day");
                    String regularTime = object.getString("regular_time");
                    // null or missing means no end time is shown
                    String regularEndTime = object.isNull("regular_end_time") ? null : object.getString("regular_end_time");
                    int startTime = Util.getIntFromString(object.getString("start_time"));
                    Integer endTime = object.isNull("end_time") ? null : Util.getIntFromString(object.getString("end_time"));
                    int deadline = Util.getIntFromString(object.getString("deadline"));
                    String whatToBring = object.getString("what_to_bring");
                    // Flags are "1" for true; any other value is false.
                    boolean pointGiven = Util.getIntFromString(object.getString("point_given")) == 1;
                    boolean signedUp = Util.getIntFromString(object.getString("signed_up")) == 1;
                    boolean allowStudentSignups = Util.getIntFromString(object.getString("allow_student_signups")) == 1;
                    boolean allowParentSignups = Util.getIntFromString(object.getString("allow_parent_signups")) == 1;
                    int teacher = Util.getIntFromString(object.getString("teacher"));
                    String teacherName = object.getString("teacher_name");
                    ArrayList<Integer> years = idsFromString(object.getString("years"));
                    String house = object.getString("house");
                    int numStudents = Util.getIntFromString(object.getString("num_students"));
                    int signups = Util.getIntFromString(object.getString("signups"));
                    int points = Util.getIntFromString(object.getString("points"));
                    boolean enableSessions = Util.getIntFromString(object.getString("enable_sessions")) == 1;
                    ArrayList<Integer> signedUpStudents = idsFromString(object.getString("signed_up_students"));

                    if (!filter || ((years.size() == 0 || !Collections.disjoint(years, yearGroups))
                            && (house.equals("") || houses.contains(house)))) {
                        activities.add(new Activity(id, title, description, image, location, type, weeklyDay, regularTime, regularEndTime, startTime, endTime, deadline, whatToBring, pointGiven, signedUp, allowStudentSignups, allowParentSignups, teacher, teacherName, years, house, numStudents, signups, points, enableSessions, signedUpStudents));
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return activities;
    }

    // A comma list such as "7,8" gives [7, 8]; an empty string gives an empty list.
    private static ArrayList<Integer> idsFromString(String ids) {
        ArrayList<Integer> list = new ArrayList<>();
        if (!ids.equals("")) {
            for (String id : ids.split(",")) {
                list.add(Integer.parseInt(id));
            }
        }
        return list;
    }
}
