/*
 * Turns API JSON records into ConversationMessage objects, each holding a sender, a send time,
 * visibility flags, an attachment flag and an optional form link. The two getFrom overloads parse
 * records the same way. One takes a bare array. The other reads the "data" array from an
 * APIResponse.
 */
package com.zenmevel.epraise.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMessage implements Serializable {
    public int id;
    public ConversationMember from;
    public int sent;
    public boolean for_info;
    public String content;
    public int hidden;
    public int attachment;
    public Integer form;
    public String form_title;

    public ConversationMessage(int id, ConversationMember from, int sent, boolean for_info, String content, int hidden, int attachment, Integer form, String form_title) {
        this.id = id;
        this.from = from;
        this.sent = sent;
        this.for_info = for_info;
        this.content = content;
        this.hidden = hidden;
        this.attachment = attachment;
        this.form = form;
        this.form_title = form_title;
    }

    /**
     * Builds one message per array element. If a JSONException occurs, the loop stops and the
     * messages parsed so far are returned; an empty or null-free array gives an empty list.
     */
    static ArrayList<ConversationMessage> getFrom(JSONArray array) {
        ArrayList<ConversationMessage> conversationMessages = new ArrayList<>();
        try {
            for (int i=0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Numeric fields come as strings and are parsed with Integer.parseInt, so a
                // non-numeric value throws NumberFormatException, which the catch below does not
                // handle. for_info becomes true for any value above 0, for example "1". A missing
                // "form" becomes 0 and a missing "form_title" becomes "". The sender is a
                // ConversationMember built from user_type, user_class and from.
                ConversationMessage message = new ConversationMessage(Integer.parseInt(object.getString("id")), new ConversationMember("", object.getString("user_type"), object.getString("user_class"), 0, object.getString("from"), null), Integer.parseInt(object.getString("sent")), Integer.parseInt(object.getString("for_info")) > 0, object.getString("content"), Integer.parseInt(object.getString("hidden")), Integer.parseInt(object.getString("attachment")), Integer.parseInt(object.optString("form", "0")), object.optString("form_title", ""));
                conversationMessages.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conversationMessages;
    }

    static ArrayList<ConversationMessage> getFrom(APIResponse response) {
        ArrayList<ConversationMessage> conversationMessages = new ArrayList<>();
        try {
            // A missing or non-array "data" key throws JSONException, so the result is an empty
            // list.
            JSONArray array = response.json.getJSONArray("data");
            for (int i=0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ConversationMessage message = new ConversationMessage(Integer.parseInt(object.getString("id")), new ConversationMember("", object.getString("user_type"), object.getString("user_class"), 0, object.getString("from"), null), Integer.parseInt(object.getString("sent")), Integer.parseInt(object.getString("for_info")) > 0, object.getString("content"), Integer.parseInt(object.getString("hidden")), Integer.parseInt(object.getString("attachment")), Integer.parseInt(object.optString("form", "0")), object.optString("form_title", ""));
                conversationMessages.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conversationMessages;
    }
}
