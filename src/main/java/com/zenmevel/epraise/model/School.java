/*
 * Holds one school's configuration and turns it into the lists, labels and yes/no answers the app
 * needs. schoolsWithAPIResponse builds light School objects from a school list response, filling
 * only names, login flags and SSO settings. updateSiteSettings later fills the full settings from
 * one JSON object, and most other methods read the fields it sets, so they need it to have run
 * first. The category and amount settings arrive as comma-separated strings; the helpers split
 * them, group entries written as "parent - child", and read fixed amounts written in square
 * brackets.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so a whole School, including every settings field below, can be stored or passed
 * as one object.
 */
public class School implements Serializable {

    public String full_name;
    public String lea;
    public String short_name;

    /**
     * Parsed from the string values in the site settings JSON, so a non-numeric value throws
     * NumberFormatException out of updateSiteSettings.
     */
    public int dfes_code;
    public int lea_code;
    /**
     * Chooses the wording in translateGroup: 2 and 3 use "grade" terms for year groups, 2, 3 and 4
     * each have their own tutor group term, and any other value falls back to the default terms.
     */
    public int year_group_format;

    /**
     * Matched in lower case against the allow-lists in canGetMisTimetables, canDisplayPhotos and
     * canDisplayAttendance; it stays null until updateSiteSettings runs.
     */
    public String mis;
    public String currency;

    public boolean is_primary;
    public boolean is_business;

    public boolean enable_draws;
    public boolean enable_activities;
    public boolean enable_achievements;
    public boolean enable_milestones;
    public boolean enable_shop;
    public boolean enable_accolades;
    public boolean enable_student_demerits;
    public boolean enable_student_logins;
    public boolean enable_parental_logins;
    public boolean hide_irrelevant_items;
    public boolean enable_teacher_points;
    public boolean enable_teacher_demerits;
    public boolean enable_donations;
    public boolean enable_class_points;
    public boolean enable_cover;
    public boolean enable_parent_demerits;
    public boolean enable_school_information;
    public boolean enable_parents_evenings;
    public boolean enable_homework;
    public boolean enable_marksheets;
    public boolean enable_incident_reports;
    /**
     * Read together with enable_incident_reports, which only counts as on when its value is
     * exactly 1.
     */
    public String incident_report_title;

    public boolean enable_student_support_interventions;
    public boolean enable_student_sanction_interventions;
    public boolean enable_parent_support_interventions;
    public boolean enable_parent_sanction_interventions;

    public String student_leaderboard_min_role;
    public boolean display_attendance;

    /**
     * Comma-separated award names; an entry may be "parent - child" to form a sub-award and may
     * end in "[n]" to fix its point amount, which the category helpers below rely on.
     */
    public String point_categories;
    public String point_categories_admin;

    public boolean show_point_comments_students;
    public boolean show_point_comments_parents;
    public boolean enable_point_comments;

    public int show_points_from;
    public int spend_points_from;
    public String school_live_stream_visibility;

    public int quota_start_date;

    public String firefly_domain;
    public boolean enable_teacher_demerit_comments;
    public boolean show_demerit_comments_students;
    public boolean show_demerit_comments_parents;

    /**
     * The MIS-based checks require this to be above zero as well as a name match.
     */
    public int mis_link;
    public boolean mis_behaviour;

    public String demerit_categories;
    public String demerit_categories_admin;
    /**
     * Comma-separated integers for demerit amounts; updateSiteSettings replaces an empty value
     * with "1", so the split in getDemeritValues always has at least one piece.
     */
    public String demerit_amounts;
    public String demerit_amounts_admin;
    public boolean demerits_deduct_points;

    /**
     * Set by messengerFeatures.valueOf, so the JSON value must match a constant name exactly.
     */
    public messengerFeatures messenger_features;
    public String messenger_conversation_categories;
    public int messenger_conversation_quota;
    public String messenger_conversation_quota_reset;
    public int messenger_message_max_length;
    public int messenger_conversation_max_messages;

    public boolean enable_codes;

