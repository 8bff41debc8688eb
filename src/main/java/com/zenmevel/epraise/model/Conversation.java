/*
 * Models a message conversation. getFrom builds summary objects from a list response, and
 * updateFrom later fills in the detail of one conversation, including its messages, reply
 * permissions and server time. The timestamp fields drive both the row colour in getStatusColor
 * and the sort order in compareTo, where a conversation counts as unread when last_read is earlier
 * than last_message.
 */
package com.zenmevel.epraise.model;

import android.content.Context;

import com.zenmevel.epraise.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation implements Serializable, Comparable<Conversation> {

    public int id; // "id": "1", // conversation id
    public int updated; // "updated": "0",
    public int archived; // "archived": "0",
    public int completed; // "completed": "0",
    public int last_message; // "last_message": "1495550727",
    public int last_response; // "last_response": "0",
    public int last_read; // "last_read": "1496159357"
    public int min_last_read; // "min_last_read": 1495550727
    /**
     * Boxed, so it stays null until updateFrom sets it.
     */
    public Integer last_update_server_time;
    public int replies_remaining;
    public boolean is_allowed_replies;
    public boolean is_allowed_to_update;

    public ArrayList<ConversationMember> to; // members this was sent to
    public ArrayList<ConversationMember> about; // members this is about
    public String subject; // "subject"
    public String category; // "category": "Pastoral"

    // get specific messages
    public ArrayList<ConversationMessage> messages;

    public Conversation(int id, ArrayList<ConversationMember> to, ArrayList<ConversationMember> about, String subject, String category, int updated, int archived, int completed, int last_message, int last_response, int last_read) {
        this.id = id;
        this.to = to;
        this.about = about;
        this.subject = subject;
        this.category = category;
        this.updated = updated;
        this.archived = archived;
        this.completed = completed;
        this.last_message = last_message;
        this.last_response = last_response;
        this.last_read = last_read;
    }

    // background colours

    public int getStatusColor(Context context, String type) {

        int color;

        // The checks run in order, so unread wins: with last_read 100, last_message 200 and
        // completed 1, the row gets the unread colour for any type. The completed colour is only
        // for type "teacher". For any other type, a completed, read conversation also fails the
        // next test, because completed is not 0, and gets white.
        if ( last_read < last_message ) {

            // new message to read
            color = context.getResources().getColor(R.color.color_conversation_unread);

        } else if ( completed > 0 && type.equals("teacher")) {

            // completed ( teachers )
            color = context.getResources().getColor(R.color.color_conversation_complete);

        } else if ( completed == 0 && last_response < last_message ) {

            // needs a response (open and not been replied to)
            color = context.getResources().getColor(R.color.color_conversation_not_replied_to);

        } else {

            // none of the above read and complete
            color = context.getResources().getColor(R.color.color_white);

        }

        return color;
    }

    /**
     * Unread conversations sort first and completed ones last; the others keep their order.
     */
    @Override
    public int compareTo(Conversation c) {
        return Integer.compare(sortRank(), c.sortRank());
    }

    /** Unread 0, completed 2, otherwise 1. */
    private int sortRank() {
        return (last_read < last_message) ? 0 : (completed > 0) ? 2 : 1;
    }

    public static ArrayList<Conversation> getFrom(APIResponse response) {
        // Parses every entry of "data" without checking response.status; a JSONException ends the
        // loop and keeps the conversations built so far.
        ArrayList<Conversation> m = new ArrayList<Conversation>();

        try {
            JSONArray data = response.json.getJSONArray("data");

            for ( int i = 0; i < data.length(); i ++ ) {

                JSONObject conversationD = data.getJSONObject(i);
                // getInt accepts either a JSON number or a numeric string.
                int id = conversationD.getInt("id");

                ArrayList<ConversationMember> to = ConversationMember.getFrom(conversationD.getJSONArray("to"));
                ArrayList<ConversationMember> about = ConversationMember.getFrom(conversationD.getJSONArray("about"));

                String subject = conversationD.optString("subject","");
                String category = conversationD.optString("category","");

                // These six fields must hold integer strings. A missing one falls back to "", and
                // Integer.parseInt("") throws NumberFormatException, which the JSONException
                // handler does not catch.
                int updated = Integer.parseInt(conversationD.optString("updated",""));
                int archived = Integer.parseInt(conversationD.optString("archived",""));
                int completed = Integer.parseInt(conversationD.optString("completed",""));

                int last_message = Integer.parseInt(conversationD.optString("last_message",""));
                int last_response = Integer.parseInt(conversationD.optString("last_response",""));
                int last_read = Integer.parseInt(conversationD.optString("last_read",""));

                m.add(new Conversation(id, to, about, subject, category, updated, archived, completed, last_message, last_response, last_read));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return m;
    }

    public void updateFrom(APIResponse response) {

        try {
            // Updates this object in place from the single conversation under "data"; to, about,
            // subject, category and last_response keep their earlier values.
            JSONObject conversationD = response.json.getJSONObject("data");

            id = Integer.parseInt(conversationD.getString("id"));

            updated = Integer.parseInt(conversationD.optString("updated",""));
            archived = Integer.parseInt(conversationD.optString("archived",""));
            completed = Integer.parseInt(conversationD.optString("completed",""));

            last_message = Integer.parseInt(conversationD.optString("last_message",""));

            last_update_server_time = Integer.parseInt(conversationD.optString("server_time", "0"));

            // last_read takes the server_time value, the same value as last_update_server_time.
            // After an update, the conversation counts as unread only if last_message is later
            // than that server time.
            last_read = Integer.parseInt(conversationD.optString("server_time", "0"));
            min_last_read = Integer.parseInt(conversationD.optString("min_last_read", "0"));

            messages = ConversationMessage.getFrom(conversationD.getJSONArray("messages"));

            is_allowed_replies = Integer.parseInt(conversationD.optString("is_allowed_replies", "0")) > 0;
            is_allowed_to_update = Integer.parseInt(conversationD.optString("is_allowed_to_update", "0")) > 0;

            is_allowed_replies = Integer.parseInt(conversationD.optString("is_allowed_replies", "0")) > 0;
            is_allowed_to_update = Integer.parseInt(conversationD.optString("is_allowed_to_update", "0")) > 0;

            String replies_remaining_string = conversationD.optString("replies_remaining", "0");

            // An absent field defaults to "0" and sets 0; an empty string leaves replies_remaining
            // at its previous value.
            if ( !replies_remaining_string.equals("") ) {
                replies_remaining = Integer.parseInt(conversationD.optString("replies_remaining", "0"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
