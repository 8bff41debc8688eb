package com.zenmevel.epraise.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.ClassnoteActivity;
import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.adapters.ClassnoteAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.Classnote;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Parent;
import com.zenmevel.epraise.model.Student;
import com.zenmevel.epraise.model.UpdateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StudentClassnotesFragment extends LoggedInFragment implements APIResponseInterface, SwipeRefreshLayout.OnRefreshListener {

    private GridView homeworkList;
    private ClassnoteAdapter classnoteAdapter;
    private RadioButton classnotesTodoSegmentOption;
    private RadioButton classnotesCompletedSegmentOption;
    private RadioButton classnotesAllSegmentOption;
    private RadioGroup segmentControl;
    private TextView homeworkInformationTextView;
    /**
     * Set only when the host activity's intent carries a "student" extra; when null, the request
     * has no student_id and the counts go to the logged-in student's own record.
     */
    private Student student;
    /**
     * classnotesTodo and classnotesCompleted are derived from classnotesAll and replaced by new
     * lists on every split, so an adapter holding an old list sees the change only after
     * setClassnotes or reloadData.
     */
    private ArrayList<Classnote> classnotesTodo = new ArrayList<>();
    private ArrayList<Classnote> classnotesCompleted = new ArrayList<>();
    private ArrayList<Classnote> classnotesAll = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Null until onCreateOptionsMenu runs, which is why updateView returns early before then.
     */
    private MenuItem addIcon;

    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is not called for the fragment, and the add icon
        // never appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.homework_view,
                container, false);

        homeworkList = view.findViewById(R.id.homeworkList);
        segmentControl = view.findViewById(R.id.segment_group);
        classnotesTodoSegmentOption = view.findViewById(R.id.segment_one);
        classnotesCompletedSegmentOption = view.findViewById(R.id.segment_two);
        classnotesAllSegmentOption = view.findViewById(R.id.segment_three);
        homeworkInformationTextView = view.findViewById(R.id.textViewNoHomeworkMessage);
        swipeRefresh = view.findViewById(R.id.hw_swipe_refresh_layout);

        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void setupView() {
        Intent intent = getActivity().getIntent();

        if (intent.hasExtra("student")) {
            student = (Student )intent.getSerializableExtra("student");
        }

        // The second registration replaces this one; both lead to updateData(true).
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                updateData(true);
            }
        });

        // Switching segment only rebuilds the grid from the cached lists (no forced request) and
        // then refreshes the empty or loading message.
        segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged
                    (RadioGroup group,int checkedId) {
                updateData(false);
                updateHomeworkInformationTextView();
            }
        });
        classnotesTodoSegmentOption.setText("Todo");
        classnotesCompletedSegmentOption.setText("Completed");

        // Only two segments are used, so the third is hidden.
        classnotesAllSegmentOption.setVisibility(View.GONE);
        classnotesTodoSegmentOption.setChecked( true );

        super.setupView();
    }

    public void updateView() {
        if (addIcon == null) {
            return;
        }

        // The add action is offered only to student users; everyone else gets it hidden and
        // disabled.
        if (EpraiseApp.user.type.equals("student") ) {
            addIcon.setVisible(true);
            addIcon.setEnabled(true);
        } else {
            addIcon.setVisible(false);
            addIcon.setEnabled(false);
        }

        super.updateView();
    }

    /**
     * The grid is rebuilt from cached data first so something shows at once. A request goes out
     * only when classnotes are stale or forceUpdate is true, and dataUpdateRequestedFor records
     * that it is pending.
     */
    public void updateData(boolean forceUpdate) {
        if (swipeRefresh!=null)  {
            swipeRefresh.setRefreshing(true);
        }

        reloadData();

        if (!requiresDataUpdateFor(ContentType.classnotes) && !forceUpdate) {
            swipeRefresh.setRefreshing(false);
        } else { // if we need to reload data
            HashMap<String, String> params = new HashMap<>();
            if (student != null) {
                // student_id is sent only when a specific student is being viewed.
                params.put("student_id", String.valueOf(student.id));
            }
            api.request("get_classnotes", params,EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name,EpraiseApp.user.username);
            dataUpdateRequestedFor(ContentType.classnotes);
        }
        super.updateData(forceUpdate);
    }

    /**
     * Only a successful "get_classnotes" reply changes the lists; the spinner is stopped whatever
     * the status or request name.
     */
    public void didReceiveAPIResponse(String requestName, APIResponse response) {
        super.didReceiveAPIResponse(requestName, response);
        if (response.status) {
            if (requestName.equals("get_classnotes")) {
                classnotesAll = Classnote.classnotesWithAPIResponse(response);
                // Marking the data as received before updating the message lets it show the
                // empty-list text instead of "Loading...", and the re-split must come before
                // reloadData so the new adapter gets the fresh lists.
                dataUpdateReceivedFor(ContentType.classnotes);
                updateClassnoteArrays();
                reloadData();
                updateHomeworkInformationTextView();
            }
        }

        if (swipeRefresh.isRefreshing())  {
            swipeRefresh.setRefreshing(false);
        }
    }

    public void onRefresh() {
        updateData(true);
    }

    public void didUploadFile(Integer classnoteId) {
        didSubmitWorkForClassnote(classnoteId);
    }

    public void didCompleteForm(Integer classnoteId) {
        didSubmitWorkForClassnote(classnoteId);
    }

    /**
     * Marks the first classnote with a matching id as handed in and shows a toast; with no match
     * there is no toast, but the lists are still re-split.
     */
    public void didSubmitWorkForClassnote(int classnoteId) {

        for (int i = 0; i < classnotesAll.size(); i++) {
            if (classnotesAll.get(i).id == classnoteId) {
                classnotesAll.get(i).handed_in_status = true;
                Toast.makeText(getActivity(), "Handed in", Toast.LENGTH_LONG).show();
                break;
            }
        }
        updateClassnoteArrays();
    }

    private void updateClassnoteArrays() {
        classnotesCompleted = new ArrayList<>();
        classnotesTodo = new ArrayList<>();
        for (int i = 0; i < classnotesAll.size(); i++) {
            Classnote classnote = classnotesAll.get(i);
            if (classnote.complete_status || classnote.handed_in_status) {
                classnotesCompleted.add(classnote);
            } else if (!classnote.complete_status && !classnote.handed_in_status) {
                classnotesTodo.add(classnote);
            }
        }
        updateStudentHomeworksDue();
    }

    /**
     * The adapter is cleared and a new one built for whichever segment is checked. The click
     * listener is set only for a non-empty list, and it opens ClassnoteActivity with request code
     * 2 only when the logged-in user's id equals the classnote's student.
     */
    void reloadData() {
        homeworkList.setAdapter(null);

        if ( classnotesTodoSegmentOption.isChecked() ) {
            classnoteAdapter = new ClassnoteAdapter( classnotesTodo, EpraiseApp.user.type , this , 0);
        } else if ( classnotesCompletedSegmentOption.isChecked()) {
            classnoteAdapter = new ClassnoteAdapter( classnotesCompleted, EpraiseApp.user.type ,this , 0);
        }

        homeworkList.setAdapter( classnoteAdapter );
        ArrayList<Classnote> classnotes;
        if ( classnotesTodoSegmentOption.isChecked() ) {
            classnotes = classnotesTodo;
        } else {
            classnotes = classnotesCompleted;
        }

        if (classnotes.size()>0) {
            // The list is captured at this moment, so clicks keep indexing it until the next
            // reloadData installs a new listener.
            final ArrayList<Classnote> finalClassnotes = classnotes;
            homeworkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {

                    Classnote classnote = finalClassnotes.get(position);

                    if( EpraiseApp.user.id == classnote.student) {
                        Intent i = new Intent(getContext(), ClassnoteActivity.class);
                        i.putExtra("classnote", finalClassnotes.get(position));
                        startActivityForResult(i, 2);
                    }
                }
            });
        }
    }

    /**
     * Three states: "Loading..." before any classnotes reply, an empty message when the current
     * adapter has no rows, otherwise hidden.
     */
    void updateHomeworkInformationTextView() {
        if (!hasReceivedDataUpdateFor(ContentType.classnotes)) {
            homeworkInformationTextView.setVisibility(View.VISIBLE);
            homeworkInformationTextView.setText("Loading...");
        } else if (classnoteAdapter.getCount()==0 ) {
            homeworkInformationTextView.setVisibility(View.VISIBLE);
            homeworkInformationTextView.setText("No classnotes found. Pull down to check again");
        } else {
            homeworkInformationTextView.setVisibility(View.GONE);
        }
    }

    public void updateStudentHomeworksDue()  {

        if (student != null) {

            if (EpraiseApp.user.type.equals("parent") && EpraiseApp.user.parent.children != null) {

                // This local variable shadows the field, so this.student is the one from the
                // intent.
                Student student =  Parent.getChild(this.student.id);
                if (student != null) {
                    if (student.notification_counts != null) {
                        student.notification_counts.put(ContentType.classnotes, classnotesTodo.size());
                    } else {
                        Map<ContentType, Integer> notificationCounts = new HashMap<>();
                        notificationCounts.put(ContentType.classnotes, classnotesTodo.size());
                        student.notification_counts = notificationCounts;
                    }
                    student.homework_due = classnotesTodo.size();
                }
            }
        } else {
            if (EpraiseApp.user.type.equals("student")) {

                if (EpraiseApp.user.student.notification_counts != null) {
                    EpraiseApp.user.student.notification_counts.put(ContentType.classnotes, classnotesTodo.size());
                } else {
                    Map<ContentType, Integer> notificationCounts = new HashMap<>();
                    notificationCounts.put(ContentType.classnotes, classnotesTodo.size());
                    EpraiseApp.user.student.notification_counts = notificationCounts;
                }

                EpraiseApp.user.student.homework_due = classnotesTodo.size();
                setNotificationBadges();
            }
        }
    }


    public void changeHomeworkStatus( final Classnote cn ) {
        HashMap<String, String> params = new HashMap<>();
        params.put("classnote", String.valueOf(cn.id));
        if (cn.complete_status) {
            api.request("mark_homework_incomplete", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name,EpraiseApp.user.username);
        } else {
            api.request("mark_homework_complete", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name,EpraiseApp.user.username);
        }

        cn.setCompleteStatus(!cn.complete_status);
        classnoteAdapter.notifyDataSetChanged();

        updateClassnoteArrays();
        new Handler().postDelayed(new Runnable(){
            public void run() {
                if (classnotesTodoSegmentOption.isChecked() ) {
                    classnoteAdapter.setClassnotes(classnotesTodo);
                } else if (classnotesCompletedSegmentOption.isChecked()) {
                    classnoteAdapter.setClassnotes(classnotesCompleted);
                }
                classnoteAdapter.notifyDataSetChanged();
            }
        }, 500);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        getActivity().getMenuInflater().inflate(R.menu.done_top_menu, menu);

        // The add icon is taken to be the menu's first item; only students see it.
        addIcon = menu.getItem(0);
        addIcon.setIcon(R.drawable.bb_add);
        addIcon.setVisible(EpraiseApp.user.type.equals("student"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add_new:
                Intent i = new Intent(getActivity(), ClassnoteActivity.class);
                startActivityForResult(i, 2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * For request code 2 with RESULT_OK: insert expires the classnotes data so the final
     * updateData refetches, update replaces entries with the same id in the current segment's
     * list and in classnotesAll, and delete removes them from both. updateData(false) runs for every
     * result, including cancelled ones.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            Activity parentActivity = getActivity();
            if (resultCode == Activity.RESULT_OK) {
                // The launched activity must return an "updateType" extra, plus a serialized
                // "classnote" for update and delete.
                UpdateType updateType = (UpdateType)data.getExtras().get("updateType");

                ArrayList<Classnote> classnotesToUpdate;
                if (classnotesTodoSegmentOption.isChecked()) {
                    classnotesToUpdate = classnotesTodo;
                } else {
                    classnotesToUpdate = classnotesCompleted;
                }

                switch (updateType) {
                    case insert:
                        expireDataFor(ContentType.classnotes);
                        break;
                    case update:
                        Classnote classnoteToUpdate =   (Classnote)data.getExtras().getSerializable("classnote");
                        for (int i = 0; i < classnotesToUpdate.size(); i++) {
                            if (classnoteToUpdate.id == classnotesToUpdate.get(i).id) {
                                classnotesToUpdate.set(i,classnoteToUpdate);
                            }
                        }
                        for (int i = 0; i < classnotesAll.size(); i++) {
                            if (classnoteToUpdate.id == classnotesAll.get(i).id) {
                                classnotesAll.set(i,classnoteToUpdate);
                            }
                        }
                        break;
                    case delete:
                        Classnote classnoteToDelete =   (Classnote)data.getExtras().getSerializable("classnote");
                        for (int i = 0; i < classnotesToUpdate.size(); i++) {
                            if (classnotesToUpdate.get(i).id == classnoteToDelete.id) {
                                classnotesToUpdate.remove(i);
                            }
                        }
                        for (int i = 0; i < classnotesAll.size(); i++) {
                            if (classnotesAll.get(i).id == classnoteToDelete.id) {
                                classnotesAll.remove(i);
                            }
                        }
                        break;
                }
            }
        }
        updateData(false);
    }

    public void onResumeAllowed() {
        super.onResumeAllowed();
    }

}
