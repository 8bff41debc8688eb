/*
 * Represents a form from the API: its settings, audience, response counts and an ordered list of
 * FormQuestion objects. getFromAPIResponse checks and parses the "form" and "questions" parts of
 * the response. It returns null if anything required is missing or invalid. userIsInAudience
 * compares the form's audience code with the type of the current user.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form {
    public final Integer id;
    public final String title;
    public final String introduction;
    public final String audience;
    public final String subject;
    public final ArrayList<FormQuestion> questions;
    public final Integer last_response;
    public final Integer num_responses;
    public final Boolean enable_closing_date;
    public final Integer closing_date;

    /**
     * Child ids that the API lists as not having responded yet. The list is empty when the key is
     * absent.
     */
    public final ArrayList<Integer> my_children_without_responses;
    public Integer my_last_response;

    /**
     * Neither the constructor nor the parser sets this field, so it stays null until a caller
     * assigns it.
     */
    public Integer about_child;

    Form(Integer id, String title, String introduction, String audience, String subject, ArrayList<FormQuestion> questions, Integer myLastResponse, ArrayList<Integer> myChildrenWithoutResponse, Integer last_response, Integer num_responses, Boolean enableClosingDate, Integer closingDate) {
        this.id = id;
        this.title = title;
        this.introduction = introduction;
        this.audience = audience;
        this.subject = subject;
        this.questions = questions;
        this.my_last_response = myLastResponse;
        this.my_children_without_responses = myChildrenWithoutResponse;
        this.last_response = last_response;
        this.num_responses = num_responses;
        this.enable_closing_date = enableClosingDate;
        this.closing_date = closingDate;
    }

    /**
     * Each audience code matches one user type, and "ANY" matches all users. Any other code, or a
     * type that doesn't match, returns false.
     */
    public boolean userIsInAudience(User currentUser) {
        switch (this.audience) {
            case "TEACHERS":
                if (currentUser.type.equals("teacher")) {
                    return true;
                }
                break;
            case "PARENTS":
            case "PARENTS_CHILD_SELECT":
                if (currentUser.type.equals("parent")) {
                    return true;
                }
                break;
            case "STUDENTS":
            case "STUDENTS_QUIZ":
                if (currentUser.type.equals("student")) {
                    return true;
                }
                break;
            case "ANY":
                return true;
        }
        return false;
    }

    /**
     * Returns null when the response failed, "data" is not an object, the form fails the checks
     * below, or a JSONException occurs.
     */
    public static Form getFromAPIResponse(APIResponse response) {
        try {
            if (response.status) {
                if (response.json.get("data") instanceof JSONObject) {
                    JSONObject jsonResponse = response.json.getJSONObject("data");
                    JSONObject formData = jsonResponse.getJSONObject("form");
                    JSONArray questionList = jsonResponse.getJSONArray("questions");
                    ArrayList<FormQuestion> questions = new ArrayList<>();

                    for (int i = 0; i < questionList.length(); i++) {
                        JSONObject questionData = questionList.getJSONObject(i);
                        // A missing question id becomes -1. A question is kept only when it has an
                        // id, a non-empty type and a non-empty description, and its display index
                        // is not -1. A missing display index becomes 0, so the question is kept.
                        int id = Integer.parseInt(questionData.optString("id", "-1"));
                        String type = questionData.getString("type");
                        String description = questionData.getString("description");
                        String settings = questionData.getString("settings");
                        int displayIndex = Integer.parseInt(questionData.optString("display_index", "0"));
                        if (id != -1 && !type.equals("") && !description.equals("") && displayIndex != -1) {
                            // Only the string "1" marks a question as required; a missing value
                            // counts as not required.
                            boolean required = Integer.parseInt(questionData.optString("required", "0")) == 1;
                            FormQuestion question = new FormQuestion(id, type, description, settings, displayIndex, required);
                            questions.add(question);
                        }
                    }

                    if (questions.size() > 0) {
                        // The questions are ordered with the SortByIndex comparator before the
                        // form is built.
                        Collections.sort(questions, new SortByIndex());
                    }

                    int id = Integer.parseInt(formData.optString("id", "-1"));
                    // A missing title or audience defaults to "false", which the check below
                    // rejects. A missing introduction defaults to "", so it passes. subject is not
                    // checked.
                    String title = formData.optString("title", "false");
                    String introduction = formData.optString("introduction", "");
                    String audience = formData.optString("audience", "false");
                    String subject = formData.optString("subject", "false");
                    // Unlike the other form fields, "enable_closing_date" is read with getString,
                    // so a missing key throws JSONException and the method returns null.
                    Boolean enableClosingDate = Util.getIntFromString(formData.getString("enable_closing_date")) == 1;
                    Integer closingDate = Integer.parseInt(formData.optString("closing_date", "0"));

                    if (id != -1 && !title.equals("false") && !introduction.equals("false") && !audience.equals("false")) {
                        // A missing count becomes 0 and an empty string becomes null. For example,
                        // "" gives null and "3" gives 3.
                        String lastResponse = jsonResponse.optString("last_response", "0");
                        String myLastResponse = jsonResponse.optString("my_last_response", "0");
                        String numResponses = jsonResponse.optString("num_responses", "0");
                        Integer lastResponseInt = (lastResponse.equals("")) ? null : Integer.parseInt(lastResponse);
                        Integer numResponsesInt = (numResponses.equals("")) ? null : Integer.parseInt(numResponses);
                        Integer myLastResponseInt = (myLastResponse.equals("")) ? null : Integer.parseInt(myLastResponse);

                        ArrayList<Integer> myChildrenWithoutResponses = new ArrayList<>();
                        if (jsonResponse.has("my_children_without_responses")) {
                            // Child ids are read with getInt, so each element must be a number or
                            // a numeric string.
                            for (int i = 0; i < jsonResponse.getJSONArray("my_children_without_responses").length(); i++) {
                                myChildrenWithoutResponses.add(jsonResponse.getJSONArray("my_children_without_responses").getInt(i));
                            }
                        }

                        return new Form(id, title, introduction, audience, subject, questions, myLastResponseInt, myChildrenWithoutResponses, lastResponseInt, numResponsesInt, enableClosingDate, closingDate);
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }


}
