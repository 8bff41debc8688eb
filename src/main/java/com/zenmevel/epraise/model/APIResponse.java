package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One answer of the school server: {"status": true|false, "message": "...", "data": ...}. json is
 * the whole answer; callers read its "data".
 */
public class APIResponse {
    public boolean status;
    public String message;
    public JSONObject json;

    APIResponse(JSONObject json) {
        this.json = json;
        this.status = json.optBoolean("status");
        this.message = json.optString("message");
    }

    /**
     * A failed request that got no answer from the server.
     */
    APIResponse(String message) {
        this.json = new JSONObject();
        this.status = false;
        this.message = message;
        try {
            json.put("status", false);
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chart under data.key ({"label": number, ...}), largest first. Throws when the answer has
     * no data object.
     */
    public ArrayList<ChartData> getChartDataFromDataAttribute(String key) throws JSONException {
        return Util.getChartDataFromDataAttribute(json.getJSONObject("data"), key);
    }
}
