/*
 * Models one purchase and merges two kinds of history from an API response.
 * purchaseHistoryWithAPIResponse reads the "shop_and_draws" and "donations" arrays inside the
 * "data" object and tags each donation with type "DONATION". It then sorts the combined list by
 * date, newest first.
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public String title;
    public int price;
    public String type;
    public int date;

    public Purchase(String title, int price, String type, int date) {
        this.title = title;
        this.price = price;
        this.type = type;
        this.date = date;
    }

    // Return array of purchases ordered by purchase date
    public static ArrayList<Purchase> purchaseHistoryWithAPIResponse(APIResponse apiResponse) {
        ArrayList<Purchase> shopAndDrawArrayList = new ArrayList<>();

        if (apiResponse.status) {
            try {
                // Both arrays are required; if "donations" is missing, the JSONException is caught
                // after the shop and draw entries were added, so those are still returned and
                // sorted.
                JSONObject dataJSONObject = apiResponse.json.getJSONObject("data");
                JSONArray shopAndDrawJSONArray = dataJSONObject.getJSONArray("shop_and_draws");
                for (int i = 0; i < shopAndDrawJSONArray.length(); i++) {
                    JSONObject shopAndDrawJSONObject = shopAndDrawJSONArray.getJSONObject(i);
                    String title = shopAndDrawJSONObject.getString("item_title");
                    int points = Integer.parseInt(shopAndDrawJSONObject.getString("points_spent"));
                    String type = shopAndDrawJSONObject.getString("type");
                    int date = Integer.parseInt(shopAndDrawJSONObject.getString("time_purchased"));
                    shopAndDrawArrayList.add(new Purchase(title, points, type, date));
                }

                JSONArray donationsJSONArray = dataJSONObject.getJSONArray("donations");
                for (int i = 0; i < donationsJSONArray.length(); i++) {
                    JSONObject donationJSONObject = donationsJSONArray.getJSONObject(i);
                    String title = donationJSONObject.getString("item_title");
                    int points = Integer.parseInt(donationJSONObject.getString("points_spent"));
                    int date = Integer.parseInt(donationJSONObject.getString("time_purchased"));
                    // Donations are read without a type key, so the constant "DONATION" marks
                    // them.
                    shopAndDrawArrayList.add(new Purchase(title, points, "DONATION", date));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs even when status is false or parsing failed. Subtracting lhs from rhs sorts
        // descending: dates 100, 300, 200 come out as 300, 200, 100.
        Collections.sort(shopAndDrawArrayList, new Comparator<Purchase>() {
            @Override
            public int compare(Purchase lhs, Purchase rhs) {
                return rhs.date - lhs.date;
            }});

        return shopAndDrawArrayList;
    }
}
