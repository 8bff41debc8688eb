/*
 * Shows a profile summary as a grid of tiles, either for a student passed in through the fragment
 * arguments or, failing that, for the logged-in user as student or teacher. updateData first
 * rebuilds the shared items list from data already held, then, if profileData is due or the
 * refresh is forced, fetches fresh data: a "get_profile" API request for a passed-in student, or
 * the user object's own profile update otherwise. Responses come back through
 * didReceiveAPIResponse or didReceiveProfileDataUpdate, which rebuild items with addStudentItems
 * or addStaffItems. Each builder clears the list and ends with reloadData, which attaches a new
 * adapter, layout manager and spacing sized to the current width.
 */
package com.zenmevel.epraise.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.LoggedInActivity;
import com.zenmevel.epraise.MainActivity;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.adapters.ProfileAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.ProfileUpdateInterface;
import com.zenmevel.epraise.model.ProfileViewItem;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;
import com.zenmevel.epraise.model.Student;
import com.zenmevel.epraise.model.Teacher;
import com.zenmevel.epraise.util.GridSpacingItemDecoration;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class ProfileFragment extends LoggedInFragment implements ProfileUpdateInterface, SwipeRefreshLayout.OnRefreshListener {

    /**
     * When set, this student is shown instead of the logged-in user, is fetched with get_profile,
     * and is handed to whatever a tapped tile opens; otherwise it stays null.
     */
    private Student student;
    private RecyclerView profileRecycler;
    private SwipeRefreshLayout profileRefresh;
    /**
     * Filled by the two builders and read by the click listener, which indexes it by adapter
     * position, so it must match what the current adapter holds.
     */
    private final ArrayList<ProfileViewItem> items = new ArrayList<>();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Without a "student" argument the field stays null and the fragment falls back to the
        // logged-in user's own profile.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("student")) {
                this.student = (Student) args.get("student");
            }
        }

        View _view = inflater.inflate(R.layout.profile_view, container, false);
        profileRecycler = _view.findViewById(R.id.profileRecycler);
        profileRefresh = _view.findViewById(R.id.profileRefresh);

        super.onCreateView(inflater, container, savedInstanceState);
        return _view;
    }

    @Override
    public void setupView() {
        // Pull-to-refresh passes force as true, so a fetch happens even when requiresDataUpdateFor
        // reports nothing is due.
        profileRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateData(true);
            }
        });
        // The fragment is stored on the shared user as its profile refresh delegate; as a
        // ProfileUpdateInterface it rebuilds its tiles in didReceiveProfileDataUpdate.
        EpraiseApp.user.profileRefreshDelegate = this;
        super.setupView();
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    public void updateData(boolean force) {

        // Guarded because updateData can be called while the refresh view is still unassigned.
        if (this.profileRefresh != null) {
            this.profileRefresh.setRefreshing(true);
        }

        // Tiles are built from data already held before any fetch, so something shows while a
        // request is pending; if the user type is neither student nor teacher, the list is left as
        // it was.
        if (student != null) {
            addStudentItems(student);
        } else {
            if (EpraiseApp.user.student != null && EpraiseApp.user.type.equals("student")) {
                addStudentItems(EpraiseApp.user.student);
            } else if (EpraiseApp.user.teacher != null && EpraiseApp.user.type.equals("teacher")) {
                addStaffItems(EpraiseApp.user.teacher);
            }
        }

        // For example, with nothing due and force false, no request is sent and only the spinner
        // is stopped.
        boolean performUpdate = requiresDataUpdateFor(ContentType.profileData) || force;
        if (performUpdate) {
            if (student != null) {
                HashMap<String, String> params = new HashMap<>();
                // The id goes as a string, alongside the user's auth token, school short name and
                // username.
                params.put("student_id", String.valueOf(student.id));
                api.request("get_profile", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            } else {
                EpraiseApp.user.getProfileDataUpdate(getActivity());
            }

            dataUpdateRequestedFor(ContentType.profileData);
        } else {
            // No fetch is pending, so the spinner started above is stopped here; on the fetch path
            // it stops when a response arrives or reloadData runs.
            this.profileRefresh.setRefreshing(false);
        }
        super.updateData(force);
    }

    private void addStaffItems(Teacher teacher) {
        items.clear();

        String since = "Since " + Util.formatDateInt(EpraiseApp.user.school.show_points_from, "MMMM yyyy");

        // Quota tiles appear only when remaining and reset time are both non-zero and fewer than
        // 5000 points remain.
        if (teacher.quota_remaining != 0 && teacher.quota_reset != 0 && teacher.quota_remaining < 5000) {
            // Percentage of the allowance used, truncated toward zero: quota 200 with 50 remaining
            // gives (150 / 200) * 100 = 75, shown as "75%".
            int quota_percent = (int) (( (double) (teacher.quota - teacher.quota_remaining) / (double) teacher.quota) * 100);

            ProfileViewItem item = new ProfileViewItem("profileViewCell", "Allowance used", "", quota_percent + "%", null, false, "", ContentType.points);
            items.add(item);

            // quota_reset is turned into a long by way of a string so it can be passed to
            // Util.timeUntil.
            item = new ProfileViewItem("profileViewCell", "Points to award", "Next reset in " + Util.timeUntil(Long.parseLong(String.valueOf(teacher.quota_reset))), String.valueOf(teacher.quota_remaining), null, false, "", ContentType.points);
            items.add(item);
        }

        ProfileViewItem item;

        // Any non-zero total, negative included, is shown as it is; zero shows as "0".
        item = new ProfileViewItem("profileViewCell", "Points awarded", since, Math.abs(teacher.num_points_awarded) > 0 ? String.valueOf(teacher.num_points_awarded) : "0", null, false, "", ContentType.points);
        items.add(item);

        if (teacher.points_by_category != null && !teacher.points_by_category.isEmpty()) {
            // Chart tiles are flagged wide above 1200 pixels, the same width at which reloadData
            // switches to four columns.
            item = new ProfileViewItem("profileChartViewCell", "Points breakdown", null, "", teacher.points_by_category, (super.getWidth() > 1200), "", ContentType.pointsSummary);
            items.add(item);
        }

        // When demerits may be shown, staff see demerit tiles; otherwise they see up to two
        // recent-points tiles instead, each only when its count is non-zero.
        if (EpraiseApp.user.canDisplayDemerits()) {
            item = new ProfileViewItem("profileViewCell", "Demerits", since, teacher.demerit_count + "", null, false, "", ContentType.demerits);
            items.add(item);

            if (teacher.demerits_by_category != null && !teacher.demerits_by_category.isEmpty()) {
                item = new ProfileViewItem("profileChartViewCell", "Demerits breakdown", null, "", teacher.demerits_by_category, (super.getWidth() > 1200), "", ContentType.demeritsSummary);
                items.add(item);
            }
        } else {
            if (Math.abs(teacher.num_points_awarded_7_days) > 0) {
                item = new ProfileViewItem("profileViewCell", "Recent points", "Past 7 days", String.valueOf(teacher.num_points_awarded_7_days), null, false, "", ContentType.points);
                items.add(item);
            }

            if (Math.abs(teacher.num_points_awarded_today) > 0) {
                item = new ProfileViewItem("profileViewCell", "Recent Points", "Today only", String.valueOf(teacher.num_points_awarded_today), null, false, "", ContentType.points);
                items.add(item);
            }
        }

        if (EpraiseApp.user.canDisplayInterventions()) {
            item = new ProfileViewItem("profileViewCell", "Interventions", since, String.valueOf(teacher.intervention_count), null, false, "", ContentType.interventions);
            items.add(item);
        }

        reloadData();
    }

    private void addStudentItems(Student student) {
        items.clear();

        String since = "Since " + Util.formatDateInt(EpraiseApp.user.school.show_points_from, "MMMM yyyy");

        // Whether demerits lower the total depends on the school's demerits_deduct_points setting.
        ProfileViewItem item = new ProfileViewItem("profileViewCell", "Points", since, String.valueOf(student.get_points_total(EpraiseApp.user.school.demerits_deduct_points)), null, false, "", ContentType.points);
        items.add(item);

        if (student.points_by_category != null && !student.points_by_category.isEmpty()) {
            item = new ProfileViewItem("profileChartViewCell", "Points breakdown", null, "", student.points_by_category, (super.getWidth() > 1200), "", ContentType.pointsSummary);
            items.add(item);
        }

        if (EpraiseApp.user.canDisplayDemerits()) {

            // A positive demerits value wins; otherwise demerit_count is used, so demerits 0 with
            // demerit_count 3 shows "3".
            int demerits = student.demerits > 0 ? student.demerits : student.demerit_count;
            item = new ProfileViewItem("profileViewCell", "Demerits", since, "" + demerits, null, false, "", ContentType.demerits);
            items.add(item);
        }

        // Depends on the logged-in user, not on the profile shown: a teacher viewing a passed-in
        // student gets no Spent tile. Spent 40 and donated 10 show as "50", with the spendable
        // balance as subtitle.
        if (EpraiseApp.user.type.equals("student")) {
            if (EpraiseApp.user.school.enable_shop || EpraiseApp.user.school.enable_donations || EpraiseApp.user.school.enable_draws) {
                item = new ProfileViewItem("profileViewCell", "Spent", student.get_points_balance(EpraiseApp.user.school.demerits_deduct_points) + " points to spend", String.valueOf(student.spent + student.donated), null, false, "", ContentType.purchases);
                items.add(item);
            }
        }

        if (EpraiseApp.user.canDisplayInterventions()) {
            // latest_intervention is used as a date; zero or less means there is no intervention
            // to show.
            if (student.latest_intervention > 0) {
                String since_date = Util.formatDate(student.latest_intervention, "d MMM");
                item = new ProfileViewItem("profileViewCell", "Interventions", student.latest_intervention_title, since_date, null, false, "", ContentType.interventions);
                items.add(item);
            }
        }

        if (EpraiseApp.user.school.enable_milestones) {
            if (student.latest_milestone != null) {
                item = new ProfileViewItem("profileImageViewCell", "Milestones", student.latest_milestone.name, student.latest_milestone.image, null, false, "", ContentType.milestones);
                items.add(item);
            }
        }

        if (EpraiseApp.user.school.enable_achievements) {
            if (student.latest_achievement != null) {
                item = new ProfileViewItem("profileImageViewCell", "Achievements", student.latest_achievement.name, student.latest_achievement.image, null, false, "", ContentType.achievements);
                items.add(item);
            }
        }

        if (EpraiseApp.user.school.enable_accolades) {
            if (student.latest_accolade != null) {
                item = new ProfileViewItem("profileImageViewCell", "Accolades", student.latest_accolade.name, student.latest_accolade.image, null, false, "", ContentType.accolades);
                items.add(item);
            }
        }

        if (EpraiseApp.user.school.enable_homework) {
            if (student.homework_due > 0) {
                item = new ProfileViewItem("profileViewCell", "Homework", "in the next 7 days", student.homework_due + " due", null, false, "", ContentType.classnotes);
                items.add(item);
            }
        }

        // Both the school's display flag and canDisplayAttendance must pass, and the student must
        // have an attendance value.
        if (EpraiseApp.user.school.display_attendance && EpraiseApp.user.school.canDisplayAttendance()) {
            if (student.attendance != null) {
                item = new ProfileViewItem("profileViewCell", "Attendance", null, Util.percentFloatToString(student.attendance), null, false, "", ContentType.attendance);
                items.add(item);
            }
        }

        reloadData();
    }

    @Override
    public void didReceiveAPIResponse(String action, APIResponse response) {
        // A response can arrive after the fragment has left its activity; returning early keeps
        // the views from being touched then.
        if (getActivity() == null) {
            return;
        }

        super.didReceiveAPIResponse(action, response);

        if (action.equals("get_profile")) {
            if (response.status) {
                dataUpdateReceivedFor(ContentType.profileData);
                try {
                    // Only the passed-in student path sends get_profile, so student is the one to
                    // update; a missing "data" object is logged and the tiles stay unchanged.
                    student.updateProfile(response.json.getJSONObject("data"));
                    addStudentItems(student);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
        // Runs for every action and for failed responses too, so the spinner never stays on after
        // a reply.
        if (profileRefresh.isRefreshing()) {
            profileRefresh.setRefreshing(false);
        }
    }

    @Override
    public void didReceiveProfileDataUpdate() {
        if (getActivity() == null) {
            return;
        }

        // This rebuild always uses the logged-in user's cached objects, even if a student was
        // passed in.
        dataUpdateReceivedFor(ContentType.profileData);
        if (EpraiseApp.user.type.equals("student")) {
            addStudentItems(EpraiseApp.user.student);
        } else if (EpraiseApp.user.type.equals("teacher")) {
            addStaffItems(EpraiseApp.user.teacher);
        }

        setNotificationBadges();
    }

    void reloadData() {
        // An empty list leaves the previous adapter in place and the spinner running. Columns by
        // width: 250 gives 1, 500 gives 2, 800 gives 3, 1300 gives 4.
        if (items.size() > 0) {
            int num_cols = 1;
            if (super.getWidth() > 1200) {
                num_cols = 4;
            } else if (super.getWidth() > 600) {
                num_cols = 3;
            } else if (super.getWidth() > 300) {
                num_cols = 2;
            }

            int spacingInPixels = Util.dpToPx(8);
            ProfileAdapter adapter = new ProfileAdapter(items);
            GridLayoutManager manager = new GridLayoutManager(getContext(), num_cols);

            // Only one spacing decoration is kept; without removing the old one, spacing would add
            // up on each reload, such as after a rotation.
            if (profileRecycler.getItemDecorationCount() > 0) {
                profileRecycler.removeItemDecorationAt(0);
            }
            GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(num_cols, spacingInPixels, false);
            profileRecycler.addItemDecoration(decoration);

            profileRecycler.setLayoutManager(manager);
            profileRecycler.setAdapter(null);

            adapter.SetOnItemClickListener(new RecyclerViewClickListenerInterface() {
                @Override
                public void onItemClick(View view, int position) {
                    // Positions match the items list because the adapter was built from it; chart
                    // tiles open their content with the last flag set to true.
                    ProfileViewItem item = items.get(position);
                    if (item.contentType != null) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.loadFragmentOrActivity(item.contentType, null, student, item.type.equals("profileChartViewCell"));
                    }
                }
            });
            profileRecycler.setAdapter(adapter);

            profileRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity is fetched only to check the fragment is still attached before rebuilding
        // the grid for the new width.
        LoggedInActivity activity = (LoggedInActivity) getActivity();
        if (activity == null) {
            return;
        }

        reloadData();
    }

    @Override
    public void onRefresh() {
        // Same forced refresh as the listener registered in setupView.
        updateData(true);
    }
}
