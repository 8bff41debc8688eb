/*
 * Shows one kind of school record for one student, for the logged-in user, or for a teacher's own
 * activity, as a scrolling list or as summary charts. The record kind can be points, demerits,
 * interventions, attendance, documents, assessment marks, purchases, leaderboard, live stream,
 * fixtures or class-note attachments. setupView reads the launch extras and binds the views,
 * updateSegments decides between list and summary mode, and updateData sends one API request
 * chosen by the content type and the user type. didReceiveAPIResponse either replaces listItems or
 * updates the chart data held on the student or teacher model, and reloadData then rebuilds the
 * RecyclerView adapter and layout manager. activeContentType must arrive as an extra before
 * setupView runs, since setTitle and setSummaryCharts switch on it and a switch on a null enum
 * throws.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.adapters.ListAdapter;
import com.zenmevel.epraise.adapters.ProfileAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ActivitySession;
import com.zenmevel.epraise.model.AttendanceMark;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Demerit;
import com.zenmevel.epraise.model.Document;
import com.zenmevel.epraise.model.File;
import com.zenmevel.epraise.model.Intervention;
import com.zenmevel.epraise.model.LeaderboardStudent;
import com.zenmevel.epraise.model.LiveStreamItem;
import com.zenmevel.epraise.model.Mark;
import com.zenmevel.epraise.model.Point;
import com.zenmevel.epraise.model.ProfileViewItem;
import com.zenmevel.epraise.model.Purchase;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;
import com.zenmevel.epraise.model.Student;
import com.zenmevel.epraise.model.Subject;
import com.zenmevel.epraise.model.ValueWithLabel;
import com.zenmevel.epraise.util.GridSpacingItemDecoration;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reused for both modes: list mode binds listItems through ListAdapter, summary mode binds
 * summaryCharts through ProfileAdapter, and a pair of segments flips between the two for record
 * kinds that have both forms.
 */