    public String emergency_contact_number;
    public boolean limit_messenger_available_times;
    /**
     * Parsed as int, so a value outside the int range makes parseInt throw.
     */
    public int limit_messenger_from_timestamp;
    public int limit_messenger_to_timestamp;

    public boolean enable_documents;
    public boolean enable_parental_activity_signups;

    public boolean messenger_allow_students_create;
    public boolean messenger_allow_parents_create;

    public boolean messenger_allow_staff;
    public boolean messenger_allow_students;
    public boolean messenger_allow_parents;

    public String messenger_allow_staff_create_min_role;

    public boolean messenger_allow_delete_conversations;

    public boolean enable_interventions;

    public boolean set_tutor_points_subject;
    public boolean record_subjects_manually;

    /**
     * Parsed as an int in both parsing methods; the three option strings below are uppercase
     * provider codes that getSsoLoginMethodAlias maps to display names.
     */
    public int sso_method;
    public String parent_sso_option;
    public String student_sso_option;
    public String teacher_sso_option;

    /**
     * Comma-separated integers read by getPointValues; defaults to "1" when the server sends an
     * empty string.
     */
    public String teacher_points_award_amounts;
    public String admin_points_award_amounts;

    public boolean disable_student_password_change;

    /**
     * Sets only the three names; every other field keeps its Java default (false, 0 or null) until
     * schoolsWithAPIResponse or updateSiteSettings fills it.
     */
    public School(String fullName, String lea, String shortName) {
        this.full_name = fullName;
        this.lea = lea;
        this.short_name = shortName;
    }

    /**
     * Returns an empty list when the response status is false, so callers can't tell a failed
     * request from a school list with no entries.
     */
    public static ArrayList<School> schoolsWithAPIResponse(APIResponse json) {
        ArrayList<School> schools = new ArrayList<>();

        if (json.status) {
            try {
                // A missing "data" array or any bad entry throws JSONException, which ends the
                // loop; the schools added before that point are still returned.
                JSONArray jsonSchools = json.json.getJSONArray("data");
                for (int i = 0; i < jsonSchools.length(); ++i) {
                    JSONObject schoolData = jsonSchools.getJSONObject(i);

                    // Entries with an empty short_name are skipped, so every returned School has a
                    // non-empty short_name for getSchoolListPosition to match on.
                    if (schoolData.getString("short_name").length() > 0) {
                        String full_name = schoolData.getString("full_name");
                        String lea = schoolData.getString("lea");
                        String short_name = schoolData.getString("short_name");
                        School school = new School(full_name, lea, short_name);
                        // Only exactly 1 counts as enabled here; a non-numeric string throws
                        // NumberFormatException, which the JSONException handler does not catch.
                        school.enable_student_logins = Integer.parseInt(schoolData.getString("enable_student_logins")) == 1;
                        school.enable_parental_logins = Integer.parseInt(schoolData.getString("enable_parental_logins")) == 1;
                        school.sso_method = Integer.parseInt(schoolData.getString("sso_method"));
                        school.parent_sso_option = schoolData.getString("parent_sso_option");
                        school.student_sso_option = schoolData.getString("student_sso_option");
                        school.teacher_sso_option = schoolData.getString("teacher_sso_option");
                        school.firefly_domain = schoolData.getString("firefly_domain");

                        schools.add(school);
                    }
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return schools;
    }

    /**
     * Returns the index of the first school whose short_name equals name, or null when none does.
     * It returns Integer rather than int so that null can mean "not found"; unboxing that null
     * into an int throws NullPointerException.
     */
    public static Integer getSchoolListPosition(ArrayList<School> list, String name) {
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).short_name.equals(name)) {
                return i;
            }
        }

        return null;
    }

