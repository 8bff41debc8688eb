/*
 * Shows a timetable of lessons grouped by day in a RecyclerView, fetched with "get_timetable" and
 * scrolled to the current day. Two SwipeRefreshLayouts share one refresh handler: one wraps the
 * list, the other the no-items message. reloadData shows exactly one of them, depending on whether
 * timetableLessons has entries. updateData draws the cached map first and requests again only when
 * the data is stale or forced, and a response fills timetableLessons and today before the adapter
 * is rebuilt. A site-settings update expires the cached timetable so the next updateData fetches
 * it.
 */
package com.zenmevel.epraise.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.adapters.TimetableLessonAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Student;
import com.zenmevel.epraise.model.TimetableLesson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TimetableFragment extends LoggedInFragment implements APIResponseInterface, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView timetableRecyclerView;
    private TextView noItemsLabel;
    private SwipeRefreshLayout timetableRefresh;
    private SwipeRefreshLayout noTimetableRefresh;
    /**
     * Null until the first successful response; reloadData treats null the same as an empty map
     * and shows the no-timetable message.
     */
    private Map<String, ArrayList<TimetableLesson>> timetableLessons;
    private View view;
    /**
     * Set only when the response holds lessons; passed to the adapter and used to pick the scroll
     * target.
     */
    private String today;
    private Student student;
    private Boolean hasLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.timetable_view, container, false);
        timetableRecyclerView = view.findViewById(R.id.rvTimetable);
        noItemsLabel = view.findViewById(R.id.noItemsTimetableLabel);
        timetableRefresh = view.findViewById(R.id.timetableRefresh);
        noTimetableRefresh = view.findViewById(R.id.noTimetableMessage);
        // The fragment instance survives configuration changes, so the loaded lessons and today
        // are kept while the view is rebuilt.
        setRetainInstance(true);
        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void setupView() {

        Intent intent = getActivity().getIntent();

        if (intent.hasExtra("student")) {
            student = (Student)intent.getSerializableExtra("student");
        }

        timetableRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder("Loading...\n Pull down to check again");
        // "Loading...\n" is 11 characters, so the blue span starting at 11 colours just the "Pull
        // down" line.
        spanBuilder.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(R.color.color_blue)), 11, spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        noItemsLabel.setText(spanBuilder);

        timetableRefresh.setOnRefreshListener(this);
        // Both spinners start on; reloadData turns them off once it has decided which layout to
        // show.
        timetableRefresh.setRefreshing(true);
        noTimetableRefresh.setOnRefreshListener(this);
        noTimetableRefresh.setRefreshing(true);

        super.setupView();
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    public void updateData(boolean force) {
        timetableRefresh.setRefreshing(true);

        reloadData();


        if (!requiresDataUpdateFor(ContentType.timetableLessons) && !force) {
            timetableRefresh.setRefreshing(false);
        } else { // if we need to reload data
            HashMap<String, String> params = new HashMap<>();
            if (this.student != null) {
                params.put("student_id", String.valueOf(this.student.id));
            }
            api.request("get_timetable", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name,EpraiseApp.user.username);
            dataUpdateRequestedFor(ContentType.timetableLessons);
        }
        super.updateData(force);
    }

    /**
     * Any successful response is read as timetable data whatever its request name, and a failure
     * leaves the previous map in place.
     */
    public void didReceiveAPIResponse(String requestName, APIResponse response) {
        super.didReceiveAPIResponse(requestName, response);
        if (response.status) {
            dataUpdateReceivedFor(ContentType.timetableLessons);
            timetableLessons = TimetableLesson.timetableLessonsWithAPIResponse(response);

            if (timetableLessons.size() > 0) {
                today = TimetableLesson.getCurrentDayWithAPIResponse(response);
            }
        }

        SpannableStringBuilder spanBuilder = new SpannableStringBuilder("Sorry, we could not find your timetable.\n Pull down to check again");
        // The first sentence is 40 characters, so the blue span starts at the line break and
        // covers the "Pull down" line.
        spanBuilder.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(R.color.color_blue)), 40, spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noItemsLabel.setText(spanBuilder);

        hasLoaded = true;
        reloadData();
    }

    public void didReceiveSiteSettingsUpdate() {
        expireDataFor(ContentType.timetableLessons);
        super.didReceiveSiteSettingsUpdate();
    }

    /**
     * A new adapter is built on every call when lessons exist, followed by a scroll to today;
     * afterwards both spinners are stopped whichever layout is shown.
     */
    public void reloadData() {
        if (timetableLessons != null) {

            if (timetableLessons.size() > 0) {
                noTimetableRefresh.setVisibility(View.GONE);
                timetableRefresh.setVisibility(View.VISIBLE);
                TimetableLessonAdapter timetableLessonAdapter = new TimetableLessonAdapter(timetableLessons, today);
                timetableRecyclerView.setAdapter(timetableLessonAdapter);

                startSmoothScroll();
            } else {
                noTimetableRefresh.setVisibility(View.VISIBLE);
                timetableRefresh.setVisibility(View.GONE);
            }
        } else {
            noTimetableRefresh.setVisibility(View.VISIBLE);
            timetableRefresh.setVisibility(View.GONE);
        }

        if (timetableRefresh!=null && timetableRefresh.isRefreshing())  {
            timetableRefresh.setRefreshing(false);
        }

        if (noTimetableRefresh!=null && noTimetableRefresh.isRefreshing()) {
            noTimetableRefresh.setRefreshing(false);
        }
    }

    /**
     * Runs 500 ms later on the main thread. SNAP_TO_START aligns the top of the item from
     * getCurrentDayPosition with the top of the list, so the current day appears first.
     */
    private void startSmoothScroll() {
        final RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(view.getContext()) {
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                timetableRecyclerView.setItemAnimator(new DefaultItemAnimator());

                smoothScroller.setTargetPosition(TimetableLesson.getCurrentDayPosition(timetableLessons, today));
                timetableRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
            }
        }, 500);
    }

    /**
     * Both spinners are turned on before the forced update, since either layout may be the visible
     * one.
     */
    public void onRefresh() {
        if (timetableRefresh != null) {
            timetableRefresh.setRefreshing(true);
        }

        if (noTimetableRefresh != null) {
            noTimetableRefresh.setRefreshing(true);
        }

        updateData(true);
    }

}
