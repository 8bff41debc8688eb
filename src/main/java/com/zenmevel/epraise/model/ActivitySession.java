package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One session of an activity, possibly a fixture against another team.
 */
public class ActivitySession {
    public int start_time;
    public int end_time;
    public String title;
    public String fixture_vs;
    public String fixture_home_away;
    public String fixture_outcome;
    public String fixture_score;
    public String on_teamsheet;

    public ActivitySession(int start_time, int end_time, String title, String fixture_vs, String fixture_home_away, String fixture_outcome, String fixture_score, String on_teamsheet) {
        this.start_time = start_time;
        this.end_time = end_time;
        this.title = title;
        this.fixture_vs = fixture_vs;
        this.fixture_home_away = fixture_home_away;
        this.fixture_outcome = fixture_outcome;
        this.fixture_score = fixture_score;
        this.on_teamsheet = on_teamsheet;
    }

    public static ArrayList<ActivitySession> sessionsWithAPIResponse(APIResponse response) {
        ArrayList<ActivitySession> sessions = new ArrayList<>();
        if (response.status) {
            try {
                JSONArray responseArray = response.json.getJSONArray("data");
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject object = responseArray.getJSONObject(i);
                    int startTime = Util.getIntFromString(object.getString("start_time"));
                    int endTime = Util.getIntFromString(object.getString("end_time"));
                    String title = object.getString("title");
                    String fixtureVs = object.getString("fixture_vs");
                    String fixtureHomeAway = object.getString("fixture_home_away");
                    String fixtureOutcome = object.getString("fixture_outcome");
                    String fixtureScore = object.getString("fixture_score");
                    String onTeamsheet = object.getString("on_teamsheet");
                    sessions.add(new ActivitySession(startTime, endTime, title, fixtureVs, fixtureHomeAway, fixtureOutcome, fixtureScore, onTeamsheet));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return sessions;
    }
}
