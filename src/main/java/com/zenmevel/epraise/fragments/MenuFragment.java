/*
 * Builds a sectioned menu for the logged-in user from the user type and the school's feature
 * flags, without calling the API. getMenuItems assembles a JSONObject that maps section names to
 * arrays of items made by createMenuItem, MenuItem.getMenuItems converts it into rows, and
 * reloadData puts them in a RecyclerView. Tapping a row that is not a header asks MainActivity to
 * open that row's content type. Both a swipe and a resume rebuild the list from the current user
 * data, and reloadData stops the spinner that they start.
 */
package com.zenmevel.epraise.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.MainActivity;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.adapters.MenuAdapter;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.MenuItem;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends LoggedInFragment implements SwipeRefreshLayout.OnRefreshListener {
    private MenuAdapter menuAdapter;
    private RecyclerView recyclerView;
    private ArrayList<MenuItem> menuItems;
    private SwipeRefreshLayout refreshControl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_view, container, false);

        recyclerView = view.findViewById(R.id.itemsRecyclerView);
        refreshControl = view.findViewById(R.id.refreshControl);

        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void setupView() {
        refreshControl.setOnRefreshListener(this);
        // This listener replaces the one set just above, so a swipe calls updateData(true)
        // directly and not this fragment's onRefresh.
        refreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateData(true);
            }
        });


        super.setupView();
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    public void updateData(boolean forceApiReload) {
        try {
            // If conversion throws, menuItems keeps its previous value, which is null on the first
            // run.
            menuItems = MenuItem.getMenuItems(getMenuItems());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The menu is rebuilt on every call; forceApiReload has no effect here beyond the base
        // class log.
        reloadData();
        super.updateData(forceApiReload);
    }

    private void reloadData() {
        // Detaching first makes the RecyclerView drop the old rows before the new adapter and
        // layout manager are set.
        recyclerView.setAdapter(null);

        menuAdapter = new MenuAdapter(menuItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        menuAdapter.SetOnItemClickListener(new RecyclerViewClickListenerInterface() {
            @Override
            public void onItemClick(View view, int position) {
                // Header rows only label a section and open nothing; the item's student, if any,
                // is passed along.
                if (!menuItems.get(position).isHeader) {
                    ((MainActivity) getActivity()).loadFragmentOrActivity(menuItems.get(position).contentType, null, menuItems.get(position).student != null ? menuItems.get(position).student : null, false);
                }
            }
        });

        recyclerView.setAdapter(menuAdapter);

        // Stops the spinner started by onResumeAllowed or by a swipe.
        if (refreshControl != null) refreshControl.setRefreshing(false);
    }


    private JSONObject getMenuItems() {
        // Each section array is added only if non-empty, so the object holds only sections with
        // items; "App" always has Settings.
        JSONObject menuItems = new JSONObject();
        JSONArray schoolItems = new JSONArray();
        JSONArray meItems = new JSONArray();
        JSONArray communityItems = new JSONArray();
        JSONArray rewardItems = new JSONArray();
        JSONArray appItems = new JSONArray();
        try {
            if (!EpraiseApp.user.type.equals("parent")) {
                // Because && binds tighter than ||, Live stream shows when visibility is empty, or
                // when it is "TEACHERS" and the user is a teacher, and never for parents.
                if (EpraiseApp.user.school.school_live_stream_visibility.equals("") || EpraiseApp.user.school.school_live_stream_visibility.equals("TEACHERS") && EpraiseApp.user.type.equals("teacher")) {
                    schoolItems.put(createMenuItem("Live stream", "menu_live_stream", ContentType.liveStreamItems));
                }
            }
            if (EpraiseApp.user.school.enable_school_information)
                schoolItems.put(createMenuItem("School information", "menu_school_information", ContentType.schoolInformation));
            if (schoolItems.length() > 0)
                menuItems.put("School", schoolItems);

            if (EpraiseApp.user.school.enable_teacher_points)
                meItems.put(createMenuItem("Points", "menu_points", ContentType.points));
            if (EpraiseApp.user.type.equals("student") && EpraiseApp.user.school.enable_codes)
                meItems.put(createMenuItem("Add point code", "menu_points", ContentType.addPointCode));
            if (EpraiseApp.user.canDisplayDemerits())
                meItems.put(createMenuItem("Demerits", "menu_demerits", ContentType.demerits));
            if (EpraiseApp.user.canDisplayInterventions())
                meItems.put(createMenuItem("Interventions", "menu_interventions", ContentType.interventions));
            // Badges appear for students and parents when any one of milestones, accolades or
            // achievements is enabled.
            if ((EpraiseApp.user.type.equals("student") || EpraiseApp.user.type.equals("parent")) && (EpraiseApp.user.school.enable_milestones || EpraiseApp.user.school.enable_accolades || EpraiseApp.user.school.enable_achievements))
                meItems.put(createMenuItem("Badges", "menu_badges", ContentType.badges));
            if (EpraiseApp.user.school.canGetMisTimetables() && EpraiseApp.user.type.equals("parent"))
                meItems.put(createMenuItem("Timetable", "menu_timetable", ContentType.timetableLessons));
            if (EpraiseApp.user.type.equals("parent") && EpraiseApp.user.school.enable_homework)
                meItems.put(createMenuItem("Planner", "menu_planner", ContentType.classnotes));
            // Attendance needs school support and the display flag, and then shows for parents, or
            // for students whose attendance is not null.
            if (EpraiseApp.user.school.canDisplayAttendance() && EpraiseApp.user.school.display_attendance && (EpraiseApp.user.type.equals("parent") || (EpraiseApp.user.type.equals("student") && EpraiseApp.user.student.attendance != null)))
                meItems.put(createMenuItem("Attendance", "menu_attendance", ContentType.attendance));
            if (EpraiseApp.user.school.enable_documents && (EpraiseApp.user.type.equals("parent") || EpraiseApp.user.type.equals("student")))
                meItems.put(createMenuItem("Documents", "menu_documents", ContentType.documents));
            if (EpraiseApp.user.school.enable_marksheets && (EpraiseApp.user.type.equals("parent") || EpraiseApp.user.type.equals("student")))
                meItems.put(createMenuItem("Assessment", "menu_assessment", ContentType.subjectsWithAssessmentMarks));
            if (EpraiseApp.user.type.equals("student") && EpraiseApp.user.school.enable_incident_reports)
                meItems.put(createMenuItem(EpraiseApp.user.school.incident_report_title, "menu_report_a_concern", ContentType.incidentReport));
            if (meItems.length() > 0) menuItems.put("Me", meItems);

            // With "student_or_teacher" every non-parent sees the leaderboard; with "teacher" only
            // teachers do.
            if ((!EpraiseApp.user.type.equals("parent") && EpraiseApp.user.school.student_leaderboard_min_role.equals("student_or_teacher")) || (EpraiseApp.user.type.equals("teacher") && EpraiseApp.user.school.student_leaderboard_min_role.equals("teacher"))) {
                communityItems.put(createMenuItem("Student leaderboard", "menu_leaderboard", ContentType.leaderboardStudents));
            }
            if (EpraiseApp.user.school.enable_activities)
                communityItems.put(createMenuItem("Activities", "menu_activities", ContentType.activities));
            if (EpraiseApp.user.type.equals("student") && EpraiseApp.user.school.enable_donations)
                communityItems.put(createMenuItem("Charitable causes", "menu_donations", ContentType.charitableCauses));
            if (EpraiseApp.user.school.enable_parents_evenings)
                communityItems.put(createMenuItem("Parents' evenings", "menu_parents_evenings", ContentType.parentsEvenings));
            if (communityItems.length() > 0) menuItems.put("Community", communityItems);

            if (EpraiseApp.user.type.equals("student") && EpraiseApp.user.school.enable_shop)
                rewardItems.put(createMenuItem("Shop", "menu_shop", ContentType.shopItems));
            if (EpraiseApp.user.type.equals("student") && EpraiseApp.user.school.enable_draws)
                rewardItems.put(createMenuItem("Draws", "menu_draws", ContentType.drawItems));
            // Purchases appears for students if any of shop, draws or donations is enabled, even
            // when only donations is.
            if (EpraiseApp.user.type.equals("student") && (EpraiseApp.user.school.enable_shop || EpraiseApp.user.school.enable_draws || EpraiseApp.user.school.enable_donations))
                rewardItems.put(createMenuItem("Purchases", "menu_purchases", ContentType.purchases));
            if (rewardItems.length() > 0) menuItems.put("Rewards", rewardItems);

            // Settings is added without any condition.
            appItems.put(createMenuItem("Settings", "menu_settings", ContentType.settings));
            menuItems.put("App", appItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menuItems;
    }

    JSONObject createMenuItem(String title, String image, ContentType contentType) {
        JSONObject item = new JSONObject();
        try {
            item.put("title", title);
            item.put("image", image);
            // The enum value itself is stored, not its name.
            item.put("contentType", contentType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public void onRefresh() {
        refreshControl.setRefreshing(true);
        updateData(true);
    }

    @Override
    public void onResumeAllowed() {
        // The spinner is shown before the rebuild, and reloadData turns it off again.
        refreshControl.setRefreshing(true);
        super.onResumeAllowed();
    }

}