    /**
     * Strips a trailing "[n]" amount from a category name. With "Merit[5]" the split gives "Merit"
     * and "5]": showAmount false returns "Merit", and true returns "Merit (5)". With "Merit[1]" it
     * returns "Merit", because an amount of 1 is never shown. A name without "[" is returned
     * unchanged.
     */
    public static String formatAwardCategory(String category, boolean showAmount) {
        String[] exploded = category.split("\\[");

        if (exploded.length == 1) {
            return category;
        }

        if (!showAmount) {
            return exploded[0];
        } else {
            int amount;
            if (exploded.length > 1) {
                // Keeps only digits and dots from the text after the first "[", so "5]" becomes
                // "5"; a result with a dot or with no digits makes parseInt throw
                // NumberFormatException.
                amount = Integer.parseInt(exploded[1].replaceAll("[^\\d.]", ""));
            } else {
                amount = 1;
            }
            return exploded[0] + (amount != 1 ? " (" + amount + ")" : "");
        }
    }

    /**
     * Returns the fixed amount written in brackets, or 1 when the category has no "[". For
     * example, "Homework - Good[3]" gives 3; the same digit stripping and parse rules as
     * formatAwardCategory apply.
     */
    public static Integer getAwardFixedAmountValue(String category) {
        if (category.indexOf('[') == -1) {
            return 1;
        }
        return Integer.parseInt(category.split("\\[")[1].replaceAll("[^\\d.]", ""));
    }

