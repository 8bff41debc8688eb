/*
 * Models one recipient or subject of a conversation (a teacher, student, parent or group) and
 * builds lists of them from several API response shapes. Each getFrom variant reads one shape,
 * fixes the type and displayAs for it, and returns an empty or partial list when a JSONException
 * stops parsing. The two grouped variants return a list of single-entry LinkedHashMaps, each
 * pairing a heading with its members, in the order the headings were built. isIn compares members
 * by type and id.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.EpraiseApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMember implements Serializable {

    public String id;
    public String type; // t = teacher, s = student, p = parent, or a group type
    public String displayAs;
    /**
     * This is 1 for a single person. For a group, it is the recipient_count from the server, or 0
     * when absent.
     */
    public int recipientCount;
    public String name;
    public String subtitle;

    public ConversationMember(String id, String type, String displayAs, int recipientCount, String name, String subtitle) {
        this.id = id;
        this.type = type;
        this.displayAs = displayAs;
        this.recipientCount = recipientCount;
        this.name = name;
        this.subtitle = subtitle;
    }

    /**
     * Two members match when both type and id are equal; name and displayAs are ignored. An empty
     * list gives false. Members built by getFrom all carry the id "", so among them any two of the
     * same type match.
     */
    public boolean isIn(ArrayList<ConversationMember> members) {
        boolean isIn = false;

        for ( ConversationMember member : members ) {
            if ( member.type.equals(type) && member.id.equals(id) ) {
                isIn = true;
                break;
            }
        }

        return isIn;
    }

    public static ArrayList<ConversationMember> getFrom(JSONArray data) {
        ArrayList<ConversationMember> m = new ArrayList<ConversationMember>();

        try {

            for ( int i = 0; i < data.length(); i ++ ) {

                JSONObject memberD = data.getJSONObject(i);

                // optString turns a missing type or name into "", which the check below rejects.
                String type = memberD.optString("type","");
                String name = memberD.optString("name","");

                // Entries with no type, no name or no class are skipped.
                if ( !type.equals("") && !name.equals("") && memberD.has("class") ) {

                    // The id and subtitle are left empty, the class value becomes displayAs, and a
                    // missing recipient_count counts as 0.
                    m.add(
                        new ConversationMember(
                            "",
                            type,
                            memberD.getString("class"),
                            Integer.parseInt(memberD.optString("recipient_count","0")),
                            name,
                            ""
                        )
                    );
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }

    public static ArrayList<ConversationMember> getFromTeachers(APIResponse response) {
        ArrayList<ConversationMember> m = new ArrayList<ConversationMember>();

        try {
            JSONArray data = response.json.getJSONArray("data");

            for ( int i = 0; i < data.length(); i ++ ) {

                JSONObject memberD = data.getJSONObject(i);

                // Each teacher becomes type "t" with a count of 1. The name joins title, initials
                // and surname with spaces, so "Mr", "A" and "B" give "Mr A B". The subtitle is the
                // subject, else the tutor group, else "".
                m.add(
                    new ConversationMember(
                        memberD.getString("id"),
                        "t",
                        "teacher",
                        1,
                        memberD.getString("title") + " " + memberD.get("initials") + " " + memberD.get("surname"),
                        memberD.optString("subject", memberD.optString("tutor_group", ""))
                    )
                );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }

    public static ArrayList<ConversationMember> getFromParents(APIResponse response) {
        ArrayList<ConversationMember> m = new ArrayList<ConversationMember>();

        try {
            JSONArray data = response.json.getJSONArray("data");

            for ( int i = 0; i < data.length(); i ++ ) {

                JSONObject memberD = data.getJSONObject(i);

                // Parents get type "p" and a null subtitle, unlike teachers, so callers reading
                // subtitle must allow null.
                m.add(
                    new ConversationMember(
                        memberD.getString("id"),
                        "p",
                        "parent",
                        1,
                        memberD.getString("name"),
                        null
                    )
                );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }

    public static ArrayList<ConversationMember> getFromStudents(APIResponse response) {
        ArrayList<ConversationMember> m = new ArrayList<ConversationMember>();

        try {

            // The "data" field comes in two shapes: an array of student records with id, names and
            // tutor group, or an object wrapping an array of value/label pairs. Any other shape,
            // such as a string, gives an empty list, and a missing field throws JSONException and
            // gives an empty list too.
            if ( response.json.get("data") instanceof JSONArray ) {

                JSONArray data = response.json.getJSONArray("data");

                for ( int i = 0; i < data.length(); i ++ ) {

                    JSONObject memberD = data.getJSONObject(i);

                    m.add(
                        new ConversationMember(
                            memberD.getString("id"),
                            "s",
                            "student",
                            1,
                            memberD.getString("first_name") + " " + memberD.getString("last_name"),
                            memberD.getString("tutor_group")
                        )
                    );
                }

            } else if ( response.json.get("data") instanceof JSONObject && response.json.has("data") ){

                // In this shape, the value is the member id and the label is the display name; the
                // subtitle stays null.
                JSONObject json = response.json.getJSONObject("data");

                JSONArray data = json.getJSONArray("data");

                for ( int i = 0; i < data.length(); i ++ ) {

                    JSONObject memberD = data.getJSONObject(i);

                    m.add(
                        new ConversationMember(
                            memberD.getString("value"),
                            "s",
                            "student",
                            1,
                            memberD.getString("label"),
                            null
                        )
                    );
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }

    public static ArrayList<LinkedHashMap<String, ArrayList<ConversationMember>>> getFromStudentsTeachers(APIResponse response) {
        // Produces one single-entry map per student, keyed by "first_name last_name" and holding
        // that student's teachers.
        ArrayList<LinkedHashMap<String, ArrayList<ConversationMember>>> m = new ArrayList<>();

        try {
            JSONArray data = response.json.getJSONArray("data");

            for ( int i = 0; i < data.length(); i ++ ) {

                JSONObject studentD = data.getJSONObject(i);

                ArrayList<ConversationMember> groupList = new ArrayList<ConversationMember>();
                String studentName = studentD.getString("first_name") + " " + studentD.getString("last_name");

                // A student without a teachers array gets no entry at all, while an empty array
                // still gives an entry with an empty list.
                if ( studentD.has("teachers") ) {

                    JSONArray teachers = studentD.getJSONArray("teachers");

                    for (int j = 0; j < teachers.length(); j++ ) {

                        JSONObject memberD = teachers.getJSONObject(j);

                        // Here a missing initials field throws JSONException and stops the whole
                        // parse, keeping the students finished so far.
                        groupList.add(
                            new ConversationMember(
                                memberD.getString("id"),
                                "t",
                                "teacher",
                                1,
                                memberD.getString("title") + " " + memberD.getString("initials") + " " + memberD.getString("surname"),
                                memberD.optString("subject", memberD.optString("tutor_group", ""))
                            )
                        );
                    }

                    LinkedHashMap<String, ArrayList<ConversationMember>> lhm = new LinkedHashMap<String, ArrayList<ConversationMember>>();
                    lhm.put(studentName, groupList);
                    m.add(lhm);

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }

    public static ArrayList<LinkedHashMap<String, ArrayList<ConversationMember>>> getFromGroups(APIResponse response, String dataType, String displayAs, String type) {
        ArrayList<LinkedHashMap<String, ArrayList<ConversationMember>>> m = new ArrayList<>();

        try {

            // dataType picks which object under "data" holds the groups, keyed by group heading;
            // type and displayAs are stamped on every member built.
            JSONObject groups = response.json.getJSONObject("data").getJSONObject(dataType);
            // Headings are ordered by these nine filters; the first four use the school's own
            // wording for tutor and year groups from translateGroup.
            String[] filterOrder = new String[9];

            String tg = EpraiseApp.user.school.translateGroup("tutor_group",false);
            String tgs = EpraiseApp.user.school.translateGroup("tutor_groups",false);
            String yg = EpraiseApp.user.school.translateGroup("year_groups",false);

            filterOrder[0] = "my " + tg;
            filterOrder[1] = "my classes";
            filterOrder[2] = tgs;
            filterOrder[3] = yg;
            filterOrder[4] = "roles";
            filterOrder[5] = "other";
            filterOrder[6] = "all students";
            filterOrder[7] = "all parents";
            filterOrder[8] = "all staff";

            // group keys ordered by the first filter they contain
            ArrayList<String> markerOrderArray = new ArrayList<String>();

            // For each filter in turn, every key whose lower-cased text contains it is appended.
            // With keys "All Staff" and "Roles", and translated group names that neither contains,
            // "Roles" (filter 4) comes before "All Staff" (filter 8). A key that matches no filter
            // is left out. A key that matches several filters is appended once per match, giving
            // repeated sections.
            for ( int o = 0; o < filterOrder.length; o ++ ) {
                String orderName = filterOrder[o];
                Iterator<String> iter = groups.keys();

                while ( iter.hasNext() ) {
                    String key = iter.next();
                    if ( key.toLowerCase().contains(orderName) ) {
                        markerOrderArray.add(key);
                    }
                }
            }

            for ( int i = 0; i < markerOrderArray.size(); i ++ ) {

                String marker = markerOrderArray.get(i);
                // Each heading's array becomes one member per group, with the group's
                // recipient_count (0 when absent), and each heading gets one single-entry map.
                JSONArray infoArray = groups.getJSONArray(marker);

                LinkedHashMap<String, ArrayList<ConversationMember>> lhm = new LinkedHashMap<String,ArrayList<ConversationMember>>();

                ArrayList<ConversationMember> membersForMarker = new ArrayList<ConversationMember>();
                for ( int j = 0; j < infoArray.length(); j ++ ) {
                    JSONObject groupData = infoArray.getJSONObject(j);
                    membersForMarker.add(
                        new ConversationMember(
                            groupData.getString("id"),
                            type,
                            displayAs,
                            Integer.parseInt(groupData.optString("recipient_count", "0")),
                            groupData.getString("name"),
                            null
                        )
                    );
                }
                lhm.put(marker, membersForMarker);

                m.add(lhm);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }

}
