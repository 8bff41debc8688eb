package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An accolade, achievement or milestone. image is the URL the image loader fetches; a timestamp of
 * 0 means not yet awarded.
 */
public class Badge implements Serializable {
    public String name;
    public String image;
    private int timestamp;

    public Badge(String name, String image, int timestamp) {
        this.name = name;
        this.image = image;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Reads the same shapes the profile reads: accolades carry "description" and "timestamp",
     * achievements "name" and "achieved", milestones "name" and "timestamp".
     */
    public static ArrayList<Badge> badgesWithAPIResponse(APIResponse response) {
        ArrayList<Badge> badges = new ArrayList<>();
        if (response.status) {
            try {
                JSONArray responseArray = response.json.getJSONArray("data");
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject object = responseArray.getJSONObject(i);
                    String name = object.has("name") ? object.getString("name") : object.getString("description");
                    String image = object.getString("image");
                    int timestamp = Util.getIntFromString(object.has("timestamp") ? object.getString("timestamp") : object.getString("achieved"));
                    badges.add(new Badge(name, image, timestamp));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return badges;
    }
}
