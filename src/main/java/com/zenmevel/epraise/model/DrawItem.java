/*
 * Turns API draw records into DrawItem objects and can keep only the draws that match a given
 * year, house and gender. Each record's string fields are parsed into numbers, flags and a list of
 * years, then checked against the filter. Only records that pass are built. getFormattedMethod
 * turns the stored method code into a sentence for display.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawItem implements Serializable {
    public int id;
    public String title;
    public String description;
    public int price;
    public String imageUrl;
    public String method;
    public int draw_date;
    /**
     * An empty list means the draw has no year restriction, as the filter below treats it.
     */
    public ArrayList<Integer> years;
    public String house;
    public String gender;
    public int min_attendance;
    public int min_points;
    public int max_demerits;
    public boolean multiple_entries;
    public int number_of_winners;
    public boolean is_winner;
    public int entries;

    public DrawItem(int id, String title, String description, int price, String imageUrl, String method, int draw_date, ArrayList<Integer> years, String house, String gender, int min_points, int min_attendance, int max_demerits, boolean multiple_entries, int number_of_winners, boolean is_winner, int entries) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.price = price;
        this.imageUrl = imageUrl;
        this.method = method;
        this.draw_date = draw_date;
        this.years = years;
        this.house = house;
        this.gender = gender;
        this.min_attendance = min_attendance;
        this.min_points = min_points;
        this.max_demerits = max_demerits;
        this.multiple_entries = multiple_entries;
        this.number_of_winners = number_of_winners;
        this.is_winner = is_winner;
        this.entries = entries;
    }

    /**
     * Both TSELECT_MANUAL and MANUAL map to the teacher-picked text. Any code not listed gives
     * "Unknown".
     */
    public String getFormattedMethod() {
        switch (method) {
            case "BUYIN":
                return "Buy in draw";
            case "TSELECT_MANUAL":
            case "MANUAL":
                return "Winner picked by a teacher";
            case "TSELECT":
                return "You must be nominated to be eligible";
            case "CRITERIA":
                return "You must meet criteria to be eligible";
            default:
                return "Unknown";
        }
    }

    /**
     * With filter false, every record with a positive id is returned. With filter true, records
     * are also matched against year, house and gender. A failed response gives an empty list, and
     * a JSONException keeps the items gathered so far.
     */
    public static ArrayList<DrawItem> drawItemsWithAPIResponse(APIResponse response, boolean filter, int year, String house, String gender) {
        ArrayList<DrawItem> drawItems = new ArrayList<>();
        if (response.status) {
            try {
                JSONArray responseArray = response.json.getJSONArray("data");
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject object = responseArray.getJSONObject(i);
                    int id = Integer.parseInt(object.getString("id"));
                    // Records whose id is 0 or negative are skipped entirely.
                    if (id > 0) {
                        String title = object.getString("title");
                        String description = object.getString("description");
                        int price = Integer.parseInt(object.getString("price"));
                        String image = object.getString("image");
                        String method = object.getString("method");
                        int drawDate = Integer.parseInt(object.getString("draw_date"));
                        ArrayList<Integer> years = new ArrayList<>();
                        // "years" is a comma-separated list, for example "7,8,9" becomes [7, 8,
                        // 9]. Elements are parsed without trimming, so "7, 8" throws
                        // NumberFormatException on " 8".
                        if (!object.getString("years").equals("")) {
                            String[] stringYears = object.getString("years").split(",");
                            for (String stringYear : stringYears) {
                                years.add(Integer.parseInt(stringYear));
                            }
                        }

                        String itemHouse = object.getString("house");
                        String itemGender = object.getString("gender");
                        int minPoints = Util.getIntFromString(object.getString("min_points"));
                        int minAttendance = Util.getIntFromString(object.getString("min_attendance"));
                        int maxDemerits = Util.getIntFromString(object.getString("max_demerits"));
                        boolean multipleEntries = Util.getIntFromString(object.getString("multiple_entries")) == 1;
                        int numberOfWinners = Util.getIntFromString(object.getString("number_of_winners"));
                        boolean isWinner = Util.getIntFromString(object.getString("is_winner")) == 1;
                        int entries = Util.getIntFromString(object.getString("entries"));

                        // Because && binds tighter than ||, this reads as !filter || (year &&
                        // house && gender). The year check passes when year is 0 or less, when the
                        // item has no years, or when the item's years contain the year: year 8
                        // against [7, 9] fails. The house check passes when either house is empty
                        // or both are equal. The gender check passes only when the item gender is
                        // empty or equals the caller's gender.
                        if (!filter || (year <= 0 || years.size() <= 0 || years.contains(year))
                            && (!filter || house.equals("") || itemHouse.equals("") || house.equals(itemHouse))
                            && (!filter || itemGender.equals("") || gender.equals(itemGender))) {
                            // minPoints comes before minAttendance here, matching the
                            // constructor's parameter order.
                            DrawItem drawItem = new DrawItem(id, title, description, price, image, method, drawDate, years, itemHouse, itemGender, minPoints, minAttendance, maxDemerits, multipleEntries, numberOfWinners, isWinner, entries);
                            drawItems.add(drawItem);
                        }
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return drawItems;
    }
}
