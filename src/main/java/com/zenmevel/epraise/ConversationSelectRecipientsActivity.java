/*
 * Lets a user pick conversation recipients or, in the about view, the students a message is about,
 * and returns the choice to the calling activity. setupView reads the starting selection and mode
 * from the intent, then wires the search bar, segment buttons and groups switch. updateData and
 * the search handlers send api requests, and their responses arrive in didReceiveAPIResponse,
 * which refills the cached member lists. Every change funnels into reloadData: it merges the lists
 * for the active content type into the insertion-ordered visibleSearchResults, filters them by
 * searchText, flattens them into label and member rows and rebuilds the adapter. The adapter's
 * selectRecipient and removeSelection calls edit selectedRecipients, which doneClicked sends back
 * in the result intent.
 */
package com.zenmevel.epraise;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.adapters.ConversationRecipientsSearchAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.ConversationMember;
import com.zenmevel.epraise.model.messengerFeatures;
import com.zenmevel.epraise.util.GridSpacingItemDecoration;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Screen state lives in fields shared by every handler, so any handler can call reloadData, which
 * rebuilds from the cached lists rather than from the previous adapter contents.
 */
public class ConversationSelectRecipientsActivity extends LoggedInActivity {

    // view to show
    enum CurrentView {

        /**
         * to picks message recipients across segments; about picks only students and changes which
         * extras doneClicked returns.
         */
        to, about,
    }

    /**
     * Set in setupView from the intent, it decides the title, which controls are hidden, which
     * segments exist, whether the selection section shows and which extras doneClicked returns.
     */
    private CurrentView currentView;

    // gui
    private SearchView queryTextSearchView;
    /**
     * Hidden unless the school's messenger_features is full, and its whole layout is hidden for
     * students, parents and the about view; its checked state gates the group sections in
     * reloadData.
     */
    private Switch showGroupsSwitch;
    private TextView showGroupsSwitchLabel;
    private SwipeRefreshLayout swipeRefreshLayout;

    // active content type segmented control
    private RadioGroup segmentControl;
    private RadioButton studentsSegmentOption;
    private RadioButton teachersSegmentOption;
    private RadioButton parentsSegmentOption;

    // search results recycler view
    private ConversationRecipientsSearchAdapter conversationRecipientsAdapter;
    /**
     * Replaced on every reloadData, which first detaches the old adapter with setAdapter(null) and
     * then binds a fresh one.
     */
    private RecyclerView searchResultsRecyclerView;
    /**
     * Fetched in setupView; resignKeyboard reads it, so it must be set before any search listener
     * can fire.
     */
    private InputMethodManager inputManager;

    // active content type
    private ContentType activeContentType;

    /**
     * Final, and only ever cleared and refilled, never replaced; its insertion order is the
     * on-screen section order, e.g. Students, then group sections, then Currently selected last.
     */
    private final LinkedHashMap<String, ArrayList<ConversationMember> > visibleSearchResults = new LinkedHashMap<>();

    /**
     * Holds either a new map of per-section matches or, when the search text is empty, the very
     * same object as visibleSearchResults, in which case a later clear of that map empties this
     * one too.
     */
    private LinkedHashMap<String, ArrayList<ConversationMember> > visibleSearchResultsFiltered = new LinkedHashMap<>();

    /**
     * The selection kept across reloads and returned by doneClicked; setupView can replace it
     * wholesale with an intent extra, and each rebuilt adapter receives it.
     */
    private ArrayList<ConversationMember> selectedRecipients = new ArrayList<>();

    /**
     * Latest server result for each segment; each matching response replaces it, and a selection
     * made while searching clears it.
     */
    private ArrayList<ConversationMember> searchResultsTeachers = new ArrayList<>();
    private ArrayList<ConversationMember> searchResultsStudents = new ArrayList<>();
    private ArrayList<ConversationMember> searchResultsParents = new ArrayList<>();

    /**
     * The students the message is about, taken from the intent; a parent's teacher request in
     * updateData sends their ids.
     */
    private ArrayList<ConversationMember> searchResultsAbout = new ArrayList<>();

