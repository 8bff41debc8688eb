/*
 * Turns an API response into the list of school information entries that one user type may see.
 * The static parser walks the "data" array and reads each entry's fields. It builds the allowed
 * user types from four flag fields and the year list from a comma separated string. It then drops
 * entries that do not match the requested type or, for students, the requested year. Entries that
 * pass are kept as SchoolInformation objects holding these parsed values.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolInformation implements Serializable {

    public int id;
    public String title;
    public String description;
    public String imageUrl;
    public String linkUrl;
    /**
     * Years the entry is limited to; empty when the "years" text is empty, which the student
     * filter treats as every year.
     */
    public ArrayList<Integer> years;
    public int added;
    public int addedBy;
    /**
     * Some of "parent", "teacher", "student" and "governor", in that order, one for each flag that
     * reads as 1.
     */
    public ArrayList<String> userTypesAllowed;

    public SchoolInformation(int id, String title, String description, String imageUrl, String linkUrl, ArrayList<Integer> years, ArrayList<String> userTypes, int added, int addedBy) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.years = years;
        this.added = added;
        this.addedBy = addedBy;
        this.userTypesAllowed = userTypes;
    }

    /**
     * Returns an empty list when response.status is false. A JSONException stops parsing, and the
     * entries already accepted are returned. A null forType matches no entry, so every entry is
     * skipped.
     */
    public static ArrayList<SchoolInformation> schoolInformationWithAPIResponse (APIResponse response, String forType, Integer forYear) {
        ArrayList<SchoolInformation> schoolInformation = new ArrayList<>();

        if (response.status) {

            try {
                JSONArray contents = response.json.getJSONArray("data");
                for (int i = 0; i < contents.length(); i++) {
                    JSONObject informationContent = contents.getJSONObject(i);
                    // Entries whose id is 0 or negative are skipped without reading anything else.
                    // Integer.parseInt throws NumberFormatException on non-numeric text, and the
                    // JSONException handler below does not catch it.
                    int id = Integer.parseInt(informationContent.getString("id"));
                    if (id > 0) {
                        String title = informationContent.getString("title");
                        String description = informationContent.getString("description");
                        String imageUrl = informationContent.getString("image");
                        String linkUrl = informationContent.getString("link");

                        ArrayList<Integer> years = new ArrayList<>();
                        if (!informationContent.getString("years").equals("")) {
                            // For example "7,8,9" gives [7, 8, 9]; each piece must be a plain
                            // integer.
                            String[] yearArray = informationContent.getString("years").split(",");
                            for (String y : yearArray) {
                                years.add(Integer.parseInt(y));
                            }
                        }

                        int added = Integer.parseInt(informationContent.getString("added"));
                        int addedBy = Integer.parseInt(informationContent.getString("added_by"));

                        ArrayList<String> userTypes = new ArrayList<>();
                        // Each flag is optional; a missing key leaves that type out, as does any
                        // value that Util.getIntFromString does not read as 1.
                        if (informationContent.has("parents")) {
                            if (Util.getIntFromString(informationContent.getString("parents")) == 1) {
                                userTypes.add("parent");
                            }
                        }
                        if (informationContent.has("teachers")) {
                            if (Util.getIntFromString(informationContent.getString("teachers")) == 1) {
                                userTypes.add("teacher");
                            }
                        }
                        if (informationContent.has("students")) {
                            if (Util.getIntFromString(informationContent.getString("students")) == 1) {
                                userTypes.add("student");
                            }
                        }
                        if (informationContent.has("governors")) {
                            if (Util.getIntFromString(informationContent.getString("governors")) == 1) {
                                userTypes.add("governor");
                            }
                        }

                        // An entry open to no user type can never match forType, so it is dropped
                        // early.
                        if (userTypes.size() == 0) {
                            continue;
                        }

                        // if userTypes doesn't contain forType then skip this iteration
                        if (!userTypes.contains(forType)) {
                            continue;
                        }

                        // If forType is student and years is > 0 and forYear is not null and years does not include forYear, then continue
                        if (forType.equals("student") && years.size() > 0 && (forYear != null) && !years.contains(forYear)) {
                            continue;
                        }

                        schoolInformation.add(new SchoolInformation(id, title, description, imageUrl, linkUrl, years, userTypes, added, addedBy));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return schoolInformation;
    }
}
