/*
 * Walks a teacher through giving points or demerits to one or more group members, run as a small
 * state machine. currentState decides what reloadData draws and which request updateData sends,
 * and each tap sets the next state and calls updateData(true). Every choice made along the way
 * goes into the one postData map: subject, comments, intervention type and slot, and finally
 * students, teacher, class, reason and value. The final award request therefore carries all of
 * them. API replies come into didReceiveAPIResponse. It either stores list data and redraws, or,
 * for any other successful tag, applies the award locally, hands the students back and closes.
 */
package com.zenmevel.epraise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Group;
import com.zenmevel.epraise.model.GroupMember;
import com.zenmevel.epraise.model.GroupType;
import com.zenmevel.epraise.model.School;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows the user to select from a variety of reasons, and award one of a specified number of points or demerits
 */
public class AwardStudentActivity extends LoggedInActivity implements APIResponseInterface {


    /**
     * Different states of this activity
     */
    private enum CurrentState {subjects, categories, interventionsList, interventionsSlots, award}

    /**
     * Type of content being discussed - points or demerits
     */
    private ContentType activeContentType;

    /**
     * The current state
     */
    private CurrentState currentState;

    /**
     * The selected award value
     */
    private Integer awardValue;

    /**
     * The group we are dealing with
     */
    private Group group;

    /**
     * All students involved
     */
    private ArrayList<GroupMember> students;

    /**
     * The selected category
     */
    private String selectedCategory;

    /**
     * The selected subcategory
     */
    private String selectedSubCategory;


    /**
     * Post data for the API request
     */
    private final HashMap<String, String> postData = new HashMap<>();


    /**
     * Layouts the user sees when changing pages within this activity
     */
    private LinearLayout buttonListLinearLayoutWrapper;
    /**
     * Holds the minus/value/plus stepper. It is hidden when the school uses fixed values for the
     * user's permission level, and while a subcategory list is shown.
     */
    private LinearLayout awardValuesLinearLayout;
    /**
     * Receives the category or subcategory buttons. Both draw methods empty it first, so drawing
     * again replaces the buttons rather than adding to them.
     */
    private LinearLayout awardCategoriesLinearLayout;
    /**
     * Wraps the comment box. Its visibility follows the school's comment flag for the active
     * content type, and it is hidden for subcategory lists.
     */
    private LinearLayout commentLinearLayout;
    /**
     * Visible only in the categories state. The three list states hide it and show
     * buttonListLinearLayoutWrapper instead.
     */
    private LinearLayout rewardWrapperLinearLayout;


    /**
     * Interactive UI elements
     */
    private RadioGroup segmentControlAwardAmounts;
    /**
     * Points and demerits options of the segment control, recoloured in updateAwardValueDisplay to
     * show which type is active.
     */
    private RadioButton pointsSegmentOption;
    private RadioButton demeritsSegmentOption;
    private Button selectSubjectButton;
    private Button decreaseValueButton;
    private Button increaseValueButton;
    /**
     * Its label doubles as storage for the chosen amount. Category taps parse the digits back out
     * of this text, so any label written in updateAwardValueDisplay must keep the number in it,
     * apart from the exact "Record only" text.
     */
    private Button awardValueDisplayButton;
    /**
     * Read only when a top-level category is tapped and the school allows comments for the active
     * type. The category draw methods clear it each time they run.
     */
    private EditText commentsEditText;


    /**
     * Request data
     */
    private JSONArray subjectsJsonArray;
    /**
     * The interventions and slots arrays stay null until their request succeeds. The draw methods
     * add no buttons while they are null.
     */
    private JSONArray interventions;
    private JSONArray interventionSlotsJsonArray;

