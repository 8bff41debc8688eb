/*
 * Shows a grid of either the teacher's classes or tutor groups, switched by a two-button segment
 * control, with swipe-to-refresh and a search menu item. updateSegments tags the two radio buttons
 * with ContentType names, and setContentType turns the checked button's tag into
 * activeContentType. updateData requests the list for that type from the API when it is stale or a
 * reload is forced, and didReceiveAPIResponse stores the parsed list and rebuilds the grid through
 * reloadData. The base class's timestamp maps limit requests per type, and activeContentType must
 * be set by updateView before updateData or reloadData run, since both call equals on it.
 */
package com.zenmevel.epraise.fragments;

import android.content.Intent;
import android.os.Bundle;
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.GroupActivity;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.SearchActivity;
import com.zenmevel.epraise.adapters.GroupGridAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Group;

import java.util.ArrayList;

public class GroupsFragment extends LoggedInFragment implements APIResponseInterface, SwipeRefreshLayout.OnRefreshListener {
    private View view;

    private SwipeRefreshLayout classesFragmentRefresh;

    /**
     * Cached results of the last successful response for each type, replaced as a whole and shown
     * again without a request while still fresh.
     */
    private ArrayList<Group> tutor_groups = new ArrayList<>();
    private ArrayList<Group> classes = new ArrayList<>();
    private RadioGroup segmentControl;
    private GridView gridView;
    private GroupGridAdapter groupGridAdapter;
    /**
     * Null until setContentType finds a checked segment, which first happens in updateSegments.
     */
    private ContentType activeContentType;
    /**
     * Which physical button each of these refers to depends on whether the school is primary.
     */
    private RadioButton classSegment;
    private RadioButton tutorSegment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.groups_view, container, false);

        classesFragmentRefresh = view.findViewById(R.id.classesFragmentRefresh);
        classesFragmentRefresh.setOnRefreshListener(this);

        segmentControl = view.findViewById(R.id.segment_group);
        gridView = view.findViewById(R.id.groupGridView);

        // Only two content types are offered here, so the third segment is hidden.
        View segmentThree = view.findViewById(R.id.segment_three);
        segmentThree.setVisibility(View.GONE);

        // Without this the fragment's onCreateOptionsMenu would not be called and the search item
        // would not appear.
        setHasOptionsMenu(true);

        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void setupView() {
        super.setupView();
    }

    @Override
    public void updateView() {
        // Segments are set up before the base call so activeContentType exists before any data
        // load uses it.
        updateSegments();
        super.updateView();
    }

    @Override
    public void updateData(boolean forceApiReload) {
        classesFragmentRefresh.setRefreshing(true);
        // Shows the cached list for the current type straight away, before any request returns.
        reloadData();
        // Example: tutor groups last requested 20 seconds ago and not forced, so no request is
        // sent and the spinner is stopped at once; a swipe or a segment change passes true and
        // always requests.
        if (requiresDataUpdateFor(activeContentType) || forceApiReload) {
            if (activeContentType.equals(ContentType.classes)) {
                api.request("get_teacher_classes", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                // Recording the request time makes a second call within 30 seconds skip the
                // network.
                dataUpdateRequestedFor(activeContentType);
            }
            if (activeContentType.equals(ContentType.tutorGroups)) {
                api.request("get_tutor_groups", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(activeContentType);
            }
        } else {
            classesFragmentRefresh.setRefreshing(false);
        }
        super.updateData(forceApiReload);
    }

    @Override
    public void didReceiveAPIResponse(String requestName, APIResponse apiResponse) {
        // A response that arrives after the fragment has left its activity is dropped, since
        // nothing can be shown.
        if (getActivity() == null) return;

        // On failure the cached lists stay as they were; the base call below shows the error
        // toast.
        if (apiResponse.status) {
            if (requestName.equals("get_teacher_classes")) {
                classes = Group.classesWithAPIResponse(apiResponse);
                dataUpdateReceivedFor(ContentType.classes);
            } else if (requestName.equals("get_tutor_groups")) {
                tutor_groups = Group.tutorGroupWithAPIResponse(apiResponse);
                dataUpdateReceivedFor(ContentType.tutorGroups);
            }
        }
        // The grid is rebuilt from activeContentType, so a late response for the other type only
        // updates its cache.
        reloadData();
        if (classesFragmentRefresh.isRefreshing()) classesFragmentRefresh.setRefreshing(false);

        super.didReceiveAPIResponse(requestName, apiResponse);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        getActivity().getMenuInflater().inflate(R.menu.search_top_menu, menu);

        // Assumes the search item is the first item in the inflated menu.
        MenuItem menuItem = menu.getItem(0);
        menuItem.setIcon(getContext().getResources().getDrawable(R.drawable.bb_search));

        menuItem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_search:

                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);

                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRefresh() {
        updateData(true);
    }

    private void updateSegments() {
        // For primary schools tutor groups take the first segment and classes the second;
        // otherwise the order is reversed. The tags hold enum names so ContentType.valueOf can
        // read them back.
        classSegment = view.findViewById(EpraiseApp.user.school.is_primary ? R.id.segment_two : R.id.segment_one);
        tutorSegment = view.findViewById(EpraiseApp.user.school.is_primary ? R.id.segment_one : R.id.segment_two);
        tutorSegment.setTag(ContentType.tutorGroups.toString());
        classSegment.setTag(ContentType.classes.toString());

        classSegment.setText("Classes");

        tutorSegment.setText(EpraiseApp.user.school.translateGroup("tutor_groups", true));

        // Restores the previously active type by checking the first button whose tag matches it.
        if (activeContentType != null) {
            for (int i = 0; i < segmentControl.getChildCount(); i++) {
                RadioButton radioButton = (RadioButton) segmentControl.getChildAt(i);
                if (ContentType.valueOf((String) radioButton.getTag()).equals(activeContentType)) {
                    radioButton.setChecked(true);
                    break;
                }
            }
        } else {
            // On the first run the first segment is chosen, which means tutor groups for primary
            // schools and classes otherwise.
            segmentControl.check(R.id.segment_one);
        }

        // A change of segment rereads the type and forces a reload, bypassing the 30-second limit.
        segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setContentType();
                updateData(true);
            }
        });

        setContentType();
    }

    /**
     * Leaves activeContentType unchanged if no button is checked.
     */
    private void setContentType() {
        for (int i = 0; i < segmentControl.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) segmentControl.getChildAt(i);
            if (radioButton.isChecked()) {
                activeContentType = ContentType.valueOf((String) radioButton.getTag());
                break;
            }
        }
    }

    private void reloadData() {
        // The old adapter is detached before a fresh one is built over the list for the active
        // type.
        gridView.setAdapter(null);
        if (activeContentType.equals(ContentType.classes)) {
            groupGridAdapter = new GroupGridAdapter(classes);
        } else {
            groupGridAdapter = new GroupGridAdapter(tutor_groups);
        }

        gridView.setAdapter(groupGridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int itemIndex, long id) {
                Intent intent = new Intent(getContext().getApplicationContext(), GroupActivity.class);
                // The list is picked by the class segment's checked state, and itemIndex is the
                // position in that list, so it matches the adapter built above while the segments
                // agree with activeContentType.
                intent.putExtra("group", (classSegment.isChecked() ? classes : tutor_groups).get(itemIndex));
                startActivity(intent);
            }
        });
    }

}
