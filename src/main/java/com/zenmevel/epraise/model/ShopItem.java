/*
 * Parses shop items from an API response's "data" array into ShopItem objects. Numeric fields
 * arrive as text and are parsed. The available and admin_only flags are true only when their text
 * reads as 1. Years come from a comma separated list, and items with an id of 0 or less are left
 * out.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopItem implements Serializable {

    public int id;
    public String title;
    public String description;
    public int price;
    public String imageUrl;
    public int stock;
    public boolean available;
    /**
     * Empty when the "years" text is empty.
     */
    public ArrayList<Integer> years;
    public String house;
    public boolean admin_only;

    public ShopItem(int id, String title, String description, int price, String imageUrl, int stock, boolean available, ArrayList<Integer> years, String house, boolean admin_only) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.price = price;
        this.imageUrl = imageUrl;
        this.stock = stock;
        this.available = available;
        this.years = years;
        this.house = house;
        this.admin_only = admin_only;
    }

    /**
     * Returns an empty list when status is false. A JSONException ends the loop and keeps the
     * items already built. Every key read here must be present in each item with a positive id.
     */
    public static ArrayList<ShopItem> shopItemsWithAPIResponse(APIResponse response, boolean forStudent, int forYear) {
        ArrayList<ShopItem> shopItems = new ArrayList<>();

        if (response.status) {
            try {
                JSONArray contents = response.json.getJSONArray("data");
                for (int i = 0; i < contents.length(); i++) {

                    JSONObject shopContent = contents.getJSONObject(i);
                    int id = Integer.parseInt(shopContent.getString("id"));
                    if (id > 0) {
                        String title = shopContent.getString("title");
                        String description = shopContent.getString("description");
                        // price and stock must be plain integer text. Otherwise Integer.parseInt
                        // throws NumberFormatException, which the JSONException handler does not
                        // catch.
                        int price = Integer.parseInt(shopContent.getString("price"));

                        String imageUrl = shopContent.getString("image");
                        int stock = Integer.parseInt(shopContent.getString("stock"));
                        boolean available = Util.getIntFromString(shopContent.getString("available"))==1;

                        ArrayList<Integer> years = new ArrayList<>();
                        if (!shopContent.getString("years").equals("")) {
                            // For example "7,11" gives [7, 11]; a space after a comma makes
                            // Integer.parseInt throw.
                            String[] yearArray = shopContent.getString("years").split(",");
                            for (String y : yearArray) {
                                years.add(Integer.parseInt(y));
                            }
                        }
                        String house = shopContent.getString("house");
                        boolean admin_only = Util.getIntFromString(shopContent.getString("admin_only"))==1;

                        ShopItem shopItem = new ShopItem(id, title, description, price, imageUrl, stock, available, years, house, admin_only);
                        shopItems.add(shopItem);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return shopItems;
    }
}