    /**
     * Overwrites the full settings from one JSON object and returns false if any required key is
     * missing. Assignment runs in order, so the fields set before the failing key keep their new
     * values and the rest keep their old ones. A parse failure (NumberFormatException) or an
     * unknown messenger_features name (IllegalArgumentException) is not caught and propagates to
     * the caller.
     */
    public boolean updateSiteSettings(JSONObject json) {
        try {
            year_group_format = Integer.parseInt(json.getString("year_group_format"));
            currency = json.getString("currency");
            mis = json.getString("mis");
            is_primary = Util.getIntFromString(json.getString("is_primary")) > 0;
            is_business = Util.getIntFromString(json.getString("is_business")) > 0;
            mis_link = Integer.parseInt(json.getString("mis_link"));
            // Parsed with parseInt and tested with > 0, so any positive value counts as on, while
            // the later flags tested with == 1 treat 2 as off.
            mis_behaviour = Integer.parseInt(json.getString("mis_behaviour")) > 0;
            lea_code = Integer.parseInt(json.getString("lea_code"));
            dfes_code = Integer.parseInt(json.getString("dfes_code"));
            enable_teacher_demerits = Util.getIntFromString(json.getString("enable_teacher_demerits")) > 0;
            enable_student_demerits = Util.getIntFromString(json.getString("enable_student_demerits")) > 0;
            enable_parent_demerits = Util.getIntFromString(json.getString("enable_parent_demerits")) > 0;
            enable_shop = Util.getIntFromString(json.getString("enable_shop")) > 0;
            enable_draws = Util.getIntFromString(json.getString("enable_draws")) > 0;
            enable_milestones = Util.getIntFromString(json.getString("enable_milestones")) > 0;
            enable_achievements = Util.getIntFromString(json.getString("enable_achievements")) > 0;
            enable_accolades = Util.getIntFromString(json.getString("enable_accolades")) > 0;
            enable_donations = Util.getIntFromString(json.getString("enable_donations")) > 0;
            enable_activities = Util.getIntFromString(json.getString("enable_activities")) > 0;
            // optString with a default of "0" lets this key be absent without making the method
            // return false; every other key is required.
            enable_parental_activity_signups = Util.getIntFromString(json.optString("enable_parental_activity_signups", "0")) > 0;
            enable_school_information = Util.getIntFromString(json.getString("enable_school_information")) > 0;
            student_leaderboard_min_role = json.getString("student_leaderboard_min_role");
            enable_parents_evenings = Util.getIntFromString(json.getString("enable_parents_evenings")) > 0;
            enable_homework = Util.getIntFromString(json.getString("enable_homework")) > 0;
            enable_cover = Util.getIntFromString(json.getString("enable_cover")) > 0;
            enable_class_points = Util.getIntFromString(json.getString("enable_class_points")) > 0;
            display_attendance = Util.getIntFromString(json.getString("display_attendance")) > 0;
            enable_marksheets = Util.getIntFromString(json.getString("enable_marksheets")) > 0;
            enable_documents = Util.getIntFromString(json.getString("enable_documents")) > 0;
            hide_irrelevant_items = Util.getIntFromString(json.getString("hide_irrelevant_items")) > 0;
            school_live_stream_visibility = json.getString("school_live_stream_visibility");
            show_points_from = Integer.parseInt(json.getString("show_points_from"));
            spend_points_from = Integer.parseInt(json.getString("spend_points_from"));
            quota_start_date = Integer.parseInt(json.getString("quota_start_date"));
            enable_teacher_points = Util.getIntFromString(json.getString("enable_teacher_points")) > 0;
            enable_point_comments = Util.getIntFromString(json.getString("enable_point_comments")) > 0;
            show_point_comments_students = Util.getIntFromString(json.getString("show_point_comments_students")) > 0;
            show_point_comments_parents = Util.getIntFromString(json.getString("show_point_comments_parents")) > 0;
            // Read from the key "record_subject_manually", which differs from the field name.
            record_subjects_manually = Util.getIntFromString(json.getString("record_subject_manually")) > 0;
            set_tutor_points_subject = Util.getIntFromString(json.getString("set_tutor_points_subject")) > 0;
            point_categories = json.getString("point_categories");
            point_categories_admin = json.getString("point_categories_admin");
            teacher_points_award_amounts = json.getString("teacher_points_award_amounts");
            admin_points_award_amounts = json.getString("admin_points_award_amounts");
            enable_teacher_demerit_comments = Util.getIntFromString(json.getString("enable_teacher_demerit_comments")) > 0;
            show_demerit_comments_students = Util.getIntFromString(json.getString("show_demerit_comments_students")) > 0;
            show_demerit_comments_parents = Util.getIntFromString(json.getString("show_demerit_comments_parents")) > 0;
            demerit_categories = json.getString("demerit_categories");
            demerit_categories_admin = json.getString("demerit_categories_admin");
            demerit_amounts = json.getString("demerit_amounts");
            demerit_amounts_admin = json.getString("demerit_amounts_admin");
            demerits_deduct_points = Util.getIntFromString(json.getString("demerits_deduct_points")) > 0;
            // valueOf needs the exact constant name, case included.
            messenger_features = messengerFeatures.valueOf(json.getString("messenger_features"));
            messenger_conversation_categories = json.getString("messenger_conversation_categories");
            messenger_conversation_quota = Integer.parseInt(json.getString("messenger_conversation_quota"));
            messenger_conversation_max_messages = Integer.parseInt(json.getString("messenger_conversation_max_messages"));
            messenger_conversation_quota_reset = json.getString("messenger_conversation_quota_reset");
            messenger_message_max_length = Integer.parseInt(json.getString("messenger_message_max_length"));
            limit_messenger_available_times = Util.getIntFromString(json.getString("limit_messenger_available_times")) > 0;
            limit_messenger_from_timestamp = Integer.parseInt(json.getString("limit_messenger_from_timestamp"));
            limit_messenger_to_timestamp = Integer.parseInt(json.getString("limit_messenger_to_timestamp"));
            emergency_contact_number = json.getString("emergency_contact_number");
            // These messenger flags count only an exact 1 as true, for example "2" gives false,
            // and a non-numeric value throws NumberFormatException.
            messenger_allow_delete_conversations = Integer.parseInt(json.getString("messenger_allow_delete_conversations")) == 1;
            messenger_allow_staff = Integer.parseInt(json.getString("messenger_allow_staff")) == 1;
            messenger_allow_students = Integer.parseInt(json.getString("messenger_allow_students")) == 1;
            messenger_allow_parents = Integer.parseInt(json.getString("messenger_allow_parents")) == 1;
            messenger_allow_students_create = Integer.parseInt(json.getString("messenger_allow_students_create")) == 1;
            messenger_allow_parents_create = Integer.parseInt(json.getString("messenger_allow_parents_create")) == 1;
            messenger_allow_staff_create_min_role = json.getString("messenger_allow_staff_create_min_role");
            enable_interventions = Util.getIntFromString(json.getString("enable_interventions")) > 0;
            enable_student_support_interventions = Util.getIntFromString(json.getString("enable_student_support_interventions")) > 0;
            enable_student_sanction_interventions = Util.getIntFromString(json.getString("enable_student_sanction_interventions")) > 0;
            enable_parent_support_interventions = Util.getIntFromString(json.getString("enable_parent_support_interventions")) > 0;
            enable_parent_sanction_interventions = Util.getIntFromString(json.getString("enable_parent_sanction_interventions")) > 0;
            disable_student_password_change = Integer.parseInt(json.getString("disable_student_password_change")) == 1;
            sso_method = Integer.parseInt(json.getString("sso_method"));
            parent_sso_option = json.getString("parent_sso_option");
            student_sso_option = json.getString("student_sso_option");
            teacher_sso_option = json.getString("teacher_sso_option");
            enable_incident_reports = Integer.parseInt(json.getString("enable_incident_reports")) == 1;
            incident_report_title = json.getString("incident_report_title");

            // Empty amount lists default to a single amount of 1
            if (teacher_points_award_amounts.equals("")) {
                teacher_points_award_amounts = "1";
            }
            if (admin_points_award_amounts.equals("")) {
                admin_points_award_amounts = "1";
            }

            if (demerit_amounts.equals("")) {
                demerit_amounts = "1";
            }
            if (demerit_amounts_admin.equals("")) {
                demerit_amounts_admin = "1";
            }

            // Read after the amount defaults, so a missing enable_codes key returns false, but the
            // defaults above have already been applied.
            enable_codes = Util.getIntFromString(json.getString("enable_codes")) > 0;

        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Compares the code exactly and case-sensitively against six uppercase provider codes and
     * returns its display name, or "N/A" for anything else. It reads no instance state, and a null
     * type throws NullPointerException in the switch.
     */
    public String getSsoLoginMethodAlias(String type) {
        switch (type) {
            case "MICROSOFT":
                return "Microsoft";
            case "GOOGLE":
                return "Google";
            case "VERACROSS":
                return "Veracross";
            case "MYLOGIN":
                return "MyLogin";
            case "WONDE":
                return "Wonde";
            case "FIREFLY":
                return "Firefly";
            default:
                return "N/A";
        }
    }

    /**
     * Picks the label for a login button. A true parentLogin always names the parent provider.
     * Otherwise, when students can log in and share one provider with staff, the label names that
     * provider. When only the student option equals type, the label is "Student login"; all other
     * cases give "Staff login". For example, with student option "A", teacher option "B" and type
     * "A", the label is "Student login". A null parentLogin throws when unboxed.
     */
    public String getSsoLoginButtonLabel(String type, Boolean parentLogin) {
        if (parentLogin) {
            return "Log in with " + getSsoLoginMethodAlias(this.parent_sso_option);
        }

        // Assumes student_sso_option is not null, which holds once schoolsWithAPIResponse or
        // updateSiteSettings has set it from getString.
        if (this.student_sso_option.equals(this.teacher_sso_option) && this.enable_student_logins) {
            return "Log in with " + getSsoLoginMethodAlias(this.student_sso_option);
        }

        if (this.student_sso_option.equals(type) && this.enable_student_logins) {
            return "Student login";
        }

        return "Staff login";
    }

    /**
     * True when any of the parent, student or teacher options is not the empty string. Because
     * "".equals(null) is false, an option still null on a School built only by the constructor
     * also counts as set.
     */
    public Boolean isSsoEnabled() {
        if (!"".equals(this.parent_sso_option)) {
            return true;
        } else if (!"".equals(this.student_sso_option)) {
            return true;
        } else if (!"".equals(this.teacher_sso_option)) {
            return true;
        }

        return false;
    }

    /**
     * Splits on commas and trims each piece. An empty setting gives a list with one empty string,
     * and a null setting (before updateSiteSettings) throws NullPointerException.
     */
    public ArrayList<String> getMessengerCategories() {
        ArrayList<String> result = new ArrayList<>();

        String[] splitCategories = messenger_conversation_categories.split(",");
        for (String cat : splitCategories) {
            result.add(cat.trim());
        }

        return result;
    }

    /**
     * Builds the award list from point_categories, then optionally the admin list. With
     * includeSubAwards false, each "parent - child" entry is replaced by its parent name, added
     * once in first-seen order after the plain entries. For example, "Effort, Homework - Late,
     * Homework - Good" gives ["Effort", "Homework"].
     */
    public ArrayList<String> getPointCategories(boolean includeAdminAwards, boolean includeSubAwards) {
        ArrayList<String> temp = new ArrayList<>();

        String[] splitCategories = point_categories.split(",");
        for (String cat : splitCategories) {
            temp.add(cat.trim());
        }

        // The isEmpty check stops an empty admin setting from adding an empty-string entry.
        if (includeAdminAwards && !point_categories_admin.isEmpty()) {
            for (String cat : point_categories_admin.split(",")) {
                temp.add(cat.trim());
            }
        }

        if (!includeSubAwards) {
            ArrayList<String> sorted = new ArrayList<>();
            ArrayList<String> subAwards = new ArrayList<>();

            for (String x : temp) {
                if (x.contains(" - ")) {
                    String parent = x.split(" - ", 2)[0].trim();

                    subAwards.add(x);
                    // Only the parents gathered so far are checked for duplicates, so a category
                    // listed both on its own and as a parent ends up in the result twice.
                    if (!sorted.contains(parent)) {
                        sorted.add(parent);
                    }
                }
            }

            // removeAll drops every copy equal to a collected sub-award, and the parents are then
            // appended, so grouped parents always follow the plain categories.
            temp.removeAll(subAwards);
            temp.addAll(sorted);
        }

        return temp;
    }

    /**
     * Keeps every entry that has " - " and contains the parent text anywhere, and returns the part
     * after the first " - ", trimmed. For example, parent "Homework" over "Homework - Late,
     * Homework - Good[2]" gives ["Late", "Good[2]"], with any bracketed amount kept.
     */
    public ArrayList<String> getPointSubCategories(boolean includeAdminAwards, String parent) {
        ArrayList<String> temp = getPointCategories(includeAdminAwards, true);

        ArrayList<String> result = new ArrayList<>();
        for (String x : temp) {
            if (x.contains(" - ") && x.contains(parent)){
                String value = x.split(" - ", 2)[1].trim();

                result.add(value);
            }
        }

        return result;
    }

    /**
     * Works the same way as getPointCategories over the demerit settings. For example, "Late,
     * Behaviour - Rude" with includeSubDemerits false gives ["Late", "Behaviour"].
     */
    public ArrayList<String> getDemeritCategories(boolean includeAdminDemerits, boolean includeSubDemerits) {
        ArrayList<String> temp = new ArrayList<>();

        String[] splitCategories = demerit_categories.split(",");
        for (String cat : splitCategories) {
            temp.add(cat.trim());
        }

        if (includeAdminDemerits && !demerit_categories_admin.isEmpty()) {
            for (String cat : demerit_categories_admin.split(",")) {
                temp.add(cat.trim());
            }
        }

        if (!includeSubDemerits) {
            ArrayList<String> sorted = new ArrayList<>();
            ArrayList<String> subAwards = new ArrayList<>();

            for (String x : temp) {
                if (x.contains(" - ")) {
                    String parent = x.split(" - ", 2)[0].trim();

                    subAwards.add(x);
                    if (!sorted.contains(parent)) {
                        sorted.add(parent);
                    }
                }
            }

            temp.removeAll(subAwards);
            temp.addAll(sorted);
        }

        return temp;
    }

    /**
     * Works the same way as getPointSubCategories over the full demerit list, matching the parent
     * as a substring and returning the text after the first " - ".
     */
    public ArrayList<String> getDemeritSubCategories(boolean includeAdminDemerits, String parent) {
        ArrayList<String> temp = getDemeritCategories(includeAdminDemerits, true);

        ArrayList<String> result = new ArrayList<>();
        for (String x : temp) {
            if (x.contains(" - ") && x.contains(parent)){
                String value = x.split(" - ", 2)[1].trim();

                result.add(value);
            }
        }

        return result;
    }

    /**
     * Checks the full list, sub-awards included, so a single "[n]" entry anywhere, even a
     * sub-award, makes the whole set count as fixed-value.
     */
    public boolean usesFixedPointValues(boolean includeAdminAwards) {
        ArrayList<String> categories = getPointCategories(includeAdminAwards, true);

        for (String cat : categories) {
            if (cat.contains("[")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks every demerit category, sub-categories included, and returns true as soon as one
     * contains "[".
     */
    public boolean usesFixedDemeritValues(boolean includeAdminAwards) {
        ArrayList<String> categories = getDemeritCategories(includeAdminAwards, true);

        for (String cat : categories) {
            if (cat.contains("[")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parses the chosen amount list into integers, in their listed order. For example, a teacher
     * list of "1, 2, 5" gives [1, 2, 5]. Any piece that is not an integer throws
     * NumberFormatException, so updateSiteSettings must have run so that the lists are non-null
     * and non-empty.
     */
    public ArrayList<Integer> getPointValues(boolean admin) {
        ArrayList<Integer> values = new ArrayList<>();
        if (admin) {
            for (String v : admin_points_award_amounts.split(",")) {
                values.add(Integer.parseInt(v.trim()));
            }
        } else {
            for (String v : teacher_points_award_amounts.split(",")) {
                values.add(Integer.parseInt(v.trim()));
            }
        }

        return values;
    }

    /**
     * Parses demerit_amounts_admin or demerit_amounts into integers in their listed order; a piece
     * that is not an integer throws NumberFormatException.
     */
    public ArrayList<Integer> getDemeritValues(boolean admin) {
        ArrayList<Integer> values = new ArrayList<>();
        if (admin) {
            for (String v : demerit_amounts_admin.split(",")) {
                values.add(Integer.parseInt(v.trim()));
            }
        } else {
            for (String v : demerit_amounts.split(",")) {
                values.add(Integer.parseInt(v.trim()));
            }
        }

        return values;
    }

    /**
     * Primary schools are always refused. Otherwise the MIS link must be above zero and the
     * lower-cased MIS name must match an entry exactly, so a null mis throws NullPointerException.
     * The list is rebuilt on every call.
     */
    public boolean canGetMisTimetables() {
        if (this.is_primary) {
            return false;
        }

        ArrayList<String> allowedMis = new ArrayList<>();
        // Allowed
        allowedMis.add("arbor");
        allowedMis.add("bromcom");
        allowedMis.add("cmis");
        allowedMis.add("engage");
        allowedMis.add("integris");
        allowedMis.add("isams");
        allowedMis.add("edgen");
        allowedMis.add("progresso");
        allowedMis.add("sims");
        allowedMis.add("veracross");
        allowedMis.add("wcbs pass");

        return this.mis_link > 0 && allowedMis.contains(this.mis.toLowerCase());
    }

    /**
     * Same checks as canGetMisTimetables (not primary, link above zero, exact lower-case name
     * match) against a different allow-list.
     */
    public boolean canDisplayPhotos() {
        if (this.is_primary) {
            return false;
        }

        ArrayList<String> allowedMis = new ArrayList<>();
        // Allowed
        allowedMis.add("sims");
        allowedMis.add("bromcom");
        allowedMis.add("isams");
        allowedMis.add("progresso");
        allowedMis.add("engage");
        allowedMis.add("cmis");
        allowedMis.add("wcbs");
        allowedMis.add("arbor");
        allowedMis.add("teacher centre");
        allowedMis.add("scolarpack");
        allowedMis.add("pupil asset");
        allowedMis.add("scolarpack");
        allowedMis.add("integris");

        return this.mis_link > 0 && allowedMis.contains(this.mis.toLowerCase());
    }

    /**
     * Unlike the two methods above, this does not exclude primary schools; only the MIS link and
     * an exact name match decide.
     */
    public boolean canDisplayAttendance() {
        ArrayList<String> allowedMis = new ArrayList<>();

        // Allowed
        allowedMis.add("arbor");
        allowedMis.add("bromcom");
        allowedMis.add("cmis");
        allowedMis.add("engage");
        allowedMis.add("integris");
        allowedMis.add("isams");
        allowedMis.add("edgen");
        allowedMis.add("progresso");
        allowedMis.add("pupil asset");
        allowedMis.add("scholarpack");
        allowedMis.add("sims");
        allowedMis.add("veracross");
        allowedMis.add("wcbs pass");

        return this.mis_link > 0 && allowedMis.contains(this.mis.toLowerCase());
    }

    /**
     * Maps a group key to the school's own wording. is_business takes priority over
     * year_group_format, and is_primary only changes the default tutor terms. For example,
     * year_group_format 2, "year_groups" and capitaliseFirst true give "Grades"; format 1 with
     * is_primary set and "tutor_group_short" gives "reg".
     */
    public String translateGroup(String group, Boolean capitaliseFirst) {
        // Formats 2 and 3 use "grade" instead of "year" in every year-group key.
        ArrayList<Integer> withoutYear = new ArrayList<>();
        withoutYear.add(2);
        withoutYear.add(3);

        String result;

        switch (group) {
            case "tutor_group":
                if (is_business) {
                    result = "Team";
                } else {
                    switch (year_group_format) {
                        case 2:
                            result = "homeroom";
                            break;
                        case 3:
                            result = "grade group";
                            break;
                        case 4:
                            result = "form class";
                            break;
                        default:
                            result = is_primary ? "registration group" : "tutor group";
                    }
                }
                break;
            case "tutor_groups":
                if (is_business) {
                    result = "Teams";
                } else {
                    switch (year_group_format) {
                        case 2:
                            result = "homerooms";
                            break;
                        case 3:
                            result = "grade groups";
                            break;
                        case 4:
                            result = "form classes";
                            break;
                        default:
                            result = is_primary ? "registration groups" : "tutor groups";
                    }
                }
                break;
            case "tutor_group_short":
                if (is_business) {
                    result = "Team";
                } else {
                    switch (year_group_format) {
                        case 2:
                            result = "homeroom";
                            break;
                        case 3:
                            result = "grade group";
                            break;
                        case 4:
                            result = "form class";
                            break;
                        default:
                            result = is_primary ? "reg" : "tutor";
                    }
                }
                break;
            case "year_group":
                if (is_business) {
                    result = "level";
                } else if (withoutYear.contains(year_group_format)) {
                    result = "grade";
                } else {
                    result = "year group";
                }
                break;
            case "year_groups":
                if (is_business) {
                    result = "levels";
                } else if (withoutYear.contains(year_group_format)) {
                    result = "grades";
                } else {
                    result = "year groups";
                }
                break;
            case "year_group_short":
                if (is_business) {
                    result = "level";
                } else if (withoutYear.contains(year_group_format)) {
                    result = "grade";
                } else {
                    result = "year";
                }
                break;
            case "year_groups_short":
                if (is_business) {
                    result = "levels";
                } else if (withoutYear.contains(year_group_format)) {
                    result = "grades";
                } else {
                    result = "years";
                }
                break;
            default:
                // An unknown key returns straight away and skips capitalisation, so "UNKNOWN"
                // comes back the same either way.
                return "UNKNOWN";
        }

        // Upper-cases only the first character; every mapped result is non-empty, so substring(0,
        // 1) is safe, but a null capitaliseFirst throws when unboxed.
        return capitaliseFirst ? result.substring(0, 1).toUpperCase() + result.substring(1) : result;
    }
}