    /**
     * Reads the launch extras, binds the views and wires the stepper and subject buttons. Missing
     * extras fall back to points, an empty placeholder group and an empty student list. The
     * activity always starts in the categories state, whatever the extras hold.
     */
    @Override
    public void setupView() {

        Intent intent = getIntent();

        // Determine whether we're awarding points or demerits
        this.activeContentType = intent.hasExtra("activeContentType") ? (ContentType) intent.getSerializableExtra("activeContentType") : ContentType.points;


        // Initialize the first state
        this.currentState = CurrentState.categories;


        // The group we're awarding points to
        this.group = intent.hasExtra("group") ? (Group) intent.getSerializableExtra("group") : new Group(0, "", "", 0, "", GroupType.CLASS);


        // The students we're awarding points to
        this.students = intent.hasExtra("students") ? (ArrayList<GroupMember>) intent.getSerializableExtra("students") : new ArrayList<GroupMember>();

        // Set the content view
        setContentView(R.layout.award_student);

        // Interactive UI elements the user can interact with
        buttonListLinearLayoutWrapper = (LinearLayout) findViewById(R.id.buttonListWrapperLinearLayout);
        awardValuesLinearLayout = (LinearLayout) findViewById(R.id.awardValuesLinearLayout);
        awardCategoriesLinearLayout = (LinearLayout) findViewById(R.id.awardCategoriesLinearLayout);
        rewardWrapperLinearLayout = (LinearLayout) findViewById(R.id.rewardWrapperLinearLayout);
        segmentControlAwardAmounts = (RadioGroup) findViewById(R.id.segmentControlAwardAmounts);
        demeritsSegmentOption = (RadioButton) findViewById(R.id.demeritsSegmentOption);
        pointsSegmentOption = (RadioButton) findViewById(R.id.pointsSegmentOption);
        selectSubjectButton = (Button) findViewById(R.id.selectSubjectButton);
        decreaseValueButton = (Button) findViewById(R.id.decreaseValueButton);
        increaseValueButton = (Button) findViewById(R.id.increaseValueButton);
        awardValueDisplayButton = (Button) findViewById(R.id.awardValueDisplayButton);
        commentsEditText = (EditText) findViewById(R.id.demeritCommentEditText);
        commentLinearLayout = (LinearLayout) findViewById(R.id.demeritCommentLinearLayout);
        // Clearing the transformation shows the label exactly as set, so the theme cannot restyle
        // text such as "2 points" (for example into capitals).
        awardValueDisplayButton.setTransformationMethod(null);

        // Set the title of this view to either the student name if we're only giving points to one student, or 'X students' if there are several
        if (students.size() > 1) {
            // With two or more students the title shows the count; otherwise it shows the first
            // student's formatted name.
            setTitle(students.size() + " students");
        } else {
            setTitle(students.get(0).formatName());
        }

        // Update the segments based on what the school allows
        updateSegments();

        // When we press the 'Select a subject' button
        selectSubjectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Moving to the subjects state makes updateData(true) fetch the subject list. The
                // subject buttons drawn afterwards then choose where the flow goes next.
                currentState = CurrentState.subjects;
                updateData(true);
            }
        });


        // Increase award value when pressing the button
        increaseValueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A step of +1 moves one position through getAvailableAwardAmounts. For demerits
                // this step runs toward index 0; see updateAwardValueDisplay.
                updateAwardValueDisplay(1);
            }
        });

        // Decrease the award value when pressing the button
        decreaseValueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A step of -1 moves the opposite way. Neither stepper button changes awardValue
                // directly; only the label changes until a category is tapped.
                updateAwardValueDisplay(-1);
            }
        });


        // Writes a subject into postData and sets the selector's visibility before any category is
        // tapped. A first award therefore already carries the group's subject.
        showSelectedSubject();


        // Call setupView on the parent class
        super.setupView();
    }

    /**
     * Re-runs updateSegments on every view update, which re-attaches the points/demerits listener,
     * and then defers to the parent.
     */
    @Override
    public void updateView() {
        updateSegments();
        super.updateView();
    }


    /**
     * First redraws for the current state. Then, if the inherited check says data for
     * activeContentType is stale or forceUpdate is true, it sends the one request that matches
     * currentState. Tap handlers set currentState just before calling this with true, so the state
     * set last decides which endpoint is hit.
     */
    @Override
    public void updateData(boolean forceUpdate) {

        // Drawing before the request gives immediate feedback. List states show the array held
        // from an earlier reply, or nothing while it is still null, and are redrawn when the reply
        // arrives.
        reloadData();

        // Update the data if we need to
        if (requiresDataUpdateFor(this.activeContentType) || forceUpdate) {

            // If we're on the subject state, fetch the subject list
            if (this.currentState == CurrentState.subjects) {
                // The subject list needs no post fields, so null is passed instead of postData.
                api.request("get_subjects", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            }

            // If we're on the intervention list state, fetch the interventions
            else if (this.currentState == CurrentState.interventionsList) {
                // Sends the whole accumulated postData, so the subject and comments chosen earlier
                // go along with it.
                api.request("get_interventions", postData, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            }

            // Call the API to get a list of available slots for the students given
            else if (this.currentState == CurrentState.interventionsSlots) {
                // Members with ids 12 and 15 become the string "[12, 15]", the format
                // ArrayList.toString produces, so the slots reflect every selected student.
                ArrayList<Integer> entryArray = new ArrayList<>();
                for (int i = 0; i < students.size(); i++) {
                    entryArray.add(students.get(i).id);
                }
                postData.put("students", entryArray.toString());

                api.request("check_student_availability_for_intervention", postData, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            }


            // If we're on the award state, send the award
            else if (this.currentState == CurrentState.award) {

                // Update student array - since we've potentially added many student id's to the post field already
                ArrayList<Integer> entryArray = new ArrayList<>();
                // Rebuilt here rather than reused, so the students field is the source even if an
                // earlier request already put a list into postData.
                for (int i = 0; i < students.size(); i++) {
                    entryArray.add(students.get(i).id);
                }
                // The puts that follow overwrite any earlier teacher, class, reason and value. The
                // reason is "category - subcategory", for example "Effort - Homework", when a
                // subcategory was picked, and the category alone otherwise. The value is the
                // awardValue fixed at the last category tap, which is 0 for a "Record only"
                // demerit.
                postData.put("students", entryArray.toString());


                // Add the teacher_id as a post field
                postData.put("teacher_id", String.valueOf(EpraiseApp.user.id));


                // Add the group id as a post field
                postData.put("class_id", String.valueOf(group.id));


                // Depending on whether we have a subcategory, use that as the reason or not
                postData.put("reason", selectedSubCategory != null ? selectedCategory + " - " + selectedSubCategory : selectedCategory);

                // Add the value as a post field
                postData.put("value", String.valueOf(awardValue));


                // Depending on which segment is selected, determine whether to use awardPoints or awardDemerit data
                if (activeContentType == ContentType.demerits) {
                    // Only the request tag differs between the two kinds of award; both carry the
                    // same postData.
                    api.request("award_demerits", postData, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                } else {
                    api.request("award_points", postData, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                }
            }


            // Otherwise just redraw the interface
            else {

                // Only the categories state reaches this branch, because the four other states are
                // handled above. It redraws and fetches nothing.
                reloadData();
            }
        }

        // Call updateData on the parent class
        super.updateData(forceUpdate);
    }


    /**
     * The three list tags store their "data" array for the next redraw. Any other tag with a true
     * status counts as a completed award. A failed reply skips the switch and only reaches the
     * parent handler, followed by a redraw.
     */
    @Override
    public void didReceiveAPIResponse(String tag, APIResponse response) {

        // Set to 1 only by the award branch. It is checked after the parent handler runs, so the
        // parent still sees the reply before the screen finishes.
        int returnToHomescreen = 0;


        // Process JSON response
        if (response.status) {

            switch (tag) {


                case "get_subjects":

                    try {
                        // If the reply has no "data" array, the exception is printed and the
                        // previously stored array stays in place.
                        subjectsJsonArray = response.json.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case "get_interventions":

                    try {
                        // As with subjects, a parse failure keeps the old interventions array and
                        // the list redraws from it.
                        interventions = response.json.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case "check_student_availability_for_intervention":

                    try {
                        // The slots array is what drawInterventionSlots walks after the redraw
                        // below.
                        interventionSlotsJsonArray = response.json.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                // Example for points: awarding 5 to 3 students lowers quota_remaining by 15 and
                // adds 5 to each student's points. A demerit of 2 takes 2 from each student only
                // when demerits_deduct_points is set, and leaves the quota alone.
                default:


                    // If we're talking about points
                    if (activeContentType == ContentType.points) {

                        // Remove quota remaining
                        EpraiseApp.user.teacher.quota_remaining -= awardValue * students.size();


                        EpraiseApp.user.last_profile_update = 0;


                        // Add X points to each student
                        for (int i = 0; i < students.size(); i++) {

                            // Changes the local GroupMember objects, which are what go back to the
                            // caller below.
                            students.get(i).points += awardValue;
                        }
                    }

                    // If we're talking about demerits
                    else {

                        // Remove points from student if we are set to do so
                        for (int i = 0; i < students.size(); i++) {

                            // The school flag is read for each student inside the loop. With the
                            // flag off the loop changes nothing, but the activity still returns
                            // its result and closes.
                            if (EpraiseApp.user.school.demerits_deduct_points) {
                                students.get(i).points -= awardValue;
                            }
                        }
                    }


                    // Create intent so we can pass our data back to the calling activity
                    Intent intent = new Intent();
                    // Sends the students back under the same "students" key the activity was
                    // launched with, carrying the updated totals.
                    intent.putExtra("students", students);
                    setResult(Activity.RESULT_OK, intent);

                    // Deferred to the end of the method so the parent handler still runs before
                    // finish().
                    returnToHomescreen = 1;

                    break;
            }
        }


        // Call didReceiveAPIResponse on the parent class
        super.didReceiveAPIResponse(tag, response);


        // Close this screen once the award has been made
        if (returnToHomescreen != 0) {
            // Closing here means no redraw follows a successful award.
            this.finish();
        } else {
            // List replies and failures redraw the current state, now using whatever arrays were
            // stored above.
            reloadData();
        }
    }

    /**
     * Refreshes UI
     */
    void reloadData() {

        // Only redraws and never calls the API. The award state has no case, so the screen stays
        // as it was while the award request runs.
        switch (currentState) {

            // Resetting the stepper with direction 0 matches the category draw methods, which also
            // set awardValue to the first allowed amount (index 0).
            case categories:

                // Initialize the segments
                updateAwardValueDisplay(0);


                // Draw the available categories
                if (activeContentType == ContentType.demerits) {
                    // An empty list means top-level categories; only a category tap passes a
                    // non-empty subcategory list.
                    drawDemeritCategories(new ArrayList<String>());
                } else {
                    drawPointCategories(new ArrayList<String>());
                }


                // Show the relevant UI
                buttonListLinearLayoutWrapper.setVisibility(View.GONE);
                // Shows the stepper, comments and category panel, and hides the shared list used
                // by the other states.
                rewardWrapperLinearLayout.setVisibility(View.VISIBLE);

                break;


            // Uses the interventions array from the last get_interventions reply;
            // drawInterventionList adds no buttons while it is null.
            case interventionsList:

                // Draw the intervention data
                drawInterventionList();


                // Show the relevant UI
                buttonListLinearLayoutWrapper.setVisibility(View.VISIBLE);
                rewardWrapperLinearLayout.setVisibility(View.GONE);

                break;


            // Uses the slots array from the last availability reply; drawInterventionSlots adds no
            // buttons while it is null.
            case interventionsSlots:

                // Draw the intervention slot data
                drawInterventionSlots();


                // Show the relevant UI
                buttonListLinearLayoutWrapper.setVisibility(View.VISIBLE);
                rewardWrapperLinearLayout.setVisibility(View.GONE);

                break;


            // Refreshes the subject label and visibility before drawing the choices.
            case subjects:

                // Show which subject we're in at the top, if we're selecting based on the subject
                showSelectedSubject();


                // Draw the subject data
                drawSubjectList();


                // Show the relevant UI
                buttonListLinearLayoutWrapper.setVisibility(View.VISIBLE);
                rewardWrapperLinearLayout.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Initializes segmentControlAwardAmounts based on school setting - only shown if the school enables teacher demerits
     */
    void updateSegments() {


        // Show the Points/Demerit switcher if the school uses teacher demerits
        if (EpraiseApp.user.school.enable_teacher_demerits) {

            // The listener is attached only when the school enables teacher demerits; otherwise
            // the control is hidden and the type stays as launched. Each change flips the type
            // without reading checkedId, so it relies on the two options alternating.
            segmentControlAwardAmounts.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            // Flips between points and demerits. The flow then restarts at the
                            // categories screen with no category or subcategory picked.
                            setContentType();
                            currentState = CurrentState.categories;
                            // Clearing both picks stops a subcategory from the previous type
                            // ending up in the next reason string.
                            selectedCategory = null;
                            selectedSubCategory = null;
                            reloadData();
                        }
                    });

        } else {

            // Otherwise just hide the segment control
            segmentControlAwardAmounts.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles between points and demerits
     */
    void setContentType() {

        // Toggles between the two types; any other value is left unchanged.
        if (activeContentType == ContentType.points) {
            activeContentType = ContentType.demerits;
        } else if (activeContentType == ContentType.demerits) {
            activeContentType = ContentType.points;
        }
    }

    /**
     * Renders the currently-selected subject in the button at the top of the screen
     */
    void showSelectedSubject() {

        // Every branch below also writes the chosen subject into postData["subject"], replacing
        // any earlier value.
        String subjectToUse;

        // Are we recording subjects manually?
        if (EpraiseApp.user.school.record_subjects_manually || (EpraiseApp.user.school.set_tutor_points_subject && group.type.equals(GroupType.TUTOR_GROUP) && !group.name.equals(""))) {


            // Use the the default setting for tutor points subject if this is a named tutor group
            if (EpraiseApp.user.school.set_tutor_points_subject && group.type.equals(GroupType.TUTOR_GROUP) && !group.name.equals("")) {
                // For a named tutor group under the tutor-points-subject setting, group.subject
                // itself is overwritten with the school's translated short tutor-group label.
                // Later checks and the fallback branch below then see that label.
                group.subject = EpraiseApp.user.school.translateGroup("tutor_group_short", true);
            }


            // Is there anything in the selected subjects that the user has selected previously?
            if (EpraiseApp.user.school.record_subjects_manually && EpraiseApp.user.teacher.selected_subject != null) {
                // When the school records subjects manually, a subject remembered on the teacher
                // from an earlier pick wins over the group's own.
                subjectToUse = EpraiseApp.user.teacher.selected_subject;
                postData.put("subject", subjectToUse);
            }

            // If not, just use the default subject
            else {
                // Falls back to the group's subject, which may be the tutor-group label just set
                // above.
                subjectToUse = group.subject;
                postData.put("subject", subjectToUse);
            }


            // Show the selected subject in the top bar
            selectSubjectButton.setText("Subject: " + subjectToUse);
        }

        // If we're not recording them manually
        else {
            // The subject button text is not changed in this branch.
            subjectToUse = group.subject;
            postData.put("subject", subjectToUse);
        }


        // Hide the subject selector unless this is an ad-hoc group, or if the subject is blank
        if ((group.id != 0) || ((group.id == 0) && ((EpraiseApp.user.school.set_tutor_points_subject && !group.name.equals("")) || subjectToUse == null || subjectToUse.equals("")))) {
            // Any group with a non-zero id hides the selector. A group with id 0 shows it only
            // when its subject is non-blank and the named-tutor-group rule does not apply. For
            // example, id 0 with subject "Maths" and the tutor setting off shows "Subject: Maths".
            selectSubjectButton.setVisibility(View.GONE);
        } else {
            selectSubjectButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders a list of subjects from subjectsJsonArray
     */
    void drawSubjectList() {

        // Clear the old category buttons first
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buttonListLinearLayout);
        // buttonListLinearLayout is shared by the subject, intervention and slot lists, so
        // clearing it first leaves only this state's buttons.
        linearLayout.removeAllViews();


        ArrayList<String> subjectsToUse = new ArrayList<>();


        // Use the data if the data was returned successfully
        if (subjectsJsonArray != null) {

            // If reading an entry throws, the entries read before it are still drawn, because the
            // button loop runs after the catch.
            try {

                for (int i = 0; i < subjectsJsonArray.length(); i++) {
                    subjectsToUse.add(subjectsJsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Create the appropriate buttons
            for (int i = 0; i < subjectsToUse.size(); i++) {

                // Create the UI button
                final Button button = new Button(this);


                // Get the title of this button
                String title = subjectsToUse.get(i);
                button.setText(title);


                // Style the button
                button.setBackgroundResource(R.drawable.login_button);

                // Keeps subject names in their original case on the buttons.
                button.setTransformationMethod(null);


                // setStateListAnimator exists only from API 21. Removing the animator drops the
                // default raised press effect on these flat buttons.
                if (Build.VERSION.SDK_INT > 21) {
                    button.setStateListAnimator(null);
                }
                // Before API 23 only the context-taking setTextAppearance is available; API 23
                // added the one-argument form.
                if (Build.VERSION.SDK_INT < 23) {
                    button.setTextAppearance(button.getContext(), R.style.Theme_Epraise_Button);
                } else {
                    button.setTextAppearance(R.style.Theme_Epraise_Button);
                }


                if (activeContentType == ContentType.demerits) {
                    // setBackgroundColor replaces the login_button drawable set above, so demerit
                    // subject buttons become plain orange.
                    button.setBackgroundColor(getResources().getColor(R.color.color_orange));
                }


                // Add margins to the button
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                // Create margins
                int top = 3;
                // setMargins takes pixels, so these gaps are raw pixels and are not scaled for
                // screen density.
                int left = 0;
                int right = 0;
                int bottom = 6;


                // Add margins
                linearParams.setMargins(left, top, right, bottom);


                // Apply to the button
                button.setLayoutParams(linearParams);


                // Assign each button 'onClick' functionality
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // The subject is read back from the tapped button's label rather than
                        // captured from the loop.
                        String subject = ((Button) view).getText().toString();

                        // The subject is remembered on the teacher, so showSelectedSubject and the
                        // category checks reuse it. If a category was already tapped, this tap
                        // resumes the flow: demerits with interventions enabled go to the
                        // intervention list, and everything else goes straight to award.
                        EpraiseApp.user.teacher.selected_subject = subject;
                        postData.put("subject", subject);

                        // Update the subject label
                        selectSubjectButton.setText("Subject: " + subject);


                        // Just reload with the subject set if we don't have a category yet
                        if (selectedCategory != null) {


                            // For demerits, check whether we need to do interventions here too
                            if (activeContentType == ContentType.demerits && EpraiseApp.user.school.enable_interventions) {


                                // Fetch interventions
                                currentState = CurrentState.interventionsList;


                            } else {

                                // Set the new state
                                currentState = CurrentState.award;
                            }
                        } else {
                            // With no category yet, the flow returns to the categories screen.
                            // That screen now shows the subject label and will not ask for a
                            // subject again.
                            currentState = CurrentState.categories;
                        }


                        // Update data
                        updateData(true);
                    }
                });

                // Add to the list
                linearLayout.addView(button);
            }
        }
    }

    /**
     * Draws a list of tappable buttons with the specified points categories in it, from EpraiseApp.user.school.getPointCategories
     *
     * @param pointSubCategories subcategories to use, or, a blank array to use categories
     */
    void drawPointCategories(final ArrayList<String> pointSubCategories) {

        // Categories available, depending on senior leader permissions
        final ArrayList<String> pointCategories = EpraiseApp.user.school.getPointCategories(EpraiseApp.user.checkPermissions("senior_leader", "achievement"), false);
        // Recomputed on every draw, so the quota filter sees the current quota_remaining.
        // awardValue is then set to the first allowed amount, or 0 when none remain, matching the
        // stepper's index-0 reset.
        final ArrayList<Integer> pointValues = getAvailableAwardAmounts();

        // Update globally-available value
        awardValue = pointValues.size() > 0 ? pointValues.get(0) : 0;


        // Remove all currently rendered items if we're doing this again
        awardCategoriesLinearLayout.removeAllViews();


        // Clear the comments field
        commentsEditText.setText("");


        // Hide comments if school doesn't allow them
        if (EpraiseApp.user.school.enable_point_comments) {
            // The comment box is shown only when the school enables point comments; its text has
            // just been cleared.
            commentLinearLayout.setVisibility(View.VISIBLE);
        } else {
            commentLinearLayout.setVisibility(View.GONE);
        }


        // If awarding points is enabled -  and that there are avaiable points to award
        if (EpraiseApp.user.school.enable_teacher_points && pointValues.size() != 0) {


            // If we're trying to load a subcategory, do some extra stuff
            if (pointSubCategories.size() > 0) {


                // Hide segment controls, award category/values, and comments
                demeritsSegmentOption.setVisibility(View.GONE);
                // The segment options, stepper and comments are hidden for subcategories because
                // the amount and comment were already read when the parent category was tapped.
                pointsSegmentOption.setVisibility(View.GONE);
                awardValuesLinearLayout.setVisibility(View.GONE);
                commentLinearLayout.setVisibility(View.GONE);


                // Each subcategory becomes one button; the loop index is captured as
                // buttonPosition for its handler.
                for (int i = 0; i < pointSubCategories.size(); i++) {

                    // The button
                    Button button = new Button(this);


                    // Label on the button
                    String label = School.formatAwardCategory(pointSubCategories.get(i), true);
                    // formatAwardCategory with true builds the button label; the handler uses
                    // false for the stored name.
                    button.setText(label);


                    // Styling
                    button.setBackgroundResource(R.drawable.login_button);


                    // Keeps the formatted category label's case as written.
                    button.setTransformationMethod(null);


                    // Same API 21 and API 23 handling as in the subject list.
                    if (Build.VERSION.SDK_INT > 21) {
                        button.setStateListAnimator(null);
                    }

                    if (Build.VERSION.SDK_INT < 23) {
                        button.setTextAppearance(button.getContext(), R.style.Theme_Epraise_Button);
                    } else {
                        button.setTextAppearance(R.style.Theme_Epraise_Button);
                    }


                    // Add margins to the button
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    // Create margins
                    int top = 3;
                    // Same raw-pixel gaps as the other lists: 3 above and 6 below each button.
                    int left = 0;
                    int right = 0;
                    int bottom = 6;


                    // Add margins
                    linearParams.setMargins(left, top, right, bottom);


                    // Apply to the button
                    button.setLayoutParams(linearParams);


                    // The position of the button
                    final int buttonPosition = i;


                    // Assign each button 'onClick' functionality
                    button.setOnClickListener(new View.OnClickListener() {
                        // Fixed-value schools take the amount from the subcategory entry through
                        // getAwardFixedAmountValue. Otherwise the stepper label is parsed, for
                        // example "5 points" becomes "5" and then 5.
                        public void onClick(View v) {


                            // Determine what the point value should be
                            if (EpraiseApp.user.school.usesFixedPointValues(EpraiseApp.user.checkPermissions("senior_leader", "achievement"))) {

                                // Show the preset amount if the value is fixed
                                awardValue = School.getAwardFixedAmountValue(pointSubCategories.get(buttonPosition));
                            } else {

                                // Set new award value, and strip everything except numbers from the number
                                awardValue = Integer.parseInt(awardValueDisplayButton.getText().toString().replaceAll("[^\\d.]", ""));
                            }


                            // Stored in its false-formatted form, which updateData appends to the
                            // category in the reason.
                            selectedSubCategory = School.formatAwardCategory(pointSubCategories.get(buttonPosition), false);


                            // Asks for a subject only when the school records subjects manually
                            // and neither the group nor an earlier pick supplies one. After that
                            // pick, drawSubjectList sees selectedCategory set and moves to award.
                            if (EpraiseApp.user.school.record_subjects_manually && group.subject.equals("") && EpraiseApp.user.teacher.selected_subject == null) {


                                // Set the new state
                                currentState = CurrentState.subjects;


                                // Fetches the subject list; the award is sent only after a subject
                                // is tapped.
                                updateData(true);
                            }


                            // Just proceed otherwise
                            else {


                                // Set the new state
                                currentState = CurrentState.award;


                                // Sends the award straight away with the amount and subcategory
                                // just set.
                                updateData(true);
                            }
                        }
                    });


                    // Add to the list
                    awardCategoriesLinearLayout.addView(button);
                }
            }

            // If not, load categories
            else {


                // Top-level categories come from getPointCategories, filtered by the senior-leader
                // achievement permission.
                for (int i = 0; i < pointCategories.size(); i++) {

                    // The button
                    Button button = new Button(this);


                    // Label on the button
                    String label = School.formatAwardCategory(pointCategories.get(i), true);
                    button.setText(label);


                    // Styling
                    button.setBackgroundResource(R.drawable.login_button);


                    button.setTransformationMethod(null);


                    if (Build.VERSION.SDK_INT > 21) {
                        button.setStateListAnimator(null);
                    }

                    if (Build.VERSION.SDK_INT < 23) {
                        button.setTextAppearance(button.getContext(), R.style.Theme_Epraise_Button);
                    } else {
                        button.setTextAppearance(R.style.Theme_Epraise_Button);
                    }


                    // Add margins to the button
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    // Create margins
                    int top = 3;
                    int left = 0;
                    int right = 0;
                    int bottom = 6;


                    // Add margins
                    linearParams.setMargins(left, top, right, bottom);


                    // Apply to the button
                    button.setLayoutParams(linearParams);


                    // The position of the button
                    final int buttonPosition = i;


                    // Assign each button 'onClick' functionality
                    button.setOnClickListener(new View.OnClickListener() {
                        // The amount is read at tap time, so the stepper position chosen
                        // beforehand is what gets awarded.
                        public void onClick(View v) {


                            // Determine what the point value should be
                            if (EpraiseApp.user.school.usesFixedPointValues(EpraiseApp.user.checkPermissions("senior_leader", "achievement"))) {

                                // Show the preset amount if the value is fixed
                                awardValue = School.getAwardFixedAmountValue(pointCategories.get(buttonPosition));
                            } else {

                                // Set new award value, and strip everything except numbers from the number
                                awardValue = Integer.parseInt(awardValueDisplayButton.getText().toString().replaceAll("[^\\d.]", ""));
                            }


                            // Stored in its false-formatted form. It is also the key used to look
                            // up subcategories just below.
                            selectedCategory = School.formatAwardCategory(pointCategories.get(buttonPosition), false);


                            // Comments are captured here, before any subcategory redraw, because
                            // drawPointCategories clears the text field as soon as it runs.
                            if (EpraiseApp.user.school.enable_point_comments) {

                                // Get the comments from the text field
                                String commentsToUse = commentsEditText.getText().toString();
                                // Stays in postData through later steps, so it goes out with the
                                // award request.
                                postData.put("comments", commentsToUse);
                            }


                            // Get subcategory data, if it exists
                            ArrayList<String> pointSubCategoryBranch = EpraiseApp.user.school.getPointSubCategories(EpraiseApp.user.checkPermissions("senior_leader", "achievement"), selectedCategory);


                            // A missing subject is asked for only when the category has no
                            // subcategories. Otherwise the subcategory tap makes the same check
                            // later.
                            if (EpraiseApp.user.school.record_subjects_manually && group.subject.equals("") && EpraiseApp.user.teacher.selected_subject == null && pointSubCategoryBranch.size() == 0) {

                                // Set the new state
                                currentState = CurrentState.subjects;


                                updateData(true);
                            }

                            // If there's subcategory data on this, reload the categories for this
                            else if (pointSubCategoryBranch.size() > 0) {


                                // Redraws in place with the subcategory list. currentState stays
                                // categories and no request is made.
                                drawPointCategories(pointSubCategoryBranch);
                            }

                            // Just proceed otherwise
                            else {


                                // Set the new state
                                currentState = CurrentState.award;


                                // Sends the award immediately with the category as the whole
                                // reason, plus any comment stored above.
                                updateData(true);
                            }
                        }
                    });


                    // Add to the list
                    awardCategoriesLinearLayout.addView(button);
                }
            }
        }

        // Render a suitable label if there's issues
        else {

            // Create the UI label
            TextView noAwardsAvaialable = new TextView(this);


            // Set the title label
            if (!EpraiseApp.user.school.enable_teacher_points) {
                // Points are switched off for the school, regardless of the teacher's quota.
                noAwardsAvaialable.setText("Points are currently disabled");
            } else {
                // Points are enabled but the quota filter left no amount. For example, quota 4
                // with 3 students and a smallest value of 2 gives 2×3=6, which is more than 4.
                noAwardsAvaialable.setText("Sorry, you have no points left to award");
            }


            // Style the label
            noAwardsAvaialable.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Padding is in pixels: 24 above and below the centred message.
            noAwardsAvaialable.setPadding(0, 24, 0, 24);
            noAwardsAvaialable.setTextColor(getResources().getColor(R.color.color_grey_light));
            noAwardsAvaialable.setTextSize(14.0f);


            // Render the label
            awardCategoriesLinearLayout.addView(noAwardsAvaialable);
        }
    }

    /**
     * Draws a list of tappable buttons with the specified demerit categories in it, from EpraiseApp.user.school.getDemeritCategories
     *
     * @param demeritSubCategories the subcategory array to use, blank for top-level
     */
    void drawDemeritCategories(final ArrayList<String> demeritSubCategories) {

        // Categories available, depending on senior leader permissions
        final ArrayList<String> demeritCategories = EpraiseApp.user.school.getDemeritCategories(EpraiseApp.user.checkPermissions("senior_leader", "behaviour"), false);


        // Demerit amounts have no quota filter, so this list is empty only if the school defines
        // no demerit values.
        final ArrayList<Integer> demeritValues = getAvailableAwardAmounts();


        // Update globally-available value
        awardValue = demeritValues.size() > 0 ? demeritValues.get(0) : 0;


        // Remove all currently rendered items if we're doing this again
        awardCategoriesLinearLayout.removeAllViews();


        // Clear the comments field
        commentsEditText.setText("");


        // Show or hide the comment input depending on the school's settings
        if (EpraiseApp.user.school.enable_teacher_demerit_comments) {


            // The comment box is shown only when the school enables teacher demerit comments; its
            // text has just been cleared.
            commentLinearLayout.setVisibility(View.VISIBLE);
        } else {


            // Hidden here, and again below whenever subcategories are drawn.
            commentLinearLayout.setVisibility(View.GONE);
        }


        // If we're trying to load a subcategory, do some extra stuff
        if (demeritSubCategories.size() > 0) {


            // Hide segment controls, award category/values, and comments
            demeritsSegmentOption.setVisibility(View.GONE);
            // The segment options, stepper and comments are hidden because the amount and comment
            // were fixed when the parent category was tapped.
            pointsSegmentOption.setVisibility(View.GONE);
            awardValuesLinearLayout.setVisibility(View.GONE);
            commentLinearLayout.setVisibility(View.GONE);

            // One button per demerit subcategory, with the loop index captured for its handler.
            for (int i = 0; i < demeritSubCategories.size(); i++) {

                // The button
                Button button = new Button(this);


                // Label on the button
                String title = School.formatAwardCategory(demeritSubCategories.get(i), true);
                button.setText(title);


                // Styling
                button.setBackgroundResource(R.drawable.login_button);


                button.setTransformationMethod(null);

                // setBackgroundColor replaces the login_button drawable set just above, so these
                // buttons are plain orange.
                button.setBackgroundColor(getResources().getColor(R.color.color_orange));


                // Removes the press animation where the API provides it, from 22 up because of the
                // > 21 test.
                if (Build.VERSION.SDK_INT > 21) {


                    button.setStateListAnimator(null);
                }

                if (Build.VERSION.SDK_INT < 23) {

                    button.setTextAppearance(button.getContext(), R.style.Theme_Epraise_Button);
                } else {

                    button.setTextAppearance(R.style.Theme_Epraise_Button);
                }


                // Add margins to the button
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                // Create margins
                int top = 3;
                int left = 0;
                int right = 0;
                int bottom = 6;


                // Add margins
                linearParams.setMargins(left, top, right, bottom);


                // Apply to the button
                button.setLayoutParams(linearParams);


                // The position of the button
                final int buttonPosition = i;


                // Assign each button 'onClick' functionality
                button.setOnClickListener(new View.OnClickListener() {
                    // Demerit subcategories use the behaviour permission for both the fixed-value
                    // check and the value lookup.
                    public void onClick(View v) {


                        // Determine what the demerit value should be
                        if (EpraiseApp.user.school.usesFixedDemeritValues(EpraiseApp.user.checkPermissions("senior_leader", "behaviour"))) {

                            // Show the preset amount if the value is fixed
                            awardValue = School.getAwardFixedAmountValue(demeritSubCategories.get(buttonPosition));
                        } else {

                            // Set new award value, and strip everything except numbers from the number
                            awardValue = awardValueDisplayButton.getText().toString().equals("Record only") ? 0 : Integer.parseInt(awardValueDisplayButton.getText().toString().replaceAll("[^\\d.]", ""));
                        }


                        // Joined to selectedCategory in the reason when the award is sent.
                        selectedSubCategory = School.formatAwardCategory(demeritSubCategories.get(buttonPosition), false);


                        // The subject is checked before interventions. A demerit sent to pick a
                        // subject still reaches the intervention list afterwards, because the
                        // subject handler routes demerits there when interventions are enabled.
                        if (EpraiseApp.user.school.record_subjects_manually && group.subject.equals("") && EpraiseApp.user.teacher.selected_subject == null) {


                            // Set the new state
                            currentState = CurrentState.subjects;


                            // Fetches the subject list; interventions or the award follow from the
                            // subject tap.
                            updateData(true);
                        }


                        // Check for interventions, if enabled
                        else if (EpraiseApp.user.school.enable_interventions) {

                            // Set the new state
                            currentState = CurrentState.interventionsList;


                            // Fetches interventions with the postData built so far, including
                            // subject and comments.
                            updateData(true);
                        }


                        // Just proceed otherwise
                        else {


                            // Set the new state
                            currentState = CurrentState.award;


                            // Sends the award with no intervention fields added at this step.
                            updateData(true);
                        }
                    }
                });


                // Add to the list
                awardCategoriesLinearLayout.addView(button);
            }
        }

        // If not, load categories
        else {


            // Top-level demerit categories, filtered by the senior-leader behaviour permission.
            for (int i = 0; i < demeritCategories.size(); i++) {

                // The button
                Button button = new Button(this);


                // Label on the button
                String title = School.formatAwardCategory(demeritCategories.get(i), true);
                button.setText(title);


                // Styling
                button.setBackgroundResource(R.drawable.login_button);


                button.setTransformationMethod(null);


                button.setBackgroundColor(getResources().getColor(R.color.color_orange));


                if (Build.VERSION.SDK_INT > 21) {


                    button.setStateListAnimator(null);
                }

                if (Build.VERSION.SDK_INT < 23) {

                    button.setTextAppearance(button.getContext(), R.style.Theme_Epraise_Button);
                } else {

                    button.setTextAppearance(R.style.Theme_Epraise_Button);
                }


                // Add margins to the button
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                // Create margins
                int top = 3;
                int left = 0;
                int right = 0;
                int bottom = 6;


                // Add margins
                linearParams.setMargins(left, top, right, bottom);


                // Apply to the button
                button.setLayoutParams(linearParams);


                // The position of the button
                final int buttonPosition = i;


                // Assign each button 'onClick' functionality
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        // The demerit value variable to use
                        int demeritValue = 0;


                        // Fixed-value schools take the amount from the category entry; otherwise
                        // the stepper label decides it.
                        if (EpraiseApp.user.school.usesFixedDemeritValues(EpraiseApp.user.checkPermissions("senior_leader", "behaviour"))) {

                            // Show the preset amount if the value is fixed
                            demeritValue = School.getAwardFixedAmountValue(demeritCategories.get(buttonPosition));
                        } else {

                            // If we're on 'Record Only', don't remove points
                            if (awardValueDisplayButton.getText().toString().equals("Record only")) {
                                // The "Record only" label has no digits, so it is matched by its
                                // exact text and mapped to 0 before any parsing. The demerit is
                                // then recorded with value 0.
                                demeritValue = 0;
                            }

                            // Set new award value, and strip everything except numbers from the number
                            else {
                                // For example, "- 2 points" loses everything except "2", giving 2;
                                // the minus sign is only on the label.
                                demeritValue = Integer.parseInt(awardValueDisplayButton.getText().toString().replaceAll("[^\\d.]", ""));
                            }
                        }


                        // Copied to the shared field only once it is decided, so updateData and
                        // the local point deduction use this amount.
                        awardValue = demeritValue;


                        // Stored in its false-formatted form and also used as the subcategory
                        // lookup key below.
                        selectedCategory = School.formatAwardCategory(demeritCategories.get(buttonPosition), false);


                        if (EpraiseApp.user.school.enable_teacher_demerit_comments) {

                            // Get the comments from the text field
                            String comments = commentsEditText.getText().toString();
                            // Captured before any subcategory redraw, because
                            // drawDemeritCategories clears the comment field when it runs.
                            postData.put("comments", comments);
                        }


                        // Get subcategory data, if it exists
                        ArrayList<String> demeritSubCategoryBranch = EpraiseApp.user.school.getDemeritSubCategories(EpraiseApp.user.checkPermissions("senior_leader", "behaviour"), selectedCategory);

                        // Same order of checks as for points. The subject prompt is skipped when
                        // subcategories exist, and the subcategory tap checks again.
                        if (EpraiseApp.user.school.record_subjects_manually && group.subject.equals("") && EpraiseApp.user.teacher.selected_subject == null && demeritSubCategoryBranch.size() == 0) {


                            // Set the new state
                            currentState = CurrentState.subjects;


                            updateData(true);
                        }

                        // If there's subcategory data on this, reload the categories for this
                        else if (demeritSubCategoryBranch.size() > 0) {


                            // Redraws in place with subcategories and makes no request.
                            drawDemeritCategories(demeritSubCategoryBranch);
                        }


                        // Check for interventions, if enabled
                        else if (EpraiseApp.user.school.enable_interventions) {

                            // Set the new state
                            currentState = CurrentState.interventionsList;


                            // With no subcategories, the demerit goes through intervention
                            // selection before the award.
                            updateData(true);
                        }


                        // Just proceed otherwise
                        else {


                            // Set the new state
                            currentState = CurrentState.award;


                            // Interventions are disabled and a subject is known, so the award is
                            // sent now.
                            updateData(true);
                        }
                    }
                });


                // Add to the list
                awardCategoriesLinearLayout.addView(button);
            }
        }
    }


    /**
     * Draws the list of interventions fetched from the API
     */
    void drawInterventionList() {

        // Clear the old category buttons first
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buttonListLinearLayout);
        // Clears the shared list so no subject buttons remain from an earlier state.
        linearLayout.removeAllViews();


        // Use the data if the data was returned successfully
        if (interventions != null) {

            // The catch wraps the whole loop, so a malformed entry stops drawing there; buttons
            // already added stay on screen.
            try {

                // Start at -1 so the first button is 'No intervention'
                for (int i = -1; i < interventions.length(); i++) {

                    // Create the UI button
                    final Button button = new Button(this);


                    // Style the button
                    button.setBackgroundResource(R.drawable.login_button);


                    button.setTransformationMethod(null);


                    if (Build.VERSION.SDK_INT > 21) {
                        button.setStateListAnimator(null);
                    }
                    if (Build.VERSION.SDK_INT < 23) {
                        button.setTextAppearance(button.getContext(), R.style.Theme_Epraise_Button);
                    } else {
                        button.setTextAppearance(R.style.Theme_Epraise_Button);
                    }


                    // Add margins to the button
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    // Create margins
                    int top = 3;
                    int left = 0;
                    int right = 0;
                    int bottom = 6;


                    // Add margins
                    linearParams.setMargins(left, top, right, bottom);


                    // Apply to the button
                    button.setLayoutParams(linearParams);


                    // Transition to award if we don't need an intervention
                    if (i < 0) {

                        // Style the special button
                        button.setText("No intervention");
                        // The first button, at index -1, gets a lighter orange to set it apart
                        // from the real interventions.
                        button.setBackgroundColor(getResources().getColor(R.color.color_orange_light));


                        // Assign each button 'onClick' functionality
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                // Move to the award state
                                currentState = CurrentState.award;
                                // Goes straight to award without adding intervention_type or
                                // intervention_date to postData.
                                updateData(true);
                            }
                        });
                    } else {

                        // Get the intervention data and tag the button with the intervention type
                        JSONObject interventionData = interventions.getJSONObject(i);
                        button.setText(interventionData.getString("title"));
                        // The intervention's "id" string is parsed and stored as the button's view
                        // id. The handler reads it back with getId rather than capturing the JSON
                        // object.
                        button.setId(Integer.parseInt(interventionData.getString("id")));


                        button.setBackgroundColor(getResources().getColor(R.color.color_orange));

                        // Assign each button 'onClick' functionality
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                // Keep a record of what intervention the user selected
                                postData.put("intervention_type", "" + v.getId());

                                // Move to the interventionsSlots state
                                currentState = CurrentState.interventionsSlots;
                                // The availability request carries this type along with the
                                // students list that updateData builds.
                                updateData(true);
                            }
                        });
                    }


                    linearLayout.addView(button);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws interventionSlotsJsonArray to the screen
     */
    void drawInterventionSlots() {

        // Clear the old category buttons first
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buttonListLinearLayout);
        // Clears the shared list so no intervention buttons remain.
        linearLayout.removeAllViews();

        // Use the data if the data was returned successfully
        if (interventionSlotsJsonArray != null) {

            try {

                // The length is read once, because the loop only reads from the array.
                int slotCount = interventionSlotsJsonArray.length();


                // Create the appropriate buttons
                for (int i = 0; i < slotCount; i++) {

                    if (interventionSlotsJsonArray.getJSONObject(i) != null) {

                        // The intervention slot
                        JSONObject interventionSlotData = interventionSlotsJsonArray.getJSONObject(i);


                        // Create the UI button
                        final Button button = new Button(this);


                        // Style the overall button
                        button.setBackgroundResource(R.drawable.login_button);


                        // Add margins to the button
                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        linearParams.setMargins(0, 3, 0, 6);
                        button.setLayoutParams(linearParams);


                        // Keeps slot labels in their original case.
                        button.setTransformationMethod(null);


                        if (Build.VERSION.SDK_INT > 21) {
                            button.setStateListAnimator(null);
                        }
                        if (Build.VERSION.SDK_INT < 23) {
                            button.setTextAppearance(button.getContext(), R.style.Theme_Epraise_Button);
                        } else {
                            button.setTextAppearance(R.style.Theme_Epraise_Button);
                        }


                        // Tag the button with the timestamp
                        button.setId(interventionSlotData.getInt("timestamp"));


                        // The slot's "timestamp" was stored as the button id just above; a tap
                        // reads it back as intervention_date.
                        String title = interventionSlotData.getString("label");
                        String suffix = "";

                        // An unavailable slot is greyed and gets a suffix explaining why.
                        if (!interventionSlotData.getBoolean("available")) {

                            button.setBackgroundColor(getResources().getColor(R.color.color_grey));

                            // String.valueOf turns the raw values into text. When is_holiday reads
                            // "false" in any case, the suffix shows the blocking interventions;
                            // otherwise it shows the is_holiday value itself. A label "Mon P5"
                            // thus becomes "Mon P5 - " followed by one of those values.
                            String isHoliday = String.valueOf(interventionSlotData.get("is_holiday"));
                            String blockingInterventions = String.valueOf(interventionSlotData.get("blocking_interventions"));
                            suffix = isHoliday.equalsIgnoreCase("false") ? " - " + blockingInterventions : " - " + isHoliday;

                        } else {

                            button.setBackgroundColor(getResources().getColor(R.color.color_orange));
                        }

                        // Set the title
                        button.setText(title + suffix);


                        // Set whether the button should be tappable or not
                        if (interventionSlotData.getBoolean("available")) {

                            // Assign each button 'onClick' functionality
                            button.setOnClickListener(new View.OnClickListener() {
                                // Only available slots get a listener, so grey slots do nothing
                                // when tapped.
                                public void onClick(View v) {

                                    // Keep a record of what slot the user selected
                                    postData.put("intervention_date", "" + v.getId());

                                    // Move to the award state
                                    currentState = CurrentState.award;
                                    // The award request now carries both intervention_type and
                                    // intervention_date from postData.
                                    updateData(true);
                                }
                            });

                        }


                        // Add the button to the UI
                        linearLayout.addView(button);
                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Increases or decreases the award value
     *
     * @param direction +1 or -1 for increase/decrease, or 0 for default value
     */
    void updateAwardValueDisplay(int direction) {


        // Keeps the label and button states in step with a position in getAvailableAwardAmounts.
        // It finds the position by parsing the label's digits and locating that number in the
        // list, then moves by direction, or resets to 0 when direction is 0.
        Drawable greyBackgroundDrawable = Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_grey);


        // Change theme to fit points or demerits object
        if (activeContentType == ContentType.points) {


            // Show this only if fixed point amounts aren't used
            awardValuesLinearLayout.setVisibility(EpraiseApp.user.school.usesFixedPointValues(EpraiseApp.user.checkPermissions("senior_leader", "achievement")) ? View.GONE : View.VISIBLE);


            // Blue marks a stepper button that can still move in its direction.
            Drawable radiusBackgroundDrawableBlue = Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_blue);


            // Change the text colour of the buttons and white the background of it
            demeritsSegmentOption.setTextColor(getResources().getColor(R.color.color_red));
            // Points active: the points option is filled green and the demerits option is white
            // with red text.
            demeritsSegmentOption.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_white));


            // Change the colour of the points segment
            pointsSegmentOption.setTextColor(getResources().getColor(R.color.color_white));
            pointsSegmentOption.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_green));


            // Change the bgcolor of the middle value
            awardValueDisplayButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_turquoise));


            // Get available points
            ArrayList<Integer> pointValues = getAvailableAwardAmounts();


            // If we've used all the points
            if (EpraiseApp.user.teacher.quota_remaining == 0) {


                // Just show a suitable message
                awardValueDisplayButton.setText("No points remaining");
            }

            // Disable the value buttons if there are no points to award
            else if (pointValues.size() == 0 || EpraiseApp.user.school.enable_teacher_points == false) {

                // The quota-zero check runs first, so this branch covers quota left but every
                // value filtered out. For example, quota 3 with three students and values starting
                // at 2 gives 2×3=6, which is more than 3.
                increaseValueButton.setBackground(greyBackgroundDrawable);
                decreaseValueButton.setBackground(greyBackgroundDrawable);


                // Disable the buttons in this state
                increaseValueButton.setEnabled(false);
                decreaseValueButton.setEnabled(false);


                // Set the display button to no points
                awardValueDisplayButton.setText("No points");


                // Keeps the decrease button's text in its original case.
                decreaseValueButton.setTransformationMethod(null);
            }


            // Otherwise, add the value to the display button
            else {

                // Check what the previous value was in order to be able to make a meaningful increase or decrease
                String number = awardValueDisplayButton.getText().toString().replaceAll("[^\\d.]", "");


                // Example with values [1, 2, 5]: "2 points" parses to 2 at index 1. A step of +1
                // gives index 2 and the label "5 points"; increase is disabled because 2 is the
                // last index, and decrease is enabled.
                int index;


                // If there's no number, just display the first option
                if (number.equals("")) {

                    // A label without digits, such as "No points remaining", starts from index 0.
                    index = 0;
                }

                // Get the index of the current awardValue
                else {

                    // Looks up the parsed number among the allowed amounts, which can shrink as
                    // the quota falls.
                    index = pointValues.indexOf(Integer.parseInt(number));
                }


                // Increment position in pointValues
                if (direction > 0) {

                    index += 1;
                }

                // Decrement position in pointValues
                else if (direction < 0) {

                    index -= 1;
                }

                // Set default position in pointValues
                else {

                    // Direction 0 ignores the parsed position and returns to the first value,
                    // which is what reloadData relies on.
                    index = 0;
                }


                // Show a suitable state for if we're at the min position
                if (index == 0) {

                    // At the first value, decrease is greyed and disabled.
                    decreaseValueButton.setBackground(greyBackgroundDrawable);
                    decreaseValueButton.setEnabled(false);

                    // With a single value, the max-position check below also matches index 0, so
                    // increase ends up greyed and disabled as well.
                    if (pointValues.size() > 1) {

                        increaseValueButton.setBackground(radiusBackgroundDrawableBlue);
                    }
                } else {

                    decreaseValueButton.setBackground(radiusBackgroundDrawableBlue);
                    decreaseValueButton.setEnabled(true);
                }

                // Show a suitable state for if we're at the max position
                if (index == pointValues.size() - 1) {

                    // At the last value, increase is greyed and disabled.
                    increaseValueButton.setBackground(greyBackgroundDrawable);
                    increaseValueButton.setEnabled(false);
                } else {

                    increaseValueButton.setBackground(radiusBackgroundDrawableBlue);
                    increaseValueButton.setEnabled(true);
                }


                // Update button title
                if (pointValues.get(index) == 1) {
                    // A value of 1 gets the singular label. Both forms keep the digits for later
                    // parsing.
                    awardValueDisplayButton.setText(pointValues.get(index) + " point");
                } else {
                    awardValueDisplayButton.setText(pointValues.get(index) + " points");
                }
            }
        }


        // Change theme to fit points or demerits object
        else if (activeContentType == ContentType.demerits) {


            // Show this only if fixed demerit amounts aren't used
            awardValuesLinearLayout.setVisibility(EpraiseApp.user.school.usesFixedDemeritValues(EpraiseApp.user.checkPermissions("senior_leader", "behaviour")) ? View.GONE : View.VISIBLE);


            // Get available demerit values
            ArrayList<Integer> demeritValues = getAvailableAwardAmounts();


            // Check what the previous value was so we can add or decrease from it
            String number = awardValueDisplayButton.getText().toString().replaceAll("[^\\d.]", "");


            // The stepper runs backwards for demerits: increase (+1) moves toward index 0 and
            // decrease moves toward the end. Example with values [0, 1, 2]: "- 1 point" parses to
            // 1 at index 1. Decrease gives index 2 and "- 2 points", and decrease is then
            // disabled.
            int index;


            // If there's no number, just display the first option
            if (number.equals("")) {

                // The "Record only" label has no digits, so it maps to index 0.
                index = 0;
            }

            // Get the index of the current displayed award value
            else {

                index = demeritValues.indexOf(Integer.parseInt(number));
            }


            // Decrement position in demeritValues
            if (direction > 0) {

                // Increase steps back toward index 0.
                index -= 1;
            }

            // Increment position in demeritValues
            else if (direction < 0) {

                index += 1;
            }

            // Set default position in demeritValues
            else {

                // Direction 0 resets to the first demerit value.
                index = 0;
            }


            // Highlight the demerits button
            Drawable radiusBackgroundDrawable = Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_orange);


            // Change the text colour of the buttons and white the background of it
            demeritsSegmentOption.setTextColor(getResources().getColor(R.color.color_white));
            // Demerits active: the demerits option is filled red and the points option is white
            // with green text.
            demeritsSegmentOption.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_red));


            // Change the colour of the points segment
            pointsSegmentOption.setTextColor(getResources().getColor(R.color.color_green));
            pointsSegmentOption.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_white));


            // Change the background colour of the middle button
            awardValueDisplayButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_orange_dark));


            // Show a suitable state for if we're at the min position
            if (index == 0) {

                // At index 0, increase is greyed and disabled.
                increaseValueButton.setBackground(greyBackgroundDrawable);
                increaseValueButton.setEnabled(false);


                decreaseValueButton.setEnabled(true);

                // Decrease is coloured orange only when there is a further value to move to.
                if (demeritValues.size() > 1) {

                    decreaseValueButton.setBackground(radiusBackgroundDrawable);
                }
            } else {

                increaseValueButton.setEnabled(true);
                increaseValueButton.setBackground(radiusBackgroundDrawable);
                increaseValueButton.setBackground(radiusBackgroundDrawable);
                increaseValueButton.setEnabled(true);
            }

            // Show a suitable state for if we're at the max position
            if (index == demeritValues.size() - 1) {

                // At the last index, decrease is disabled and greyed, overriding the enable set in
                // the index-0 branch when the list has one value.
                decreaseValueButton.setEnabled(false);
                decreaseValueButton.setBackground(greyBackgroundDrawable);
            }

            // Otherwise allow moving further
            else {

                decreaseValueButton.setBackground(radiusBackgroundDrawable);
                decreaseValueButton.setEnabled(true);
            }


            // Show the correct title
            if (demeritValues.get(index) == 0) {
                // A zero value is labelled "Record only". The top-level demerit handler matches
                // that exact text to turn it back into 0.
                awardValueDisplayButton.setText("Record only");
            } else if (demeritValues.get(index) == 1) {
                awardValueDisplayButton.setText("- " + demeritValues.get(index) + " point");
            } else {
                awardValueDisplayButton.setText("- " + demeritValues.get(index) + " points");
            }
        }
    }

    /**
     * Returns a filtered version of award amounts, depending on the total, or, all possible awards
     *
     * @return integer arraylist containing all available awards depending on the criteria
     */
    ArrayList<Integer> getAvailableAwardAmounts() {


        // Initialize the var
        ArrayList<Integer> awardAmounts;


        // Use points amounts and check permissions
        if (activeContentType == ContentType.points) {


            // Point amounts depend on whether the user holds the senior_leader achievement
            // permission.
            awardAmounts = EpraiseApp.user.school.getPointValues(EpraiseApp.user.checkPermissions("senior_leader", "achievement"));


            // Get how many points remain for this teacher
            int quotaRemaining;
            // Read fresh on each call, so a reduction made after an award shows up in the next
            // filter.
            quotaRemaining = EpraiseApp.user.teacher.quota_remaining;


            // Filter award amounts based on the quota remaining
            for (Iterator<Integer> iterator = awardAmounts.iterator(); iterator.hasNext(); ) {

                // An amount stays only if giving it to every selected student fits the quota.
                // Example: values [1, 2, 5, 10], 3 students and quota 12 give 5×3=15 and 10×3=30,
                // both removed, leaving [1, 2]; an amount such as 4×3=12 would stay.
                if (iterator.next() * this.students.size() > quotaRemaining) {

                    // Removed through the iterator so the list can change while it is being
                    // walked.
                    iterator.remove();
                }
            }
        }


        // Use demerit values and check permissions
        else {

            // Demerit amounts depend on the senior_leader behaviour permission and are never
            // filtered by quota.
            awardAmounts = EpraiseApp.user.school.getDemeritValues(EpraiseApp.user.checkPermissions("senior_leader", "behaviour"));
        }


        // Both the stepper and the category draw methods take their index-0 default from this
        // list.
        return awardAmounts;
    }


}
