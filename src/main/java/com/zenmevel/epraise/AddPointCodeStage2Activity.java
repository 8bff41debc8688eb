/*
 * Walks the user through choosing a teacher, then a subject when the school records subjects
 * manually, then a point category. It returns those choices, with the code, to the activity that
 * started it. currentView drives every step: updateData redraws the grid for it and asks the
 * server for teachers or subjects, and didReceiveAPIResponse stores the list and redraws. Each
 * grid click stores one choice, moves currentView on and calls updateData again. The category
 * click ends the screen with RESULT_OK and the four values as extras.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zenmevel.epraise.adapters.SelectableCategoryAdapter;
import com.zenmevel.epraise.adapters.SelectableSubjectsAdapter;
import com.zenmevel.epraise.adapters.SelectableTeacherAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.SelectableTeacher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AddPointCodeStage2Activity extends LoggedInActivity implements APIResponseInterface {
    private TextView title;
    private GridView gridView;
    /**
     * Replaced whole by each get_teachers reply. Click positions index into it, so it has to match
     * the adapter currently on the grid.
     */
    private ArrayList<SelectableTeacher> teacherList = new ArrayList<>();
    /**
     * Final, and refilled in place by get_subjects replies.
     */
    private final ArrayList<String> subjectList = new ArrayList<>();
    private String code;
    /**
     * Teacher id as a string, so an id of 42 becomes "42". subject stays null when its step is
     * skipped and is returned as an empty string.
     */
    private String teacher;
    private String subject;
    private String category;
    /**
     * setupView sets this to teacher again, so every fresh setup starts at the first step.
     */
    private AddPointCodeStage2Activity.CurrentView currentView;

    public AddPointCodeStage2Activity() {
        this.currentView = AddPointCodeStage2Activity.CurrentView.teacher;
    }

    public void setupView() {
        Intent intent = this.getIntent();
        if(intent.hasExtra("code")) {
            this.code = intent.getStringExtra("code");
        }

        this.setContentView(R.layout.add_code_stage_2);
        this.title = (TextView)this.findViewById(R.id.pontCodeStageTwoTiltleTextView);
        this.gridView = (GridView)this.findViewById(R.id.pointCodeStageTwoGridView);
        this.setTitle(this.code);
        this.currentView = AddPointCodeStage2Activity.CurrentView.teacher;
        super.setupView();
    }

    public void updateView() {
        super.updateView();
    }

    /**
     * Redraws first, so the grid shows the current step at once with whatever list is already
     * held, then requests the list for that step. The category step sends no request, because its
     * list comes from the school already held in memory. ignoreCache only reaches the base class,
     * so the first two steps send a request on every call.
     */
    public void updateData(boolean ignoreCache) {
        this.reloadData();
        if(this.currentView == AddPointCodeStage2Activity.CurrentView.teacher) {
            this.api.request("get_teachers", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        } else if(this.currentView == AddPointCodeStage2Activity.CurrentView.subject) {
            this.api.request("get_subjects", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        }

        super.updateData(ignoreCache);
    }

    /**
     * A failed reply leaves the lists and the grid as they were. If the data array cannot be read,
     * the old subject list is kept. If an entry fails partway, the loop stops and keeps the
     * entries added before it.
     */
    public void didReceiveAPIResponse(String asyncTaskName, APIResponse response) {
        if(response.status) {
            switch(asyncTaskName) {
                case "get_teachers":
                    this.teacherList = SelectableTeacher.selectableTeacherWithAPIResponse(response);
                    break;
                case "get_subjects":
                    try {
                        JSONArray jsonArray = response.json.getJSONArray("data");
                        // Each reply (one per resume on this step) replaces the list.
                        this.subjectList.clear();

                        for(int i = 0; i < jsonArray.length(); ++i) {
                            this.subjectList.add(jsonArray.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }

            // Redraws whatever step is current, which may not be the step this reply was for.
            this.reloadData();
        }

        super.didReceiveAPIResponse(asyncTaskName, response);
    }

    void reloadData() {
        // Detaches the old adapter before the switch sets the one for the current step. Each case
        // also replaces the click listener.
        this.gridView.setAdapter(null);
        switch(this.currentView) {
            case teacher:
                this.title.setText("Select a teacher");
                SelectableTeacherAdapter adapter = new SelectableTeacherAdapter(this.teacherList);
                this.gridView.setAdapter(adapter);
                this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AddPointCodeStage2Activity.this.teacher = String.valueOf(AddPointCodeStage2Activity.this.teacherList.get(position).id);
                        // Without manual subjects, the subject step is skipped and subject stays
                        // null.
                        if(EpraiseApp.user.school.record_subjects_manually) {
                            AddPointCodeStage2Activity.this.currentView = AddPointCodeStage2Activity.CurrentView.subject;
                        } else {
                            AddPointCodeStage2Activity.this.currentView = AddPointCodeStage2Activity.CurrentView.category;
                        }

                        AddPointCodeStage2Activity.this.updateData(true);
                    }
                });
                break;
            case subject:
                this.title.setText("Select a subject");
                SelectableSubjectsAdapter subjectsAdapter = new SelectableSubjectsAdapter(this.subjectList);
                this.gridView.setAdapter(subjectsAdapter);
                this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AddPointCodeStage2Activity.this.subject = AddPointCodeStage2Activity.this.subjectList.get(position);
                        AddPointCodeStage2Activity.this.currentView = AddPointCodeStage2Activity.CurrentView.category;
                        AddPointCodeStage2Activity.this.updateData(true);
                    }
                });
                break;
            case category:
                this.title.setText("Select a category");
                // Final so the click listener can index the same list the adapter was built from.
                final ArrayList<String> pointCategories = EpraiseApp.user.school.getPointCategories(false, true);
                SelectableCategoryAdapter categoryAdapter = new SelectableCategoryAdapter(pointCategories);
                this.gridView.setAdapter(categoryAdapter);
                this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AddPointCodeStage2Activity.this.category = pointCategories.get(position);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("teacher", AddPointCodeStage2Activity.this.teacher);
                        returnIntent.putExtra("subject", AddPointCodeStage2Activity.this.subject != null?AddPointCodeStage2Activity.this.subject:"");
                        returnIntent.putExtra("category", AddPointCodeStage2Activity.this.category);
                        returnIntent.putExtra("code", AddPointCodeStage2Activity.this.code);
                        // The first screen requires RESULT_OK before it claims the point.
                        AddPointCodeStage2Activity.this.setResult(RESULT_OK, returnIntent);
                        AddPointCodeStage2Activity.this.finish();
                    }
                });
        }

    }

    /**
     * Requests the list for the current step again. In the category step it only redraws.
     */
    public void onRefresh() {
        this.updateData(true);
    }

    /**
     * Visited in this order. subject is only reached when record_subjects_manually is true.
     */
    private static enum CurrentView {
        teacher,
        subject,
        category;

        private CurrentView() {
        }
    }
}