    // recipient groups
    private ArrayList < LinkedHashMap <String, ArrayList<ConversationMember> > > teacherGroups = new ArrayList<>();
    /**
     * Each group list holds maps from section label to members; get_recipient_groups fills the
     * three per-type lists, which show only while the switch is on.
     */
    private ArrayList < LinkedHashMap <String, ArrayList<ConversationMember> > > studentGroups = new ArrayList<>();
    /**
     * Filled by get_students_teachers: a student gains one "Me" map per response, while for other
     * users the whole list is replaced; the staff segment shows it regardless of the switch.
     */
    private ArrayList < LinkedHashMap <String, ArrayList<ConversationMember> > > studentsTeachers = new ArrayList<>();
    private ArrayList < LinkedHashMap <String, ArrayList<ConversationMember> > > parentGroups = new ArrayList<>();

    // data
    private String searchText = "";
    /**
     * True whenever searchText is non-empty, which makes reloadData bind the filtered map instead
     * of the full one.
     */
    private boolean showFilteredSearchResults;

    /**
     * Intent values are read before setContentView, the views and listeners are wired next,
     * user-type rules override the content type last, and super.setupView is called only after all
     * of this class's fields are set.
     */
    @Override
    public void setupView() {

        Intent intent = getIntent();

        // view to show
        currentView = intent.hasExtra("isShowingAbout") ?
                CurrentView.about :  CurrentView.to;

        // if selected recipients are already present
        if (intent.hasExtra("toLabelConversationMembers"))
            selectedRecipients = (ArrayList<ConversationMember>) intent.getSerializableExtra("toLabelConversationMembers");

        // In the about view the about extra replaces any to selection read just above, so the
        // screen edits the list it was opened for.
        if (intent.hasExtra("aboutLabelConversationMembers") && currentView == CurrentView.about)
            selectedRecipients = (ArrayList<ConversationMember>) intent.getSerializableExtra("aboutLabelConversationMembers");

        // if the students the message is about are already present, keep them
        // in order to request their teachers
        if (intent.hasExtra("aboutLabelConversationMembers"))
            searchResultsAbout = (ArrayList<ConversationMember>) intent.getSerializableExtra("aboutLabelConversationMembers");

        // active content type
        activeContentType = intent.hasExtra("activeContentType") ?
                ContentType.valueOf(intent.getStringExtra("activeContentType")) :
                ContentType.students;

        // viewToLoad is checked after isShowingAbout and overrides it; a value matching neither
        // enum name leaves currentView unchanged.
        if (intent.hasExtra("viewToLoad")) {

            // view to set
            if (intent.getStringExtra("viewToLoad").equals(CurrentView.about.toString()))
                currentView = CurrentView.about;
            if (intent.getStringExtra("viewToLoad").equals(CurrentView.to.toString()))
                currentView = CurrentView.to;
        }

        setContentView(R.layout.conversation_select_contact_view);

        queryTextSearchView = (SearchView) findViewById(R.id.appSearchView);
        queryTextSearchView.setBackground(Util.getColoredBackgroundRadiusDrawable(this, R.color.color_white));

        segmentControl = (RadioGroup) findViewById(R.id.segment_group);
        studentsSegmentOption = (RadioButton) findViewById(R.id.segment_one);
        teachersSegmentOption = (RadioButton) findViewById(R.id.segment_two);
        parentsSegmentOption = (RadioButton) findViewById(R.id.segment_three);

        showGroupsSwitch = (Switch) findViewById(R.id.showRecipientGroupsSwitch);
        showGroupsSwitchLabel = (TextView) findViewById(R.id.showRecipientGroupsSwitchLabelTextView);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.recipientSearchSwipeRefreshLayout);
        searchResultsRecyclerView = (RecyclerView) findViewById(R.id.conversationRecipientSearchResultsRecyclerView);

        // update the title as it is custom to the view for this screen
        setTitle(currentView == CurrentView.about? "Select student(s)" : "Select contacts");