public class ListSummaryActivity extends LoggedInActivity implements APIResponseInterface, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Selects which adapter reloadData installs; summary uses chart cells in a grid, list uses one
     * row per record.
     */
    private enum CurrentView { list, summary }

    private RecyclerView recyclerView;
    private SwipeRefreshLayout listSummarySwipeRefreshLayout, noItemsSwipeRefreshLayout;

    private LinearLayout listSummaryItemsLinearLayout, noItemsLinearLayout, segmentControlLayout;
    private RadioGroup segmentControl;
    private RadioButton listViewSegmentOption, summaryViewSegmentOption;
    private TextView noItemsMessageTextView;

    /**
     * Stays null until updateSegments or setContentType assigns it; while null, reloadData
     * installs no adapter and only resets the layout manager.
     */
    private CurrentView currentView;
    /**
     * Controls every decision here: the request sent, the parser used, the title, the click action
     * and whether segments appear. setContentType flips it between each list type and its summary
     * partner.
     */
    private ContentType activeContentType;
    /**
     * parentItemId is read only for classnoteAttachments and activityId only for activitySessions;
     * each must be present for its type, because updateData calls toString on it.
     */
    private Integer parentItemId, activityId;
    /**
     * Raw list whose element type depends on activeContentType (Point, Demerit, Mark, File and so
     * on). Each successful history response replaces the whole list, and the click handler casts
     * its elements back to that type.
     */
    private ArrayList listItems = new ArrayList();
    /**
     * Final, so the same list is cleared and refilled in place by setSummaryCharts each time it
     * runs.
     */
    private final ArrayList<ProfileViewItem> summaryCharts = new ArrayList<>();

    /**
     * Null means the screen shows the logged-in user's own data (a student's own record, or a
     * teacher's own totals).
     */
    private Student student;
    /**
     * When set, its name is sent as the subject filter and, for assessmentMarks, used as the
     * title; when null the filter is sent as an empty string.
     */
    private Subject subject;

    /**
     * Reads all optional extras before inflating the layout, binds the views, then builds summary
     * charts from any data already held on the models. super.setupView is called last so that
     * every field it may touch is already assigned.
     */
    @Override
    public void setupView() {
        // get student if passed (if none is passed then assume logged in user is a student or a teacher showing themselves)
        Intent intent = getIntent();

        if (intent.hasExtra("student")) {
            // A student passed here turns every request below into a per-student request, even
            // when the user is a teacher.
            student = (Student) intent.getSerializableExtra("student");
        }

        if (intent.hasExtra("subject")) {
            subject = (Subject) intent.getSerializableExtra("subject");
        }

        if (intent.hasExtra("parentItemId")) {
            // Stored as a Serializable extra, so it is read back with getSerializableExtra and
            // cast to Integer.
            parentItemId = (Integer) intent.getSerializableExtra("parentItemId");
        }

        if (intent.hasExtra("activity")) {
            activityId = (Integer) intent.getSerializableExtra("activity");
        }

        if (intent.hasExtra("activeContentType")) {
            activeContentType = (ContentType) intent.getSerializableExtra("activeContentType");
        }

        setContentView(R.layout.list_summary_view);

        listSummaryItemsLinearLayout = (LinearLayout)findViewById(R.id.itemsLayout);
        noItemsLinearLayout = (LinearLayout)findViewById(R.id.noItemsLayout);

        // Starts with the items area visible; reloadData swaps these two layouts once it knows
        // whether there is anything to show.
        noItemsLinearLayout.setVisibility(View.GONE);
        listSummaryItemsLinearLayout.setVisibility(View.VISIBLE);

        segmentControlLayout = (LinearLayout)findViewById(R.id.segment_control_layout);

        segmentControl = (RadioGroup)findViewById(R.id.segment_group);
        listViewSegmentOption = (RadioButton)findViewById(R.id.segment_one);
        summaryViewSegmentOption = (RadioButton)findViewById(R.id.segment_two);
        // Only two segments (List and Summary) are used on this screen, so the third option in the
        // shared layout is hidden.
        findViewById(R.id.segment_three).setVisibility(View.GONE);

        recyclerView = (RecyclerView)findViewById(R.id.itemsRecyclerView);
        listSummarySwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.listSummaryRefresh);
        noItemsSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.noItemsRefresh);
        noItemsMessageTextView = (TextView)findViewById(R.id.noItemsLabel);

        // Needs activeContentType already set, since setTitle switches on it.
        setTitle();
        listViewSegmentOption.setText("List");
        summaryViewSegmentOption.setText("Summary");

        // No adapter until data is loaded, so nothing stale is drawn from an earlier state.
        recyclerView.setAdapter(null);
        recyclerView.setHasFixedSize(false);
        // Both the list and the empty-state containers can be pulled to refresh; each forces a
        // reload so the server is asked again even if the data is already current.
        listSummarySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ListSummaryActivity.this.updateData(true);
            }
        });

        noItemsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ListSummaryActivity.this.updateData(true);
            }
        });

        // Fills summaryCharts from data already cached on the student or teacher model and sets
        // the empty-state message for summary types, so a summary can display before any response
        // comes back.
        setSummaryCharts();
        super.setupView();
    }

    /**
     * Rebuilds the segment control on every view update, which also fixes currentView for the
     * current content type.
     */
    @Override
    public void updateView() {
        updateSegments();
        super.updateView();
    }

    /**
     * Starts the refresh spinners and redraws with whatever data is held, then returns early when
     * the inherited check says this content type is current and no refresh is forced. Otherwise it
     * picks exactly one request from the content type, the user type and whether a student was
     * passed. The response arrives later in didReceiveAPIResponse, which clears the spinners
     * again.
     */
    @Override
    public void updateData(boolean forceRefresh) {
        this.listSummarySwipeRefreshLayout.setRefreshing(true);
        this.noItemsSwipeRefreshLayout.setRefreshing(true);
        // Redraws immediately from held data, so switching between list and summary shows
        // something before the network answers.
        reloadData();

        // Example: switching back to a points list that was already fetched, with forceRefresh
        // false, sends no request and just stops the spinners.
        if (!requiresDataUpdateFor(activeContentType) && !forceRefresh) {
            this.listSummarySwipeRefreshLayout.setRefreshing(false);
            this.noItemsSwipeRefreshLayout.setRefreshing(false);
            super.updateData(forceRefresh);
            return;
        }

        HashMap<String, String> params = new HashMap<>();

        // Teacher-wide branch: no student was passed and the user is not a student. Only a
        // "teacher" user gets requests here, and only for the six points, demerits and
        // interventions types, all sent without parameters; any other user type falls through to
        // the type-independent requests below.
        if ((student == null) && (!EpraiseApp.user.type.equals("student"))) {
            if (EpraiseApp.user.type.equals("teacher")) {
                if (activeContentType.equals(ContentType.points)) {
                    api.request("get_points_history_teacher", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                } else if (activeContentType == ContentType.pointsSummary) {
                    api.request("get_points_summary_teacher", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
                } else if (activeContentType == ContentType.demerits) {
                    api.request("get_demerits_history_teacher", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
                } else if (activeContentType == ContentType.demeritsSummary) {
                    api.request("get_demerits_summary_teacher", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
                } else if (activeContentType == ContentType.interventions) {
                    api.request("get_interventions_history_teacher", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
                } else if (activeContentType == ContentType.interventionsSummary) {
                    api.request("get_interventions_summary_teacher", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
                }
            }
        } else {
            // The local variable shadows the field: it is the passed student when there is one,
            // otherwise the logged-in student's own record.
            Student student = (this.student == null) ? EpraiseApp.user.student : this.student;
            Integer studentId = student.id;
            params.put("student_id", String.valueOf(studentId));
            // A missing subject is sent as an empty string, so the "subject" key is always present
            // in the parameters.
            String subjectString = subject != null ? subject.subject : "";
            params.put("subject", subjectString);

            // Same six record types as the teacher branch plus attendance, documents and
            // assessment marks, all sent with student_id and subject.
            if (activeContentType == ContentType.points) {
                api.request("get_points_history", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            } else if (activeContentType == ContentType.pointsSummary) {
                api.request("get_points_summary", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            } else if (activeContentType == ContentType.demerits) {
                api.request("get_demerits_history", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            } else if (activeContentType == ContentType.demeritsSummary) {
                api.request("get_demerits_summary", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            } else if (activeContentType == ContentType.interventions) {
                api.request("get_interventions_history", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            } else if (activeContentType == ContentType.interventionsSummary) {
                api.request("get_interventions_summary", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            } else if (activeContentType == ContentType.attendance) {
                api.request("get_attendance_history", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            } else if (activeContentType == ContentType.attendanceSummary) {
                api.request("get_attendance_summary", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            } else if (activeContentType == ContentType.documents) {
                api.request("get_documents", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            } else if (activeContentType == ContentType.subjectsWithAssessmentMarks) {
                api.request("get_student_assessment_mark_count_by_subject", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            } else if (activeContentType == ContentType.assessmentMarks) {
                api.request("get_student_assessment_marks", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username );
            }
        }

        // These requests sit outside the student/teacher branches, so they are sent whatever the
        // user type and whether or not a student was passed.
        if (activeContentType == ContentType.liveStreamItems) {
            api.request("get_live_stream_school", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        }

        if (activeContentType == ContentType.leaderboardStudents) {
            api.request("get_student_leaderboard", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        }

        if (activeContentType == ContentType.purchases) {
            api.request("get_purchase_history", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        }

        if (activeContentType == ContentType.activitySessions) {
            // Adds to the same params map, which already holds student_id and subject if the
            // student branch ran.
            params.put("activity", activityId.toString());
            api.request("get_activity_sessions", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        }

        if (activeContentType == ContentType.classnoteAttachments) {
            params.put("classnote", parentItemId.toString());
            api.request("get_classnote_attachments", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        }

        // Marks the request as pending for the inherited tracking; the matching
        // dataUpdateReceivedFor call is made when the response arrives.
        dataUpdateRequestedFor(activeContentType);

        super.updateData(forceRefresh);
    }

    /**
     * Stops both spinners whatever the outcome. On success it maps the request name to a parser:
     * history requests replace listItems, while summary requests write chart data onto the student
     * or teacher model and rebuild summaryCharts. Each branch then records that its content type
     * has been received. On failure nothing is changed or redrawn, but the response is still
     * passed to the superclass.
     */
    @Override
    public void didReceiveAPIResponse(String requestName, final APIResponse response) {
        this.listSummarySwipeRefreshLayout.setRefreshing(false);
        this.noItemsSwipeRefreshLayout.setRefreshing(false);
        if (response.status) {
            // The student and teacher variants of a history request share a parser and are both
            // recorded under the plain list type.
            if (requestName.equals("get_points_history") || requestName.equals("get_points_history_teacher")) {
                listItems = Point.pointsWithAPIResponse(response);
                dataUpdateReceivedFor(ContentType.points);

            } else if(requestName.equals("get_demerits_history") || requestName.equals("get_demerits_history_teacher")) {
                listItems = Demerit.demeritsWithAPIResponse(response);
                dataUpdateReceivedFor(ContentType.demerits);

            } else if(requestName.equals("get_interventions_history") || requestName.equals("get_interventions_history_teacher")) {
                listItems = Intervention.interventionsWithAPIResponse(response);
                dataUpdateReceivedFor(ContentType.interventions);

            }else if(requestName.equals("get_attendance_history")) {
                listItems = AttendanceMark.attendanceDetailWithAPIResponse(response);
                dataUpdateReceivedFor(ContentType.attendance);

            } else if (requestName.equals("get_live_stream_school")) {
                listItems = LiveStreamItem.liveStreamWithAPIResponse(response);
                dataUpdateReceivedFor(ContentType.liveStreamItems);
            } else if (requestName.equals("get_student_leaderboard")) {
                listItems = LeaderboardStudent.leaderboardWithAPIResponse(response);
                dataUpdateReceivedFor(ContentType.leaderboardStudents);
            } else if(requestName.equals("get_documents")) {
                // Document and File are read through their Kotlin companion objects, which produce
                // the list from the response.
                listItems = Document.Companion.getFrom(response);
                dataUpdateReceivedFor(ContentType.documents);
            } else if(requestName.equals("get_student_assessment_mark_count_by_subject")) {
                listItems = Subject.getStudentAssessmentMarkCountBySubjectFromAPIResponse(response);
                dataUpdateReceivedFor(ContentType.subjectsWithAssessmentMarks);
            } else if(requestName.equals("get_student_assessment_marks")) {
                listItems = Mark.getStudentAssessmentMarksFromAPIResponse(response);
                dataUpdateReceivedFor(ContentType.assessmentMarks);
            } else if(requestName.equals("get_classnote_attachments")) {
                listItems = File.Companion.getFrom(response);
                dataUpdateReceivedFor(ContentType.classnoteAttachments);
            } else if(requestName.equals("get_purchase_history")) {
                listItems = Purchase.purchaseHistoryWithAPIResponse(response);
                dataUpdateReceivedFor(ContentType.purchases);
            } else if(requestName.equals("get_activity_sessions")) {
                listItems = ActivitySession.sessionsWithAPIResponse(response);
                dataUpdateReceivedFor(ContentType.activitySessions);
            } else if (EpraiseApp.user.type.equals("student") && requestName.equals("get_points_summary")) {
                EpraiseApp.user.student.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.pointsSummary);
            } else if ((student != null) && requestName.equals("get_points_summary")) {
                student.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.pointsSummary);
            } else if (EpraiseApp.user.type.equals("student") && requestName.equals("get_demerits_summary")) {
                EpraiseApp.user.student.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.demeritsSummary);
            } else if ((student != null) && requestName.equals("get_demerits_summary")) {
                student.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.demeritsSummary);
            } else if (EpraiseApp.user.type.equals("student") && requestName.equals("get_interventions_summary")) {
                EpraiseApp.user.student.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.interventionsSummary);
            } else if ((student != null) && requestName.equals("get_interventions_summary")) {
                student.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.interventionsSummary);
            } else if (EpraiseApp.user.type.equals("student") && requestName.equals("get_attendance_summary")) {
                EpraiseApp.user.student.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.attendanceSummary);
            } else if ((student != null) && requestName.equals("get_attendance_summary")) {
                student.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.attendanceSummary);
            } else if(requestName.equals("get_points_summary_teacher")) {
                EpraiseApp.user.teacher.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.pointsSummary);
            } else if(requestName.equals("get_demerits_summary_teacher")) {
                EpraiseApp.user.teacher.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.demeritsSummary);
            } else if(requestName.equals("get_interventions_summary_teacher")) {
                EpraiseApp.user.teacher.updateProfileSummaryChartsFromAPIResponse(requestName, response);
                setSummaryCharts();
                dataUpdateReceivedFor(ContentType.interventionsSummary);
            }

            // Rebuilds the view for every successful response, even when the request name matched
            // none of the branches above.
            reloadData();
        }

        super.didReceiveAPIResponse(requestName, response);
    }

    /**
     * Rebuilds the RecyclerView from held state without any network access. It does nothing when
     * no user is held, because both chart building and the click handler read EpraiseApp.user.
     */
    void reloadData() {

        if (EpraiseApp.user == null) {
            return;
        }
        // Clears the adapter first so the old adapter never stays bound when the new mode ends up
        // showing the empty state.
        recyclerView.setAdapter(null);

        if (currentView== CurrentView.summary) {
            // Recomputed here because model data may have changed since setupView, for example
            // after a summary response.
            setSummaryCharts();

            // An empty chart list shows the empty-state layout, whose message setSummaryCharts has
            // just set.
            if (summaryCharts.size() > 0) {
                recyclerView.setAdapter(new ProfileAdapter(summaryCharts));
                noItemsLinearLayout.setVisibility(View.GONE);
                listSummaryItemsLinearLayout.setVisibility(View.VISIBLE);
            } else {
                noItemsLinearLayout.setVisibility(View.VISIBLE);
                listSummaryItemsLinearLayout.setVisibility(View.GONE);
            }

        } else if (currentView== CurrentView.list) {

            if (listItems.size() > 0) {

                // The adapter is given the content type so it knows how to draw rows for the
                // current element type of listItems.
                ListAdapter adapter = new ListAdapter(listItems, activeContentType);
                recyclerView.setAdapter(adapter);
                // The handler reads activeContentType when the row is tapped, not when the adapter
                // was made; the adapter is rebuilt on every type change, so the two always agree.
                adapter.SetOnItemClickListener(new RecyclerViewClickListenerInterface() {
                    @Override
                    public void onItemClick(View view,int position) {
                        // if item is a point, demerit, intervention, mark or fixture show detail in a new page
                        if (activeContentType == ContentType.demerits || activeContentType == ContentType.interventions || activeContentType == ContentType.points || activeContentType == ContentType.assessmentMarks || activeContentType == ContentType.activitySessions) {
                            // Points, demerits, interventions, marks and fixtures open a read-only
                            // detail page built by showDetailView.
                            showDetailView(position);
                        } else if (activeContentType == ContentType.subjectsWithAssessmentMarks) {
                            // A subject row opens another instance of this screen listing that
                            // subject's marks. The same student is forwarded, so a null student
                            // carries over and the marks are again the user's own.
                            Intent intent = new Intent(getApplicationContext(), ListSummaryActivity.class);
                            intent.putExtra("subject", (Subject)listItems.get(position));
                            intent.putExtra("student", student);
                            intent.putExtra("activeContentType", ContentType.assessmentMarks);
                            startActivity(intent);
                        } else if (activeContentType == ContentType.documents) {
                            // Documents are downloaded by their file upload id, while class-note
                            // attachments below use the file's own id.
                            Intent intent = new Intent(getApplicationContext(), FileDownloadActivity.class);

                            Document document = (Document)listItems.get(position);
                            intent.putExtra("fileName", document.getName());
                            intent.putExtra("fileId", document.getFile_upload_id());

                            startActivity(intent);
                        } else if (activeContentType == ContentType.classnoteAttachments) {
                            Intent intent = new Intent(getApplicationContext(), FileDownloadActivity.class);

                            File file = (File)listItems.get(position);
                            intent.putExtra("fileName", file.getName());
                            intent.putExtra("fileId", file.getId());

                            startActivity(intent);
                        }
                    }
                });
                noItemsLinearLayout.setVisibility(View.GONE);
                listSummaryItemsLinearLayout.setVisibility(View.VISIBLE);
            } else {
                noItemsLinearLayout.setVisibility(View.VISIBLE);
                listSummaryItemsLinearLayout.setVisibility(View.GONE);
            }
        }
        // Runs in both modes and also when currentView is still null, so the layout manager always
        // matches the mode that was drawn.
        setNumOfColumns();
        noItemsSwipeRefreshLayout.setRefreshing(false);
        listSummarySwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Removes the buttons and the listener before rebuilding, so calling setChecked below cannot
     * trigger a content-type switch.
     */
    void updateSegments() {
        segmentControl.removeAllViews();
        segmentControl.setOnCheckedChangeListener(null);

        switch (activeContentType) {
            // Types that only exist as lists get no segments at all; the group stays empty and is
            // hidden below.
            case subjectsWithAssessmentMarks:
            case documents:
            case liveStreamItems:
            case classnoteAttachments:
                currentView = CurrentView.list;
                break;

            case activitySessions:
            case purchases:
            case leaderboardStudents:
            case assessmentMarks:
                currentView = CurrentView.list;
                break;

            default:
                // Decides the mode from the enum name: pointsSummary lowercases to
                // "pointssummary", which contains "summary", giving summary; points gives list.
                currentView = activeContentType.toString().toLowerCase().contains("summary") ? CurrentView.summary : CurrentView.list;

                listViewSegmentOption.setText("List");
                summaryViewSegmentOption.setText("Summary");
                if (currentView == CurrentView.summary) {
                    summaryViewSegmentOption.setChecked(true);
                } else {
                    listViewSegmentOption.setChecked(true);
                }

                // The same two RadioButton objects are added back each time; the fields keep them
                // after removeAllViews detaches them.
                segmentControl.addView(listViewSegmentOption);
                segmentControl.addView(summaryViewSegmentOption);
                break;
        }

        // Added only after the initial check is set, so it fires only on a user's change; it flips
        // the content type and then asks for data, which is fetched only if not already current.
        segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setContentType();
                updateData(false);
            }
        });

        // Only the default branch adds buttons, so the bar appears just for types that have both a
        // list and a summary form.
        if (segmentControl.getChildCount() > 1) {
            segmentControlLayout.setVisibility(View.VISIBLE);
        } else {
            segmentControlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles to the partner type instead of reading which button was checked; this relies on the
     * group firing only when the selection really changes. It does nothing when the group has no
     * buttons.
     */
    void setContentType() {
        if (segmentControl.getChildCount() < 1) {
            return;
        }

        // Each list type and its summary partner swap in both directions; any other type stays
        // unchanged.
        if (activeContentType == ContentType.points) {
            activeContentType = ContentType.pointsSummary;
        } else if (activeContentType == ContentType.pointsSummary) {
            activeContentType = ContentType.points;
        } else if (activeContentType == ContentType.attendance) {
            activeContentType = ContentType.attendanceSummary;
        } else if (activeContentType == ContentType.attendanceSummary) {
            activeContentType = ContentType.attendance;
        } else if (activeContentType == ContentType.demerits) {
            activeContentType = ContentType.demeritsSummary;
        } else if (activeContentType == ContentType.demeritsSummary) {
            activeContentType = ContentType.demerits;
        } else if (activeContentType == ContentType.interventions) {
            activeContentType = ContentType.interventionsSummary;
        } else if (activeContentType == ContentType.interventionsSummary) {
            activeContentType = ContentType.interventions;
        }

        // Example: demerits becomes demeritsSummary, whose name contains "Summary", so currentView
        // becomes summary.
        currentView = activeContentType.toString().contains("Summary") ? CurrentView.summary : CurrentView.list;
    }

    /**
     * Rebuilds summaryCharts from data held on the models for the four summary types and sets the
     * empty-state message for each. Each chart is added only when its data is non-null and
     * non-empty, so having no data at all leads reloadData to show the empty layout. Other content
     * types leave the list empty and keep the existing message.
     */
    void setSummaryCharts() {
        summaryCharts.clear();

        switch (activeContentType) {
            case interventionsSummary:
                noItemsMessageTextView.setText("No interventions found");
                // Returning with no charts still leaves the message set, so a user not allowed to
                // see interventions gets the empty state.
                if (!EpraiseApp.user.canDisplayInterventions()) {
                    break;
                }

                // A teacher sees their own summary here unless a student was passed, whose summary
                // the student branch shows, as for other user types.
                if (EpraiseApp.user.type.equals("teacher") && student == null) {
                    if (EpraiseApp.user.teacher.interventions_by_type != null && EpraiseApp.user.teacher.interventions_by_type.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By category", null, "", EpraiseApp.user.teacher.interventions_by_type, true, "", null ));
                    }

                    if (EpraiseApp.user.teacher.interventions_by_year_group != null && EpraiseApp.user.teacher.interventions_by_year_group.size() > 0) {
                        // Only the teacher-wide view has a year-group chart; its label comes from
                        // the school's own name for a year group.
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By " + EpraiseApp.user.school.translateGroup("year_group", false), null, "", EpraiseApp.user.teacher.interventions_by_year_group, true, "", null ));
                    }

                    if (EpraiseApp.user.teacher.interventions_by_subject != null && EpraiseApp.user.teacher.interventions_by_subject.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By subject", null, "", EpraiseApp.user.teacher.interventions_by_subject, true, "", null ));
                    }
                } else if (EpraiseApp.user.type.equals("student")) {
                    if (EpraiseApp.user.student.interventions_by_type != null && EpraiseApp.user.student.interventions_by_type.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By category", null, "", EpraiseApp.user.student.interventions_by_type, true, "", null ));
                    }

                    if (EpraiseApp.user.student.interventions_by_subject != null && EpraiseApp.user.student.interventions_by_subject.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By subject", null, "", EpraiseApp.user.student.interventions_by_subject, true, "", null ));
                    }
                } else if (student != null) {
                    if (student.interventions_by_type != null && student.interventions_by_type.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By category", null, "", student.interventions_by_type, true, "", null ));
                    }

                    if (student.interventions_by_subject != null && student.interventions_by_subject.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By subject", null, "", student.interventions_by_subject, true, "", null ));
                    }
                }
                break;

            case demeritsSummary:
                noItemsMessageTextView.setText("No demerits found");
                // Demerits are gated like interventions; points below have no permission check.
                if (!EpraiseApp.user.canDisplayDemerits()) {
                    break;
                }
                if (EpraiseApp.user.type.equals("teacher") && student == null) {
                    if (EpraiseApp.user.teacher.demerits_by_category != null && EpraiseApp.user.teacher.demerits_by_category.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By category", null, "", EpraiseApp.user.teacher.demerits_by_category, true, "", null ));
                    }

                    if (EpraiseApp.user.teacher.demerits_by_year_group != null && EpraiseApp.user.teacher.demerits_by_year_group.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By " + EpraiseApp.user.school.translateGroup("year_group", false), null, "", EpraiseApp.user.teacher.demerits_by_year_group, true, "", null ));
                    }

                    if (EpraiseApp.user.teacher.demerits_by_subject != null && EpraiseApp.user.teacher.demerits_by_subject.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By subject", null, "", EpraiseApp.user.teacher.demerits_by_subject, true, "", null ));
                    }
                } else if (EpraiseApp.user.type.equals("student")) {
                    if (EpraiseApp.user.student.demerits_by_category != null && EpraiseApp.user.student.demerits_by_category.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By category", null, "", EpraiseApp.user.student.demerits_by_category, true, "", null ));
                    }

                    if (EpraiseApp.user.student.demerits_by_subject != null && EpraiseApp.user.student.demerits_by_subject.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By subject", null, "", EpraiseApp.user.student.demerits_by_subject, true, "", null ));
                    }
                } else if (student != null) {
                    if (student.demerits_by_category != null && student.demerits_by_category.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By category", null, "", student.demerits_by_category, true, "", null ));
                    }

                    if (student.demerits_by_subject != null && student.demerits_by_subject.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By subject", null, "", student.demerits_by_subject, true, "", null ));
                    }
                }
                break;

            case pointsSummary:
                noItemsMessageTextView.setText("No points found");

                // Same three sources as the other summaries: a teacher's own totals, a student's
                // own record, or the passed student.
                if (EpraiseApp.user.type.equals("teacher") && student == null) {
                    if (EpraiseApp.user.teacher.points_by_category != null && EpraiseApp.user.teacher.points_by_category.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By category", null, "", EpraiseApp.user.teacher.points_by_category, true, "", null ));
                    }

                    if (EpraiseApp.user.teacher.points_by_year_group != null && EpraiseApp.user.teacher.points_by_year_group.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By " + EpraiseApp.user.school.translateGroup("year_group", false), null, "", EpraiseApp.user.teacher.points_by_year_group, true, "", null ));
                    }

                    if (EpraiseApp.user.teacher.points_by_subject != null && EpraiseApp.user.teacher.points_by_subject.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By subject", null, "", EpraiseApp.user.teacher.points_by_subject, true, "", null ));
                    }
                } else if (EpraiseApp.user.type.equals("student")) {
                    if (EpraiseApp.user.student.points_by_category != null && EpraiseApp.user.student.points_by_category.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By category", null, "", EpraiseApp.user.student.points_by_category, true, "", null ));
                    }

                    if (EpraiseApp.user.student.points_by_subject != null && EpraiseApp.user.student.points_by_subject.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By subject", null, "", EpraiseApp.user.student.points_by_subject, true, "", null ));
                    }
                } else if (student != null) {
                    if (student.points_by_category != null && student.points_by_category.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By category", null, "", student.points_by_category, true, "", null ));
                    }

                    if (student.points_by_subject != null && student.points_by_subject.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "By subject", null, "", student.points_by_subject, true, "", null ));
                    }
                }
                break;

            case attendanceSummary:
                noItemsMessageTextView.setText("No attendance records found");

                // Attendance needs both school-level flags to be true; if either is false the
                // summary stays empty.
                if (!EpraiseApp.user.school.display_attendance || !EpraiseApp.user.school.canDisplayAttendance()) {
                    break;
                }
                if (EpraiseApp.user.type.equals("student")) {
                    if (EpraiseApp.user.student.attendance != null) {
                        // The overall attendance figure is a plain value cell rather than a chart;
                        // the breakdown chart below passes "%" as an extra argument.
                        summaryCharts.add(new ProfileViewItem("profileViewCell", "Attendance", null, Util.percentFloatToString(EpraiseApp.user.student.attendance.floatValue()), null, true , "", null));
                    }

                    if (EpraiseApp.user.student.attendance_breakdown != null && EpraiseApp.user.student.attendance_breakdown.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "Breakdown", null, "", EpraiseApp.user.student.attendance_breakdown, true, "%", null));
                    }
                } else if (student != null) {
                    if (student.attendance != null) {
                        summaryCharts.add(new ProfileViewItem("profileViewCell", "Attendance", null, Util.percentFloatToString(student.attendance.floatValue()), null, true, "", null));
                    }

                    if (student.attendance_breakdown != null && student.attendance_breakdown.size() > 0) {
                        summaryCharts.add(new ProfileViewItem("profileChartViewCell", "Breakdown", null, "", student.attendance_breakdown, true, "%", null));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Five list-only types have fixed titles. Every other title is built from the enum name: a
     * summary type keeps the part before "summary" with its first letter capitalised, so
     * attendanceSummary gives "Attendance". The marks list uses the subject's name, and the rest
     * capitalise the enum name, so documents gives "Documents".
     */
    void setTitle() {
        switch (activeContentType) {
            case liveStreamItems:
                setTitle("Live stream");
                break;

            case leaderboardStudents:
                setTitle("Leaderboard");
                break;

            case purchases:
                setTitle("My purchases");
                break;

            case activitySessions:
                setTitle("Fixtures");
                break;

            case classnoteAttachments:
                setTitle("Attachments");
                break;

            default:
                if (activeContentType.toString().toLowerCase().contains("summary")) {
                    String string = activeContentType.toString().toLowerCase();
                    // Split works on the lowercased name, so the part before the suffix ends up
                    // lowercase apart from the first letter capitalised below.
                    String[] splitString = string.split("summary");
                    setTitle(splitString[0].substring(0, 1).toUpperCase() + splitString[0].substring(1));
                } else if (activeContentType == ContentType.subjectsWithAssessmentMarks) {
                    setTitle("Subjects");
                } else if (activeContentType == ContentType.assessmentMarks) {
                    // Requires a subject extra for assessment marks; an empty subject name is
                    // shown as "Not set".
                    setTitle(subject.subject.equals("") ? "Not set" : subject.subject);
                } else {
                    setTitle(activeContentType.toString().substring(0,1).toUpperCase() + activeContentType.toString().substring(1));
                }
                break;
        }
    }

    /**
     * Summary mode uses a grid whose column count comes from getWidth(): above 1200 gives 3
     * columns, above 600 gives 2, otherwise 1, so a width of 800 gives 2. List mode uses a single
     * vertical list.
     */
    void setNumOfColumns() {

        if (currentView == CurrentView.summary) {
            // set number of columns
            int numOfColumns = 1;

            if (getWidth() > 1200) {
                numOfColumns = 3;
            } else if (getWidth() > 600) {
                numOfColumns = 2;
            }

            int spacingInPixels = Util.dpToPx(8);

            // Only this method adds a decoration, so removing index 0 stops spacing from piling up
            // when reloadData runs repeatedly.
            if (recyclerView.getItemDecorationCount() > 0) {
                // then it has one and we can remove it
                recyclerView.removeItemDecorationAt(0);
            }

            // A new layout manager is made on every call, so the column count follows the current
            // width after rotation.
            GridLayoutManager layoutManager = new GridLayoutManager(this, numOfColumns);

            recyclerView.addItemDecoration(new GridSpacingItemDecoration(numOfColumns, spacingInPixels, false));
            recyclerView.setLayoutManager(layoutManager);
            return;
        }

        // List rows take no grid spacing, so any decoration left from summary mode is removed.
        if (recyclerView.getItemDecorationCount() > 0) {
            // then it has one and we can remove it
            recyclerView.removeItemDecorationAt(0);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Builds label/value pairs for the tapped record and opens DetailsActivity with them. It
     * repeats the click handler's type check, so other types are ignored. Most optional fields are
     * skipped when they are empty strings; the string fields compared with equals must be
     * non-null.
     */
    public void showDetailView(int position) {
        // go to detailed activity
        if (!(activeContentType == ContentType.demerits || activeContentType == ContentType.interventions || activeContentType == ContentType.points || activeContentType == ContentType.assessmentMarks || activeContentType == ContentType.activitySessions)) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), DetailsActivity.class);
        ArrayList details = new ArrayList();

        if (activeContentType == ContentType.points) {
            intent.putExtra("title", "Point details");
            Point point = (Point)listItems.get(position);

            // Author and student rows appear only when present, so an entry may show either or
            // both depending on who is viewing.
            if (!point.teacher_name.equals(""))
                details.add(new ValueWithLabel("Staff member", point.teacher_name));

            if (!point.student_name.equals(""))
                details.add(new ValueWithLabel("Student", point.student_name));

            details.add(new ValueWithLabel("Category", point.category));

            if (!point.reason.equals(""))
                details.add(new ValueWithLabel("Sub-category", point.reason));

            if (!point.subject.equals(""))
                details.add(new ValueWithLabel("Subject", point.subject));

            // The numeric value is turned into text by concatenating it with an empty string.
            details.add(new ValueWithLabel("Value", "" +point.value));
            // The timestamp is formatted with the pattern "dd MMMM yyyy", giving day, full month
            // name and year.
            details.add(new ValueWithLabel("Date", Util.formatDateInt(point.claimed, "dd MMMM yyyy")));

            // Point comments need both the user's permission and a non-null, non-empty value.
            if (EpraiseApp.user.canSeePointComments() && point.comments != null && !point.comments.equals(""))
                details.add(new ValueWithLabel("Comments", point.comments));

        } else if (activeContentType == ContentType.demerits) {
            intent.putExtra("title", "Demerit details");
            Demerit demerit = (Demerit)listItems.get(position);

            if (!demerit.teacher_name.equals(""))
                details.add(new ValueWithLabel("Staff member", demerit.teacher_name));

            if (!demerit.student_name.equals(""))
                details.add(new ValueWithLabel("Student", demerit.student_name));

            details.add(new ValueWithLabel("Category", demerit.category));

            if (!demerit.reason.equals(""))
                details.add(new ValueWithLabel("Sub-category", demerit.reason));

            if (!demerit.subject.equals(""))
                details.add(new ValueWithLabel("Subject", demerit.subject));

            details.add(new ValueWithLabel("Value", "" +demerit.value));
            details.add(new ValueWithLabel("Date", Util.formatDateInt(demerit.timestamp, "dd MMMM yyyy")));

            if (EpraiseApp.user.canSeeDemeritComments() && demerit.comments != null && !demerit.comments.equals(""))
                details.add(new ValueWithLabel("Comments", demerit.comments));

        } else if (activeContentType == ContentType.interventions) {
            intent.putExtra("title", "Intervention details");
            Intervention intervention = (Intervention) listItems.get(position);

            if (!intervention.teacher_name.equals(""))
                details.add(new ValueWithLabel("Staff member", intervention.teacher_name));

            if (!intervention.student_name.equals(""))
                details.add(new ValueWithLabel("Student", intervention.student_name));

            details.add(new ValueWithLabel("Type", intervention.title));

            if (!intervention.subject.equals(""))
                details.add(new ValueWithLabel("Subject", intervention.subject));

            details.add(new ValueWithLabel("Date", Util.formatDateInt(intervention.date, "dd MMMM yyyy")));

            // Intervention comments are shown whenever they are non-empty, with no permission
            // check.
            if (!intervention.comments.equals(""))
                details.add(new ValueWithLabel("Comments", intervention.comments));

        } else if (activeContentType == ContentType.assessmentMarks) {
            Mark mark = (Mark) listItems.get(position);
            // A mark's detail page is titled with the mark's name rather than a fixed label.
            intent.putExtra("title", mark.name);

            if (!mark.teacherName.equals(""))
                details.add(new ValueWithLabel("Staff member", mark.teacherName));

            details.add(new ValueWithLabel("Last updated", Util.formatDateInt(mark.lastUpdated, "dd MMMM yyyy")));

            if (!mark.mark.equals(""))
                details.add(new ValueWithLabel("Mark", mark.mark));

        } else if (activeContentType == ContentType.activitySessions) {
            intent.putExtra("title", "Fixture details");
            ActivitySession activitySession = (ActivitySession) listItems.get(position);

            // The start time is converted to a long through its string form before being formatted
            // as a short date with an ordinal.
            details.add(new ValueWithLabel("Date", Util.dateWithOrdinalShort(Long.parseLong(String.valueOf(activitySession.start_time)))));

            // Example output: a session from 9:30 to 11:00 gives "9:30 - 11:00".
            details.add(new ValueWithLabel("Time", Util.formatDateInt(activitySession.start_time, "H:mm") + " - " + Util.formatDateInt(activitySession.end_time, "H:mm")));

            // As in the list row, only a fixture (fixture_vs set) shows its opponent and home/away.
            // Outcome is checked for empty before its first letter is capitalised.
            details.add(new ValueWithLabel("Title", !activitySession.fixture_vs.equals("") ? activitySession.fixture_vs + " (" + activitySession.fixture_home_away.substring(0,1).toUpperCase() + activitySession.fixture_home_away.substring(1) + ")" : activitySession.title));

            if (!activitySession.fixture_outcome.equals(""))
                details.add(new ValueWithLabel("Outcome", activitySession.fixture_outcome.substring(0,1).toUpperCase() + activitySession.fixture_outcome.substring(1)));

            // Score and teamsheet rows are added only when their values are non-empty.
            if (!activitySession.fixture_score.equals(""))
                details.add(new ValueWithLabel("Score", activitySession.fixture_score));

            if (!activitySession.on_teamsheet.equals(""))
                details.add(new ValueWithLabel("Teamsheet", activitySession.on_teamsheet));
        }

        // Clear-top means that if a DetailsActivity is already in this task, the activities above
        // it are closed instead of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The labelled pairs go over as a single extra, which DetailsActivity reads back under the
        // "details" key.
        intent.putExtra("details", details);

        startActivity(intent);
    }

    // swipe refresh listener for the recycler view
    @Override
    public void onRefresh() {
        // Same as the swipe handlers set in setupView: always a forced reload.
        updateData(true);
    }

    /**
     * Because updateData redraws through reloadData, a rotation rebuilds the grid with a new
     * column count without fetching again unless the data is out of date.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateData(false);
    }
}
