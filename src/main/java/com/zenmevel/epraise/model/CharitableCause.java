/*
 * Turns the "data" array of an API response into a list of charitable cause records, one for each
 * entry with a positive id. Every field arrives as a JSON string and is parsed to an int, float or
 * boolean before the constructor copies it unchanged.
 */
package com.zenmevel.epraise.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharitableCause implements Serializable {

    public int id; // "id"
    public String title; // "title"
    public String description; // "description"
    public int price; // "price"
    public String imageUrl; // "image"
    public float price_per_point; // "penceperpoint"
    public int target_amount; // "targetamount"
    public int total_spent; // "total_spent"
    public boolean available; // "available": "0" or "1"
    public boolean hard_limit; // "hard_limit": "0" or "1"

    public CharitableCause(int id, String title, String description, int price, String imageUrl, float price_per_point, int target_amount, int total_spent, boolean hard_limit, boolean available) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.price = price;
        this.imageUrl = imageUrl;
        this.price_per_point = price_per_point;
        this.target_amount = target_amount;
        this.total_spent = total_spent;
        this.hard_limit = hard_limit;
        this.available = available;
    }

    public static ArrayList<CharitableCause> charitableCausesWithAPIResponse(APIResponse response) {

        ArrayList<CharitableCause> charitableCauses = new ArrayList<CharitableCause>();

        // A failed response returns the empty list rather than null, so callers can always iterate
        // the result.
        if ( response.status ) {

            // The try wraps the whole loop: a JSONException at entry i stops parsing, and the
            // causes already added from the entries before i are still returned.
            try {

                JSONArray charitableCauseArray = response.json.getJSONArray("data");

                for (int i = 0; i < charitableCauseArray.length(); i++) {

                    JSONObject causeData = charitableCauseArray.getJSONObject(i);

                    // The id must be a numeric string; NumberFormatException is not a
                    // JSONException, so it is not caught here. The same holds for the other parsed
                    // fields below.
                    int causeId = Integer.parseInt(causeData.getString("id"));

                    if ( causeId > 0 ) { // only causes with a positive id are listed

                        String title = causeData.getString("title");
                        String description = causeData.getString("description");
                        int price = Integer.parseInt(causeData.getString("price"));
                        String imageUrl = causeData.getString("image");
                        float price_per_point = Float.parseFloat(causeData.getString("penceperpoint"));
                        int target_amount = Integer.parseInt(causeData.getString("targetamount"));
                        int total_spent = Integer.parseInt(causeData.getString("total_spent"));
                        // Only the value 1 sets a flag; "0", "2" or any other integer gives false.
                        boolean hard_limit = Integer.parseInt(causeData.getString("hard_limit")) == 1 ? true : false;
                        boolean available = Integer.parseInt(causeData.getString("available")) == 1 ? true : false;

                        charitableCauses.add(new CharitableCause(causeId, title, description, price, imageUrl, price_per_point, target_amount, total_spent, hard_limit, available));

                    }

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return charitableCauses;
    }

}
