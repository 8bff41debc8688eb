/*
 * Searches students or classes through the API as the user types, with a two-option control that
 * chooses which one. activeContentType holds that choice and decides the request, the parsing, the
 * adapter and where a tap leads. While the query is shorter than two characters, the grid shows
 * recently chosen students or classes instead of results. Tapping a student opens
 * AwardStudentActivity under request code 1, and an OK result adds that student to the recents.
 * Tapping a class adds it to the recents and opens GroupActivity.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import com.zenmevel.epraise.adapters.SearchAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Group;
import com.zenmevel.epraise.model.GroupMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends LoggedInActivity {

    private SearchView searchView;
    private RadioGroup segmentControl;
    private RadioButton studentSegmentOption;
    private RadioButton groupSegmentOption;
    private ContentType activeContentType;
    private GridView searchResultsGridView;
    private SearchAdapter searchAdapter;
    private InputMethodManager inputMethodManager;
    private GroupMember selectedStudent;
    private Group selectedGroup;

    private final ArrayList<GroupMember> studentsRecentlySelected = new ArrayList<GroupMember>();
    private final ArrayList<Group> groupsRecentlySelected = new ArrayList<Group>();

    private ArrayList<GroupMember> students = new ArrayList<GroupMember>();
    private ArrayList<Group> groups = new ArrayList<Group>();

    public void setupView() {
        activeContentType = ContentType.search;
        setContentView(R.layout.search_view);
        searchView =  findViewById(R.id.searchTextInputSearchView);
        searchResultsGridView = findViewById(R.id.studentSearchResultsGridView);
        segmentControl = findViewById(R.id.segment_group);
        studentSegmentOption = findViewById(R.id.segment_one);
        groupSegmentOption = findViewById(R.id.segment_two);
        inputMethodManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        // The student option is checked before the change listener is attached, so setup triggers
        // no search.
        studentSegmentOption.setChecked(true);
        activeContentType = ContentType.students;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // forceUpdate is true only for queries of two or more characters. updateData
                // checks the query length again on its own.
                updateData(newText.length() > 1 ? true : false);
                return false;
            }
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setContentType();
                updateData(true);
            }
        });
        searchResultsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights the tapped cell. The adapter item is cast to a student or a class
                // according to activeContentType.
                view.setBackgroundColor(getResources().getColor(R.color.color_blue_light));
                if (activeContentType == ContentType.students) {
                    selectedStudent = (GroupMember) searchAdapter.getItem(position);
                } else if (activeContentType == ContentType.classes) {
                    selectedGroup = (Group) searchAdapter.getItem(position);
                }
                prepareForSegue();
            }
        });
        setTitle("Search");
        super.setupView();
    }
    public void updateView() {
        updateSegments();
        hideSoftKeyboard();
        super.updateView();
    }

    public void updateData(boolean forceUpdate){
        // A query of two or more characters sends "student_search", or "class_search" for any
        // other content type, and the results arrive in didReceiveAPIResponse.
        if (searchView.getQuery().length() > 1) {
            Map<String, String> apiParameters = new HashMap<>();
            apiParameters.put("query", searchView.getQuery().toString());
            if (activeContentType == ContentType.students) {
                api.request("student_search", apiParameters, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            } else {
                api.request("class_search", apiParameters, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            }
        } else {
            // students and groups now point to the recents lists themselves, not to copies, so the
            // grid shows the recents directly.
            students = studentsRecentlySelected;
            groups = groupsRecentlySelected;
            reloadData();
        }
        super.updateData(forceUpdate);
    }
    public void didReceiveAPIResponse(String request, APIResponse response){
        if (response.status) {
            if (request.equals("student_search")) {
                students = GroupMember.groupMemberWithAPIResponse(response);
            } else {
                groups = Group.classesWithAPIResponse(response);
            }
            reloadData();
        }
        super.didReceiveAPIResponse(request, response);
    }
    void reloadData() {
        searchResultsGridView.setAdapter(null);
        if (activeContentType == ContentType.students) {
            searchAdapter = new SearchAdapter(students);
        } else {
            searchAdapter = new SearchAdapter(groups);
        }
        searchResultsGridView.setAdapter(searchAdapter);
    }
    void updateSegments() {
        // Both options are detached and the listener is removed first, so setChecked below
        // restores the current choice without firing a new search.
        segmentControl.removeAllViews();
        segmentControl.setOnCheckedChangeListener(null);
        studentSegmentOption.setText("Student");
        if (activeContentType == ContentType.students) {
            studentSegmentOption.setChecked(true);
        }
        segmentControl.addView(studentSegmentOption);
        groupSegmentOption.setText("Classes");
        if (activeContentType == ContentType.classes) {
            groupSegmentOption.setChecked(true);
        }
        segmentControl.addView(groupSegmentOption);
        segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setContentType();
                updateData(true);
            }
        });
        // Both options are always added back, so the count is 2 and the control is shown.
        if (segmentControl.getChildCount() > 1) {
            segmentControl.setVisibility(View.VISIBLE);
        } else {
            segmentControl.setVisibility(View.GONE);
        }
    }
    void setContentType() {
        // Any state other than the student option being checked counts as classes.
        if (studentSegmentOption.isChecked() == true ) {
            activeContentType = ContentType.students;
        } else {
            activeContentType = ContentType.classes;
        }
    }
    void hideSoftKeyboard(){
        if (searchView != null) {
            inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(),0);
        }
    }
    void prepareForSegue() {
        if (activeContentType == ContentType.students) {
            Intent intent = new Intent(this, AwardStudentActivity.class);
            ArrayList<GroupMember> members = new ArrayList<GroupMember>();
            members.add(selectedStudent);
            intent.putExtra("students", members);
            selectedStudent = null;
            // Clearing the query fires onQueryTextChange with "", which shows the recents before
            // the award screen opens.
            searchView.setQuery("", true);
            updateData(true);
            startActivityForResult(intent, 1);
        } else {
            if (groupsRecentlySelected.size() > 0) {
                // On Android N and later, a class already in the recents is removed and then put
                // at the front, so [A, B] becomes [B, A] when B is chosen. On older versions only
                // the first entry is compared, so choosing B gives [B, A, B].
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    groupsRecentlySelected.removeIf(group -> group.id == selectedGroup.id);
                    groupsRecentlySelected.add(0, selectedGroup);
                } else {
                    if (groupsRecentlySelected.get(0).id != selectedGroup.id) {
                        groupsRecentlySelected.add(0, selectedGroup);
                    }
                }
            } else {
                groupsRecentlySelected.add(0, selectedGroup);
            }
            Intent intent = new Intent(this, GroupActivity.class);
            intent.putExtra("group", selectedGroup);
            // The selection is cleared only after the recents update and the extra, because both
            // read it.
            selectedGroup = null;
            searchView.setQuery("", true);
            updateData(true);
            // Started without a result request, so returning from the class screen does not pass
            // through onActivityResult.
            startActivity(intent);
        }
    }
    @Override
    public void onActivityResult(int  requestCode, int resultCode,  Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (requestCode == 1){
            if (resultCode == RESULT_OK){
                // The award screen sends back a "students" list, and only its first member is
                // added to the recents. The same front-insert rules as for classes apply.
                ArrayList<GroupMember> members = (ArrayList<GroupMember>) resultIntent.getExtras().get("students");
                if (studentsRecentlySelected.size() > 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        studentsRecentlySelected.removeIf(groupMember -> groupMember.id == members.get(0).id);
                        studentsRecentlySelected.add(0, members.get(0));
                    } else {
                        if (studentsRecentlySelected.get(0).id != members.get(0).id) {
                            studentsRecentlySelected.add(0, members.get(0));
                        }
                    }
                } else {
                    studentsRecentlySelected.add(0, members.get(0));
                }
                // Refreshes the grid so that, when the query is short, the updated recents are
                // shown.
                updateData(false);
            }
        }
    }
}
