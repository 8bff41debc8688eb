/*
 * Models a class note such as classwork or homework, built by classnotesWithAPIResponse from the
 * "data" array of an API response. Numeric and flag fields arrive as strings and are converted
 * during parsing. Optional fields fall back to empty strings, null, 0, false or the none
 * submission type. The other methods map the stored type code and submission type to display text
 * and a drawable button, and join subject and topic into a title.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Classnote implements Serializable {

    public int id; // "id": "28",
    public String type; // "type": "HW",
    public String subject; // "subject": "Physical Education",
    public String topic; // "topic": "Individual Performance",
    public String content; // "content": "<p>Lorvm</p>",
    public String class_name; // "name": "Academy 1",
    public String tutor_group; // "tutor_group": "10F/Sc2",
    /**
     * Dates are kept as the integer parsed from the server string; this class does no unit
     * conversion.
     */
    public int due_date; // "due_date": "1469491800",
    public int set_date; // "set_date": "1470664582",
    public boolean has_attachments; // "has_attachments": "0",
    public boolean complete_status; // "complete_status": "0",
    public boolean handed_in_status; // "handed_in_status": "0",
    public OnlineSubmissionType online_submission_type; // "online_submission_type": "quiz",
    public int online_submission_id; // "online_submission_id": "0",
    public int teacher; // "teacher": "2",
    public int student; // "student": "3",
    public int attachment; // "attachment": "1",

    /**
     * Copies each argument unchanged; no field is validated.
     */
    public Classnote(int id, String type, String subject, String topic, String content, String class_name, String tutor_group, int due_date, int set_date, boolean has_attachments, boolean complete_status, boolean handed_in_status, OnlineSubmissionType online_submission_type, int online_submission_id, int teacher, int student, int attachment) {
        this.id = id;
        this.type = type;
        this.subject = subject;
        this.topic = topic;
        this.content = content;
        this.class_name = class_name;
        this.tutor_group = tutor_group;
        this.due_date = due_date;
        this.set_date = set_date;
        this.has_attachments = has_attachments;
        this.complete_status = complete_status;
        this.handed_in_status = handed_in_status;
        this.online_submission_type = online_submission_type;
        this.online_submission_id = online_submission_id;
        this.teacher = teacher;
        this.student = student;
        this.attachment = attachment;
    }

    public static ArrayList<Classnote> classnotesWithAPIResponse(APIResponse response) {

        ArrayList<Classnote> classnotes = new ArrayList<Classnote>();

        // A failed response yields an empty list, never null.
        if ( response.status ) {

            try {

                // One try covers the loop, so a JSONException on any entry ends parsing there, and
                // only the notes before it are returned.
                JSONArray classnoteArray = response.json.getJSONArray("data");

                for (int i = 0; i < classnoteArray.length(); i++) {

                    JSONObject classnoteData = classnoteArray.getJSONObject(i);

                    int id = Integer.parseInt(classnoteData.getString("id"));

                    // Entries whose id is zero or negative are skipped.
                    if ( id > 0 ) {

                        // type and content are required; a missing one throws and ends the loop.
                        String type = classnoteData.getString("type");
                        // Subject and topic may be absent, and then they are empty; the name stays null.
                        String subject = classnoteData.has("subject") ? classnoteData.getString("subject") : "";
                        String topic = classnoteData.has("topic") ? classnoteData.getString("topic") : "";
                        String content = classnoteData.getString("content");
                        String class_name = classnoteData.has("name") ? classnoteData.getString("name") : null;
                        String tutor_group = classnoteData.has("tutor_group") ? classnoteData.getString("tutor_group") : null;
                        int due_date = Util.getIntFromString(classnoteData.getString("due_date"));
                        int set_date = Util.getIntFromString(classnoteData.getString("set_date"));
                        // An absent field means false; when it is present, only the integer 1 sets
                        // it.
                        boolean has_attachments = classnoteData.has("has_attachments") ? Util.getIntFromString(classnoteData.getString("has_attachments")) == 1 : false;

                        boolean complete_status = false;
                        boolean handed_in_status = false;

                        // complete_status marks both status fields. When it is present,
                        // handed_in_status must be present too. When it is absent, both stay
                        // false.
                        if ( classnoteData.has("complete_status") ) {
                            handed_in_status = Util.getIntFromString(classnoteData.getString("handed_in_status")) == 1;
                            complete_status = Util.getIntFromString(classnoteData.getString("complete_status")) == 1;
                        }

                        OnlineSubmissionType online_submission_type = OnlineSubmissionType.none;
                        int online_submission_id = 0;

                        // online_submission_type is required. An empty string keeps the none type
                        // with id 0, and only a non-empty value causes online_submission_id to be
                        // read.
                        if ( !classnoteData.getString("online_submission_type").equals("") ) {
                            online_submission_type = OnlineSubmissionType.fromString(classnoteData.getString("online_submission_type"));
                            online_submission_id = Util.getIntFromString(classnoteData.getString("online_submission_id"));
                        }

                        // Missing teacher, student or attachment ids become 0.
                        int teacher = classnoteData.has("teacher") ? Util.getIntFromString(classnoteData.getString("teacher")) : 0;
                        int student = classnoteData.has("student") ? Util.getIntFromString(classnoteData.getString("student")) : 0;
                        int attachment = classnoteData.has("attachment") ? Util.getIntFromString(classnoteData.getString("attachment")) : 0;

                        classnotes.add(new Classnote(id, type, subject, topic, content, class_name, tutor_group, due_date, set_date, has_attachments, complete_status, handed_in_status, online_submission_type, online_submission_id, teacher, student, attachment));

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return classnotes;
    }

    /**
     * Joins subject and topic with " - " only when both are non-empty, for example "Maths -
     * Algebra". Parsing gives an empty string for a missing field.
     */
    public String getTitle() {
        return ((subject.equals("") ? "" : subject) + (subject.equals("") || topic.equals("") ? "" : " - ") + (topic.equals("") ? "" : topic ));
    }

    public String classnoteTypeAlias() {
        // Maps the two-letter type code to a label; any unlisted code gives "Unknown".
        switch ( type ) {
            case "CW": return "Classwork";
            case "HW": return "Homework";
            case "PL": return "Planning";
            case "CO": return "Cover work";
            case "OT": return "Other";
            case "PE": return "Personal";
            default: return "Unknown";
        }
    }

    public int classnoteTypeButton() {
        // PE has no button of its own and, like any unlisted code, uses the homework drawable.
        switch ( type ) {
            case "CW": return R.drawable.btn_cw;
            case "HW": return R.drawable.btn_hw;
            case "PL": return R.drawable.btn_pl;
            case "CO": return R.drawable.btn_co;
            case "OT": return R.drawable.btn_ot;
            default: return R.drawable.btn_hw; // unknown
        }
    }

    public String getOnlineSubmissionTypeAlias() {
        // Any value other than file_upload and quiz, including none, reads as "In class".
        switch ( online_submission_type ) {
            case file_upload: return "File upload";
            case quiz: return "Quiz";
            default: return "In class";
        }
    }

    /**
     * Changes only this in-memory flag.
     */
    public void setCompleteStatus(boolean status) {
        complete_status = status;
    }

}
