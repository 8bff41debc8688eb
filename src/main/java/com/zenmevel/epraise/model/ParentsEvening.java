/*
 * Models a parents' evening as public fields and builds lists of them from an API response.
 * parentsEveningsWithAPIResponse walks the response's "data" array, parsing numeric strings into
 * ints and turning flag strings into booleans by comparing Util.getIntFromString results with 1.
 * It also fills defaults for keys that may be absent. The instance methods only read the stored
 * fields: appointmentCount renders the booking state as text, and allowBookingsForUser weighs the
 * booking flags and opening time against the role set on the shared EpraiseApp.user.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable; the field types it holds (ints, booleans, Strings and an ArrayList of
 * Integer) are all serializable as well.
 */
public class ParentsEvening implements Serializable {

    public int id;
    /**
     * Year group numbers parsed from a comma-separated string; empty when the API sends an empty
     * string.
     */
    public ArrayList<Integer> year_groups;
    public String title;
    public int start_time;
    public int end_time;
    public boolean enable_parent_bookings;
    public boolean enable_student_bookings;
    /**
     * Compared with Util.getCurrentTimestamp() in allowBookingsForUser: parent and student
     * bookings open once this value is below the current timestamp.
     */
    public int parents_and_students_bookings_from;
    public int timeslot_lengths;
    public int appointments_booked;
    /**
     * When true, appointmentCount reports "Not attending" regardless of appointments_booked.
     */
    public boolean not_attending;
    public boolean enable_restricted_teacher_list;
    public boolean include_teacher_created_classes;
    public boolean enable_parent_notes;
    public int max_breaks;
    /**
     * Lets parents and students book before parents_and_students_bookings_from is reached; false
     * when the API omits the key.
     */
    public boolean advanced_booking_allowed;
    public int breaks_booked;
    public String booking_hint;
    public String format;

    public ParentsEvening(int id, ArrayList<Integer> year_groups, String title, int start_time, int end_time, boolean enable_parent_bookings, boolean enable_student_bookings, int parents_and_students_bookings_from, int timeslot_lengths, int appointments_booked, boolean not_attending, boolean enable_restricted_teacher_list, boolean include_teacher_created_classes, boolean enable_parent_notes, int max_breaks, boolean advanced_booking_allowed, int breaks_booked, String booking_hint, String format) {
        this.id = id;
        this.year_groups = year_groups;
        this.title = title;
        this.start_time = start_time;
        this.end_time = end_time;
        this.enable_parent_bookings = enable_parent_bookings;
        this.enable_student_bookings = enable_student_bookings;
        this.parents_and_students_bookings_from = parents_and_students_bookings_from;
        this.timeslot_lengths = timeslot_lengths;
        this.appointments_booked = appointments_booked;
        this.not_attending = not_attending;
        this.enable_restricted_teacher_list = enable_restricted_teacher_list;
        this.include_teacher_created_classes = include_teacher_created_classes;
        this.enable_parent_notes = enable_parent_notes;
        this.max_breaks = max_breaks;
        this.advanced_booking_allowed = advanced_booking_allowed;
        this.breaks_booked = breaks_booked;
        this.booking_hint = booking_hint;
        this.format = format;
    }

