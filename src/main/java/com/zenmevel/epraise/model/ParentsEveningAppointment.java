/*
 * Models one parents' evening appointment and builds lists of them from an API response.
 * parentsEveningAppointmentsWithAPIResponse walks the response's "data" array, drops entries
 * marked cancelled, and reads ids, time, class details and booked_by as required keys, while
 * notes, room, meeting link and the online flag fall back to defaults. Which name fields are read
 * depends on EpraiseApp.user.type, read for each entry, so that shared user must be set before
 * parsing.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentsEveningAppointment implements Serializable {

    public int id;
    public int teacher;
    public String teacher_name;
    public int student;
    public String student_name;
    public int parent;
    public String parent_name;
    public int start_time;
    public String class_name;
    public String class_subject;
    public String parent_note;
    public String teacher_note;
    public String booked_by;
    public String room;
    public String meeting_link;
    /**
     * Boxed Boolean, though the parser always passes a value built from a primitive boolean, so
     * parsed instances never hold null here.
     */
    public Boolean online_appointment;

    public ParentsEveningAppointment(int id, int teacher, String teacher_name, int student, String student_name, int parent, String parent_name, int start_time, String class_name, String class_subject, String parent_note, String teacher_note, String booked_by, String room, String meeting_link, Boolean online_appointment) {
        this.id = id;
        this.teacher = teacher;
        this.teacher_name = teacher_name;
        this.student = student;
        this.student_name = student_name;
        this.parent = parent;
        this.parent_name = parent_name;
        this.start_time = start_time;
        this.class_name = class_name;
        this.class_subject = class_subject;
        this.parent_note = parent_note;
        this.teacher_note = teacher_note;
        this.booked_by = booked_by;
        this.room = room;
        this.meeting_link = meeting_link;
        this.online_appointment = online_appointment;
    }

    /**
     * Returns an empty list when status is false. A missing required key throws JSONException,
     * which is caught and printed, leaving only the appointments parsed before it. A non-numeric
     * id, teacher, student, parent, start_time or cancelled value throws NumberFormatException,
     * which is not caught.
     */
    public static ArrayList<ParentsEveningAppointment> parentsEveningAppointmentsWithAPIResponse(APIResponse apiResponse) {
        ArrayList<ParentsEveningAppointment> parentsEveningAppointmentsArrayList = new ArrayList<>();

        if (apiResponse.status) {
            try {
                JSONArray parentsEveningAppointmentslArray = apiResponse.json.getJSONArray("data");
                for (int i = 0; i < parentsEveningAppointmentslArray.length(); i++) {
                    JSONObject parentsEveningAppointmentJSONObject = parentsEveningAppointmentslArray.getJSONObject(i);

                    // Keeps the entry when "cancelled" is absent or parses to anything but 1: "1"
                    // skips it, "0" keeps it.
                    if (!parentsEveningAppointmentJSONObject.has("cancelled") || !(Integer.parseInt(parentsEveningAppointmentJSONObject.getString("cancelled")) == 1)) {

                        int id = Integer.parseInt(parentsEveningAppointmentJSONObject.getString("id"));
                        int teacher = Integer.parseInt(parentsEveningAppointmentJSONObject.getString("teacher"));
                        int student = Integer.parseInt(parentsEveningAppointmentJSONObject.getString("student"));
                        int parent = Integer.parseInt(parentsEveningAppointmentJSONObject.getString("parent"));


                        String teacherName = null;
                        String studentName = null;
                        String parentName = null;

                        // The viewer's own role gets "" and the other two names come from JSON: a
                        // parent sees teacher and student names, a student sees teacher and parent
                        // names, a teacher sees student and parent names. Any other type leaves
                        // all three null.
                        switch (EpraiseApp.user.type) {
                            case "parent":
                                teacherName = parentsEveningAppointmentJSONObject.getString("teacher_name");
                                studentName = parentsEveningAppointmentJSONObject.getString("student_name");
                                parentName = "";
                                break;
                            case "student":
                                teacherName = parentsEveningAppointmentJSONObject.getString("teacher_name");
                                parentName = parentsEveningAppointmentJSONObject.getString("parent_name");
                                studentName = "";
                                break;
                            case "teacher":
                                teacherName = "";
                                studentName = parentsEveningAppointmentJSONObject.getString("student_name");
                                parentName = parentsEveningAppointmentJSONObject.getString("parent_name");
                                break;
                        }

                        int startTime = Integer.parseInt(parentsEveningAppointmentJSONObject.getString("start_time"));
                        String className = parentsEveningAppointmentJSONObject.getString("class_name");
                        String classSubject = parentsEveningAppointmentJSONObject.getString("class_subject");

                        // Optional text fields default to "" rather than null, so parsed
                        // appointments never hold null notes, room or link.
                        String parentNote = "";
                        if (parentsEveningAppointmentJSONObject.has("parent_note")) {
                            parentNote = parentsEveningAppointmentJSONObject.getString("parent_note");
                        }

                        String teacherNote = "";
                        if (parentsEveningAppointmentJSONObject.has("teacher_note")) {
                            teacherNote = parentsEveningAppointmentJSONObject.getString("teacher_note");
                        }

                        // Required, unlike the notes and room around it; its absence aborts
                        // parsing of this and every later entry.
                        String bookedBy = parentsEveningAppointmentJSONObject.getString("booked_by");

                        String room = "";
                        if (parentsEveningAppointmentJSONObject.has("room")) {
                            room = parentsEveningAppointmentJSONObject.getString("room");
                        }

                        String meetingLink = "";
                        if (parentsEveningAppointmentJSONObject.has("meeting_link")) {
                            meetingLink = parentsEveningAppointmentJSONObject.getString("meeting_link");
                        }

                        boolean onlineAppointment = false;
                        if (parentsEveningAppointmentJSONObject.has("online_appointment")) {
                            // Only a flag that Util.getIntFromString maps to 1 makes the
                            // appointment online; an absent key means false.
                            onlineAppointment = Util.getIntFromString(parentsEveningAppointmentJSONObject.getString("online_appointment")) == 1;
                        }

                        parentsEveningAppointmentsArrayList.add(new ParentsEveningAppointment(id, teacher, teacherName, student, studentName, parent, parentName, startTime, className, classSubject, parentNote, teacherNote, bookedBy, room, meetingLink, onlineAppointment));
                    }
                }
            } catch (JSONException e) {
                // Printed and swallowed; the returned list keeps whatever was added before the
                // failure.
                e.printStackTrace();
            }
        }

        return parentsEveningAppointmentsArrayList;
    }
}