        // keyboard controller
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // swipe refresh
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The spinner is stopped at once; updateData(true) then sends the requests
                // regardless of cached state.
                swipeRefreshLayout.setRefreshing(false);
                updateData(true);
            }
        });

        // setup the search bar
        queryTextSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // text is changing
            @Override
            public boolean onQueryTextChange(String newText) {

                // save the new text
                searchText = newText;

                // Each keystroke can start a server search when the text reaches three characters,
                // and it also filters the cached lists locally.
                updateSearchResults();
                reloadData();

                return true;
            }

            // submit was pressed
            @Override
            public boolean onQueryTextSubmit(String query) {

                // hide keyboard
                resignKeyboard();

                searchText = query;
                updateSearchResults();
                reloadData();

                // Returning false lets the SearchView carry out its default submit handling after
                // the results have been refreshed.
                return false;
            }
        });

        // user closed the search
        queryTextSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                resignKeyboard();
                queryTextSearchView.clearFocus();
                searchText = "";

                // Returning false lets the SearchView run its default close behaviour.
                return false;
            }
        });

        // user un-focussed on the search view
        queryTextSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // if losing focus, close the keyboard
                if (!hasFocus) { resignKeyboard(); }
            }
        });

        // show groups swich
        showGroupsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                groupsSwitchChanged(isChecked);
            }
        });
        // Starts unchecked on every setup, so group sections stay hidden until the user turns the
        // switch on.
        showGroupsSwitch.setChecked(false);

        // hide the groups switch if recipient groups are not enabled
        if (EpraiseApp.user.school.messenger_features != messengerFeatures.full) {

            showGroupsSwitch.setVisibility(View.GONE);
            showGroupsSwitchLabel.setVisibility(View.GONE);
        }

        // students, parents and the about screen can't choose segments or groups
        if (EpraiseApp.user.type.equals("student") || EpraiseApp.user.type.equals("parent") || currentView == CurrentView.about) {

            findViewById(R.id.segment_control_layout).setVisibility(View.GONE);
            findViewById(R.id.showRecipientGroupsSwitchLinearLayout).setVisibility(View.GONE);
        }

        // if the about label screen is as a parent, don't allow searching (only allow those who they have a child of)
        if (currentView == CurrentView.about && EpraiseApp.user.type.equals("parent"))
            findViewById(R.id.conversationRecipientsSearchRelativeLayout).setVisibility(View.GONE);

        // force selection of teachers if user is a student or parent, and not we are not showing the about screens
        if (currentView != CurrentView.about && (EpraiseApp.user.type.equals("student") || EpraiseApp.user.type.equals("parent")))
            activeContentType = ContentType.teachers;

        super.setupView();
    }

    @Override
    public void updateView() {
        // Segments are rebuilt before super.updateView, and updateSegments ends in segmentChanged,
        // which refreshes searches and the list.
        updateSegments();
        super.updateView();
    }

    @Override
    public void updateData(boolean forceUpdate) {

        // Cached lists are shown first, so the screen is filled while any request is in flight.
        reloadData();

        // All three request branches share the studentsTeachers bookkeeping key, and at most one
        // runs per update; a teacher matches none of them and requests nothing here.
        if (requiresDataUpdateFor(ContentType.studentsTeachers) || forceUpdate) {

            // if the current user is a parent doing the about screen
            if (currentView == CurrentView.about && EpraiseApp.user.type.equals("parent")) {

                // request parent's children
                api.request("get_parents_children_for_select",
                        null,
                        EpraiseApp.user.auth_token,
                        EpraiseApp.user.school.short_name,
                        EpraiseApp.user.username);

                dataUpdateRequestedFor(ContentType.studentsTeachers);

            } else if (EpraiseApp.user.type.equals("student")) {

                // student's teachers
                api.request("get_students_teachers",
                        null,
                        EpraiseApp.user.auth_token,
                        EpraiseApp.user.school.short_name,
                        EpraiseApp.user.username);

                dataUpdateRequestedFor(ContentType.studentsTeachers);

            } else if (EpraiseApp.user.type.equals("parent")) {

                // parent's children's teachers
                // request only if there is an about label to request for
                if (searchResultsAbout != null && searchResultsAbout.size() > 0) {

                    // The students key carries the ids of the about students, e.g. two selected
                    // students give a list of their two ids.
                    HashMap<String, Object> params = new HashMap<>();
                    params.put(ContentType.students.toString(), getConversationMemberIdsArrayList(searchResultsAbout));

                    api.request("get_students_teachers",
                            params,
                            EpraiseApp.user.auth_token,
                            EpraiseApp.user.school.short_name,
                            EpraiseApp.user.username);

                    dataUpdateRequestedFor(ContentType.studentsTeachers);
                }
            }
        }

        super.updateData(forceUpdate);
    }

    @Override
    public void didReceiveAPIResponse(String method, APIResponse response) {

        // A failed response skips every list update and the reload, but it is still passed to
        // super.
        if (response.status) {

            // students teachers
            if (method.equals("get_students_teachers")) {

                // For a student the teachers arrive as one flat list, so they are wrapped under
                // "Me", which addGroupsToVisibleResults shows as "My teachers".
                dataUpdateReceivedFor(ContentType.studentsTeachers);

                // populate each field
                if (EpraiseApp.user.type.equals("student")) {

                    // wrap results vector in a labeled dictionary for thte teachers vector
                    LinkedHashMap<String, ArrayList<ConversationMember> > wrapped = new LinkedHashMap<>();
                    wrapped.put("Me", ConversationMember.getFromTeachers(response));
                    // A repeated response replaces the earlier "Me" map.
                    studentsTeachers.clear();
                    studentsTeachers.add(wrapped);

                } else {

                    studentsTeachers = ConversationMember.getFromStudentsTeachers(response);
                }
            }

            // parents children for select
            else if (method.equals("get_parents_children_for_select")) {
                // A parent's children are stored as the student results, so the about view lists
                // them in the Students section.
                searchResultsStudents = ConversationMember.getFromStudents(response);
                dataUpdateReceivedFor(ContentType.students);
            }

            // teacher search
            else if (method.equals("teacher_search")) {

                searchResultsTeachers = ConversationMember.getFromTeachers(response);
                dataUpdateReceivedFor(ContentType.teachers);
            }

            // student search
            else if (method.equals("student_search")) {

                searchResultsStudents = ConversationMember.getFromStudents(response);
                dataUpdateReceivedFor(ContentType.students);
            }

            // parent search
            else if (method.equals("parent_search")) {

                searchResultsParents = ConversationMember.getFromParents(response);
                dataUpdateReceivedFor(ContentType.parents);
            }

            // recipient groups
            else if (method.equals("get_recipient_groups")) {

                // One response supplies all three group lists, split by the key arguments given to
                // each call.
                studentGroups = ConversationMember.getFromGroups(response, "students", "student", "s");
                teacherGroups = ConversationMember.getFromGroups(response, "teachers", "teacher", "t");
                parentGroups = ConversationMember.getFromGroups(response, "parents", "parent", "p");
                dataUpdateReceivedFor(ContentType.recipientGroups);
            }

            // reload data to update search results
            reloadData();

        } // end of checking for positive response

        // call super
        super.didReceiveAPIResponse(method, response);
    }

    /**
     * Rebuilds everything from cached fields in a fixed order: clear, add the active segment's
     * list, add its groups if the switch is on, add the teachers-of sections for staff, add the
     * selection, then filter, flatten and bind. The other methods refresh the screen by calling it
     * again.
     */
    void reloadData() {

        // housekeeping
        searchResultsRecyclerView.setAdapter(null);
        if (visibleSearchResults != null) visibleSearchResults.clear();

        // An empty list adds no section, so a segment with no search results shows only the
        // selection and, for staff, the teachers-of sections.
        if (activeContentType == ContentType.students) {

            if (searchResultsStudents.size() > 0)
                visibleSearchResults.put("Students", searchResultsStudents);

            if (studentGroups.size() > 0 && showGroupsSwitch.isChecked())
                addGroupsToVisibleResults(studentGroups, null);
        }

        else if (activeContentType == ContentType.teachers) {

            if (searchResultsTeachers.size() > 0)
                visibleSearchResults.put("Staff", searchResultsTeachers);

            if (teacherGroups.size() > 0 && showGroupsSwitch.isChecked())
                addGroupsToVisibleResults(teacherGroups, null);

            // Unlike the other group sections, this one is added whether or not the switch is on.
            addGroupsToVisibleResults(studentsTeachers, "Teachers of");
        }

        else if (activeContentType == ContentType.parents) {

            if (searchResultsParents.size() > 0)
                visibleSearchResults.put("Parents", searchResultsParents);

            if (parentGroups.size() > 0 && showGroupsSwitch.isChecked())
                addGroupsToVisibleResults(parentGroups, null);
        }

        // currently selected recipients
        // don't show the currently selected if it is an about label and user is not a teacher
        // if there is anyone selected and there is no search term show the
        // currently selected section
        if (searchText.length() == 0 && selectedRecipients.size() > 0) {

            // The selection section appears only while there is no search text, and in the about
            // view only for teachers, e.g. a parent in the about view with one child selected sees
            // no Currently selected section.
            if (currentView != CurrentView.about || EpraiseApp.user.type.equals("teacher"))
                visibleSearchResults.put("Currently selected", selectedRecipients);
        }

        // filter results
        filterContentForSearchText();

        // (re)create adapter to assign data source and set data
        conversationRecipientsAdapter = new ConversationRecipientsSearchAdapter(prepareResultsForRecycler(showFilteredSearchResults ? visibleSearchResultsFiltered : visibleSearchResults), selectedRecipients, !(currentView == CurrentView.about && !showGroupsSwitch.isChecked()));

        // set layout manager and item spacing
        setNumOfColumns();

        // bind adapter to recycler view object
        searchResultsRecyclerView.setAdapter(conversationRecipientsAdapter);

        // stop refreshing
        swipeRefreshLayout.setRefreshing(false);
    }

    @SuppressLint("ResourceAsColor")
    void updateSegments() {

        // The buttons come from the layout and are detached and re-added on each call, so the
        // group holds only the segments this user may pick; the listener is cleared first so the
        // rebuild cannot run setContentType and segmentChanged midway.
        segmentControl.removeAllViews();
        segmentControl.setOnCheckedChangeListener(null);

        // to label views
        if (currentView != CurrentView.about) {

            // students
            if (EpraiseApp.user.school.messenger_allow_students) {

                // mark as active if students are the active content type
                if (activeContentType == ContentType.students)
                    studentsSegmentOption.setChecked(true);

                // setContentType maps these exact texts back to content types, so the labels must
                // stay in step with it.
                studentsSegmentOption.setText("Students");
                segmentControl.addView(studentsSegmentOption);
            }

            // mark as active if staff are the active content type
            if (activeContentType == ContentType.teachers)
                teachersSegmentOption.setChecked(true);

            // add teachers
            teachersSegmentOption.setText("Staff");
            segmentControl.addView(teachersSegmentOption);

            // parents
            if (EpraiseApp.user.school.messenger_allow_parents) {

                parentsSegmentOption.setText("Parents");

                // mark as active if parents are the active content type
                if (activeContentType == ContentType.parents)
                    parentsSegmentOption.setChecked(true);

                segmentControl.addView(parentsSegmentOption);
            }
        }

        // about label views
        else {

            // The about view always has only the students segment, which the visibility check
            // below then hides.
            segmentControl.addView(studentsSegmentOption);
        }

        // handle segment control change
        segmentControl.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                setContentType();
                segmentChanged();
            }
        });

        // call to update styling at setup and any time addSubView is invoked
        segmentChanged();

        // A single segment offers no choice, e.g. a school allowing neither students nor parents
        // leaves only Staff and hides the control.
        if (segmentControl.getChildCount() <= 1)
            segmentControl.setVisibility(View.GONE);
        else
            segmentControl.setVisibility(View.VISIBLE);
    }

    /**
     * Resets every segment to the inactive background, then styles the active one. A content type
     * the school does not allow falls through to the staff branch, which also forces
     * activeContentType to teachers; e.g. parents with messenger_allow_parents off end up on
     * Staff. It finishes by refreshing searches and the list for the resulting type.
     */
    void segmentChanged() {

        // reset background for each button
        for (int i = 0; i < segmentControl.getChildCount(); i++) {

            segmentControl.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.segment_control_button_background_inactive));
        }

        // selected button background
        Drawable drawable = getResources().getDrawable(R.drawable.segment_control_button_background_active);

        // colors
        int whiteColor = getResources().getColor(R.color.color_white);

        // set the view according to the selected segment
        if (activeContentType ==
                ContentType.students &&
                (EpraiseApp.user.school.messenger_allow_students || currentView == CurrentView.about))
        {

            // mutate gives this drawable its own state, so the colour filter does not change other
            // uses of the same resource.
            int dynamicColor = getResources().getColor(R.color.color_user_student);

            // set background
            drawable.mutate().setColorFilter(dynamicColor, PorterDuff.Mode.SRC_OVER);
            studentsSegmentOption.setBackground(drawable);

            // set text color of current button to white and to others to sensitive color
            studentsSegmentOption.setTextColor(whiteColor);
            teachersSegmentOption.setTextColor(dynamicColor);
            parentsSegmentOption.setTextColor(dynamicColor);

        } else if (activeContentType == ContentType.parents && EpraiseApp.user.school.messenger_allow_parents) {

            int dynamicColor = getResources().getColor(R.color.color_user_parent);

            // set background
            drawable.mutate().setColorFilter(dynamicColor, PorterDuff.Mode.SRC_OVER);
            parentsSegmentOption.setBackground(drawable);

            // set text color of current button to white and to others to sensitive color
            parentsSegmentOption.setTextColor(whiteColor);
            studentsSegmentOption.setTextColor(dynamicColor);
            teachersSegmentOption.setTextColor(dynamicColor);

        } else {

            int dynamicColor = getResources().getColor(R.color.color_user_teacher);

            // set background
            drawable.mutate().setColorFilter(dynamicColor, PorterDuff.Mode.SRC_OVER);
            teachersSegmentOption.setBackground(drawable);

            // set text color of current button to white and to others to sensitive color
            teachersSegmentOption.setTextColor(whiteColor);
            studentsSegmentOption.setTextColor(dynamicColor);
            parentsSegmentOption.setTextColor(dynamicColor);

            // force assignment of teachers
            activeContentType = ContentType.teachers;
        }

        updateSearchResults();
        reloadData();
    }

    /**
     * Reads the checked button's text rather than its id, so it only recognises the texts set in
     * updateSegments; with nothing checked, activeContentType stays as it was.
     */
    void setContentType() {

        for (int i = 0; i < segmentControl.getChildCount(); i++) {

            RadioButton btn = (RadioButton) segmentControl.getChildAt(i);

            if (btn.isChecked()) {

                // set the active content type according to the selected label
                if (btn.getText().toString().equals("Students")) {
                    activeContentType = ContentType.students;
                } else if (btn.getText().toString().equals("Staff")) {
                    activeContentType = ContentType.teachers;
                } else if (btn.getText().toString().equals("Parents")) {
                    activeContentType = ContentType.parents;
                }
                break;
            }
        }
    }

    /**
     * Runs on every reload; decoration 0 is removed first so spacing does not stack, since this
     * class adds only one decoration at a time. The 8 dp spacing is converted to pixels with
     * Util.dpToPx, and the grid has a single column.
     */
    @SuppressLint("RestrictedApi")
    void setNumOfColumns() {

        // space between cells in dp
        int verticalSpacing = 8;

        // length in px
        int itemVerticalSpacing = Util.dpToPx(verticalSpacing);

        if (searchResultsRecyclerView.getItemDecorationCount() > 0) {
            searchResultsRecyclerView.removeItemDecorationAt(0);
        }

        // single column layout
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(ConversationSelectRecipientsActivity.this, 1);

        // add padding
        searchResultsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, itemVerticalSpacing, false));

        searchResultsRecyclerView.setLayoutManager(layoutManager);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done_top_menu, menu);

        // the action item
        MenuItem doneMenuItem = menu.getItem(0);

        // Item 0 of done_top_menu is relabelled Done; tapping it reaches doneClicked only if its
        // id is action_add_new.
        doneMenuItem.setTitle("Done");
        doneMenuItem.setVisible(true);
        doneMenuItem.setEnabled(true);

        //return true so menu is displayed;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // After doneClicked finishes the activity, the item is still passed to super.
        if (id == R.id.action_add_new) {

            doneClicked();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Groups are fetched only when the switch is turned on and they are still needed; the reload
     * runs either way, so turning the switch off hides group sections at once, using the cached
     * lists.
     */
    void groupsSwitchChanged(boolean isChecked) {

        if (isChecked && requiresDataUpdateFor(ContentType.recipientGroups)) {

            // get all recipient groups
            api.request("get_recipient_groups", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            dataUpdateRequestedFor(ContentType.recipientGroups);
        }

        // reload data to update search results
        reloadData();
    }

    /**
     * The label is derived from the selection size: in the about view, three students give "3
     * students", one gives that member's name and none gives an empty string; the to view says
     * "Multiple recipients" instead of a count. The members go back under the same extra keys that
     * setupView reads, so reopening the screen restores the selection.
     */
    void doneClicked() {

        // intent to go back to previous view
        // returning the to or about label and the selected members
        Intent result = new Intent();

        if (currentView == CurrentView.about) {

            // show the count for several selected members, otherwise the name of the selected member
            // send conversation members array as well
            if (selectedRecipients.size() > 1) {

                result.putExtra("aboutLabel", selectedRecipients.size() + " students");

            } else if (selectedRecipients.size() == 1) {

                result.putExtra("aboutLabel", selectedRecipients.get(0).name);

            } else {

                result.putExtra("aboutLabel", "");
            }

            result.putExtra("aboutLabelConversationMembers", selectedRecipients);

        } else {

            // if more than one selected, show generic text else name of the selected
            if (selectedRecipients.size() > 1) {
                result.putExtra("toLabel", "Multiple recipients");
            } else if (selectedRecipients.size() == 1) {
                result.putExtra("toLabel", selectedRecipients.get(0).name);
            } else {
                result.putExtra("toLabel", "");
            }

            result.putExtra("toLabelConversationMembers", selectedRecipients);
        }

        // return to previous view
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Search works in two tiers: any non-empty text filters the cached lists locally, but the
     * server is queried only when the text is exactly three characters. For example, typing "abc"
     * sends one query and "abcd" then narrows those results locally; deleting back to three
     * characters queries again.
     */
    void updateSearchResults() {

        // search term
        if (searchText.length() > 0) {

            // show filtered results
            showFilteredSearchResults = true;

            //  only perform searches when the search text is exactly three characters long
            if (searchText.length() == 3) {

                // perform the search as specified for the current active content type
                HashMap<String,String> params = new HashMap<>();
                params.put("query", searchText);

                if (activeContentType == ContentType.teachers) {

                    api.request("teacher_search", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    dataUpdateRequestedFor(ContentType.teachers);

                } else if (activeContentType == ContentType.students) {

                    api.request("student_search", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    dataUpdateRequestedFor(ContentType.students);

                } else if (activeContentType == ContentType.parents) {

                    api.request("parent_search", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    dataUpdateRequestedFor(ContentType.parents);
                }
            }

        } else {

            // dont show filtered results as there are no search terms
            showFilteredSearchResults = false;
        }

        // searching while text is typed
        filterContentForSearchText();

        // reload data since search results changed
        reloadData();
    }

    /**
     * Matches each member's name against the search text as a case-insensitive substring, section
     * by section. A section with no matches is kept as an empty list, so its label row still
     * appears after flattening.
     */
    void filterContentForSearchText() {

        // identity
        if (searchText.equals("")) {

            // The same map object is assigned, not a copy.
            visibleSearchResultsFiltered = visibleSearchResults;
            return;
        }

        String lowerCaseSearchString = searchText.toLowerCase();
        LinkedHashMap <String, ArrayList<ConversationMember> > filtered = new LinkedHashMap<>();

        // loop each group objects
        for (Map.Entry<String, ArrayList<ConversationMember>> eachGroup : visibleSearchResults.entrySet()) {

            String key = eachGroup.getKey();
            ArrayList<ConversationMember> table = eachGroup.getValue();
            ArrayList<ConversationMember> tempThisGroup = new ArrayList<>();

            for (int i = 0; i < table.size(); i++) {

                ConversationMember object = table.get(i);
                // toLowerCase is called on name, so every listed member needs a non-null name.
                if (object.name.toLowerCase().contains(lowerCaseSearchString)) {

                    tempThisGroup.add(object);
                }
            }

            // replace map object with filtered vector of elements
            filtered.put(key, tempThisGroup);
        }

        visibleSearchResultsFiltered = filtered;
    }

    // extract IDs from an ArrayList of ConversationMember
    ArrayList getConversationMemberIdsArrayList(ArrayList<ConversationMember> input) {

        // A raw list of ids in input order; an empty input gives an empty list.
        ArrayList output = new ArrayList();

        for (int i = 0; i < input.size(); i++) {

            output.add(input.get(i).id);
        }

        return output;
    }

    // iterate a vector and add it to the visible results with an optional prefix
    void addGroupsToVisibleResults(ArrayList < LinkedHashMap <String, ArrayList<ConversationMember> > > groups, String prefix) {

        // add each group's labelled entries, skipping labels already shown
        for (int i = 0; i < groups.size(); i++) {

            LinkedHashMap <String, ArrayList<ConversationMember> > group = groups.get(i);
            for (Map.Entry<String, ArrayList<ConversationMember>> entry : group.entrySet()) {

                // Labels are rewritten before the duplicate check: "Me" always becomes "My
                // teachers", and otherwise a non-null prefix is joined with a space, e.g.
                // "Teachers of" and label X give "Teachers of X".
                String label = entry.getKey();

                // my own section
                if (label.equals("Me")) {
                    label = "My teachers";

                } else if (prefix != null) {

                    label = prefix + " " + label;
                }

                ArrayList<ConversationMember> value = entry.getValue();
                // The first section with a given label wins; a later one with the same rewritten
                // label, or one that clashes with a label already added such as Students, is
                // skipped.
                if (!visibleSearchResults.containsKey(label)) {

                    visibleSearchResults.put(label, value);
                }
            }
        }
    }

    void resignKeyboard() {

        // close keyboard
        inputManager.hideSoftInputFromWindow(queryTextSearchView.getWindowToken(), 0);
    }

    /**
     * Flattens the sections into one list, putting a label row built from ConversationMember
     * before each section's members; e.g. Students with A and B, followed by Currently selected
     * with C, gives five rows: label, A, B, label, C.
     */
    ArrayList<ConversationMember> prepareResultsForRecycler(LinkedHashMap <String, ArrayList<ConversationMember> > results) {

        // Vector to return to adapter
        ArrayList<ConversationMember> forRecycler = new ArrayList<>();

        for (Map.Entry<String, ArrayList<ConversationMember>> entry : results.entrySet()) {

            String label = entry.getKey();

            // add a label row for the group
            forRecycler.add(new ConversationMember( "DATA", "DATA", label, 0, null, null));

            // add all elements specific the label based on the current element
            ArrayList<ConversationMember> elements = entry.getValue();
            for (int i = 0; i < elements.size(); i++) {

                forRecycler.add( elements.get(i));
            }
        }

        // return the wraped array
        return forRecycler;
    }

    /**
     * In the about view only the list changes before reloadData rebuilds the screen. In the to
     * view the adapter is also patched directly, with a Currently selected label row inserted
     * before the first selection. Picking someone while searching clears the text and all three
     * server result lists, so the next search starts afresh.
     */
    public void selectRecipient(ConversationMember cell) {

        // if about view, add the item for selection
        if (currentView == CurrentView.about) {

            selectedRecipients.add(cell);

        } else {

            // add the label if this is the first element
            if (selectedRecipients.size() == 0)
                conversationRecipientsAdapter.addItem(new ConversationMember("DATA-SELECTED",
                        "DATA",
                        "Currently selected",
                        0,
                        null,
                        null));

            // add element
            selectedRecipients.add(cell);
            conversationRecipientsAdapter.addItem(cell);

            // refresh the list
            conversationRecipientsAdapter.notifyDataSetChanged();

            // reset the search if there are any search terms
            if (searchText.length() > 0) {

                // reset search
                searchText = "";
                searchResultsTeachers.clear();
                searchResultsStudents.clear();
                searchResultsParents.clear();

                queryTextSearchView.setQuery("", true);
                resignKeyboard();
            }
        }

        // reload data to set the correct map for visible search results
        reloadData();
    }

    /**
     * Removes the first id match from the selection, then the last adapter row with that id, never
     * row 0. If the selection is now empty, the final adapter row is dropped too: with rows label
     * Students, A, label Currently selected, A, row 3 goes first, then the label at row 2. Any
     * search is then reset and reloadData rebuilds.
     */
    public void removeSelection(ConversationMember cell) {

        int position = 0;

        // remove selected element from the selected recipients
        for (int i = 0; i < selectedRecipients.size(); i++)
            if (selectedRecipients.get(i).id.equals(cell.id)) {

                selectedRecipients.remove(i);
                break;
            }

        // search the cell in the adapter and delete it
        // the first row is a label, so position 0 is never removed
        for (int i = 0; i < conversationRecipientsAdapter.getItemCount(); i++) {

            if (conversationRecipientsAdapter.getMemberIdForItemAt(i).equals(cell.id)) {
                position = i;
            }
        }

        // position stays 0 when no row matches, so nothing is removed in that case.
        if (position > 0)
           conversationRecipientsAdapter.removeItemAt(position);

        // remove label if this was last item
        if (selectedRecipients.size() == 0) {

            conversationRecipientsAdapter.removeItemAt(conversationRecipientsAdapter.getItemCount() - 1);
        }

        // refresh the list
        conversationRecipientsAdapter.notifyDataSetChanged();

        // reset the search if there are any search terms
        if (searchText.length() > 0) {

            // reset search
            searchText = "";
            searchResultsTeachers.clear();
            searchResultsStudents.clear();
            searchResultsParents.clear();

            queryTextSearchView.setQuery("", true);
            resignKeyboard();
        }

        // reload data to set the correct map for visible search results
        reloadData();
    }

    /**
     * A configuration change rebuilds the list and repeats only the requests that updateData still
     * finds needed, because forceUpdate is false.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {

        // call super
        super.onConfigurationChanged(config);

        // refresh data
        updateData(false);
    }
}