    /**
     * Returns an empty list when status is false. A missing required key throws JSONException,
     * which is caught, so the list holds only the evenings parsed before the failure.
     * Integer.parseInt throws NumberFormatException instead, which the catch does not cover, so a
     * non-numeric value propagates to the caller.
     */
    public static ArrayList<ParentsEvening> parentsEveningsWithAPIResponse(APIResponse apiResponse) {
        ArrayList<ParentsEvening> parentsEveningsArrayList = new ArrayList<>();

        if (apiResponse.status) {
            try {
                JSONArray parentsEveningsJSONArray = apiResponse.json.getJSONArray("data");
                for (int i = 0; i < parentsEveningsJSONArray.length(); i++) {
                    JSONObject parentsEveningJSONObject = parentsEveningsJSONArray.getJSONObject(i);

                    int id = Integer.parseInt(parentsEveningJSONObject.getString("id"));
                    ArrayList<Integer> yearGroups = new ArrayList<>();

                    // An empty string yields an empty list instead of reaching Integer.parseInt
                    // with "", which would throw.
                    if (!parentsEveningJSONObject.getString("year_groups").equals("")) {

                        String yearGroupString = parentsEveningJSONObject.getString("year_groups");
                        // Example: "7,8,11" splits into 7, 8 and 11. Each piece goes to
                        // Integer.parseInt untrimmed, so a piece such as " 8" throws
                        // NumberFormatException.
                        String[] yearGroupStringArray = yearGroupString.split(",");
                        for (String yearGroup : yearGroupStringArray) {
                            yearGroups.add(Integer.parseInt(yearGroup));
                        }
                    }
                    String title = parentsEveningJSONObject.getString("title");
                    int startTime = Integer.parseInt(parentsEveningJSONObject.getString("start_time"));
                    int endTime = Integer.parseInt(parentsEveningJSONObject.getString("end_time"));

                    // Flags arrive as strings; only a value that Util.getIntFromString turns into
                    // 1 counts as true.
                    boolean enableParentBookings = Util.getIntFromString(parentsEveningJSONObject.getString("enable_parent_bookings")) == 1;
                    boolean enableStudentBookings = Util.getIntFromString(parentsEveningJSONObject.getString("enable_student_bookings")) == 1;

                    int parentsAndStudentsBookingsFrom = Integer.parseInt(parentsEveningJSONObject.getString("parents_and_students_bookings_from"));
                    int timeslotLengths = Integer.parseInt(parentsEveningJSONObject.getString("timeslot_lengths"));
                    int appointmentsBooked = Integer.parseInt(parentsEveningJSONObject.getString("appointments_booked"));

                    // not_attending, advanced_booking_allowed, breaks_booked, format and
                    // booking_hint are optional and keep their defaults (false, 0 or "") when
                    // absent, whereas the keys read without a has check throw if missing.
                    boolean notAttending = false;
                    if (parentsEveningJSONObject.has("not_attending")) {
                        notAttending = Util.getIntFromString(parentsEveningJSONObject.getString("not_attending")) == 1;
                    }
                    boolean enableRestrictedTeacherList = Util.getIntFromString(parentsEveningJSONObject.getString("enable_restricted_teacher_list")) == 1;
                    boolean includeTeacherCreatedClasses = Util.getIntFromString(parentsEveningJSONObject.getString("include_teacher_created_classes")) == 1;

                    boolean enableParentNotes = Util.getIntFromString(parentsEveningJSONObject.getString("enable_parent_notes")) == 1;
                    int maxBreaks = Integer.parseInt(parentsEveningJSONObject.getString("max_breaks"));
                    boolean advancedBookingAllowed = false;

                    if (parentsEveningJSONObject.has("advanced_booking_allowed")) {
                        advancedBookingAllowed = Util.getIntFromString(parentsEveningJSONObject.getString("advanced_booking_allowed")) == 1;
                    }
                    int breaksBooked = 0;
                    if (parentsEveningJSONObject.has("breaks_booked")) {
                        breaksBooked = Util.getIntFromString(parentsEveningJSONObject.getString("breaks_booked"));
                    }

                    String format = "";
                    if (parentsEveningJSONObject.has("format")) {
                        format = parentsEveningJSONObject.getString("format");
                    }

                    String bookingHint = "";
                    if (parentsEveningJSONObject.has("booking_hint")) {
                        bookingHint = parentsEveningJSONObject.getString("booking_hint");
                    }

                    // Argument order here differs from the order the locals are read: bookingHint
                    // comes before format, matching the constructor's parameters.
                    parentsEveningsArrayList.add(new ParentsEvening(id, yearGroups, title, startTime, endTime, enableParentBookings, enableStudentBookings, parentsAndStudentsBookingsFrom, timeslotLengths, appointmentsBooked, notAttending, enableRestrictedTeacherList, includeTeacherCreatedClasses, enableParentNotes, maxBreaks, advancedBookingAllowed, breaksBooked, bookingHint, format));
                }
            } catch (JSONException e) {
                // Swallowed after printing, so the method still returns the partly filled list.
                e.printStackTrace();
            }
        }

        return parentsEveningsArrayList;
    }

    /**
     * Uses the singular form only for exactly 1, so 0 gives "0 appointments booked"; not_attending
     * takes precedence over any count.
     */
    public String appointmentCount() {
        if (not_attending) {
            return "Not attending";
        } else if (appointments_booked == 1) {
            return "1 appointment booked";
        } else {
            return appointments_booked + " appointments booked";
        }
    }

    /**
     * Teachers may always book. A parent or student may book only when their bookings flag is on
     * and either the opening time has passed or advanced booking is allowed.
     */
    public boolean allowBookingsForUser() {

        if (EpraiseApp.user.teacher != null) {
            return true;
        } else if (EpraiseApp.user.parent != null) {
            // Example: enable_parent_bookings true, parents_and_students_bookings_from 1000,
            // current timestamp 900 and advanced_booking_allowed false fails here; the same
            // evening with advanced_booking_allowed true returns true.
            if (enable_parent_bookings && (parents_and_students_bookings_from < Util.getCurrentTimestamp() || advanced_booking_allowed)) {
                return true;
            }
        }
        // Not chained with else, so a user who fails the parent check but also has a student set
        // still gets this check; failing both yields false.
        if (EpraiseApp.user.student != null) {
            if (enable_student_bookings && (parents_and_students_bookings_from < Util.getCurrentTimestamp() || advanced_booking_allowed)) {
                return true;
            }
        }
        return false;
    }
}
