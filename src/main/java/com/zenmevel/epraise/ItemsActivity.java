/*
 * Shows one kind of content as a grid of cards: activities, charitable causes, draws, shop items
 * or school information, picked by the "activeContentType" extra. setupView reads that type and
 * binds the views. updateData asks the api for the matching list, and didReceiveAPIResponse
 * filters the reply for the current user into the shared items list before reloadData rebuilds the
 * adapter. Tapping a card opens ItemDetailActivity, and for activities and charitable causes the
 * edited item comes back through onActivityResult and replaces its entry. For activities a
 * two-option segment switches between the full list and the user's own list, and each switch or
 * pull-to-refresh forces a new request.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.adapters.ItemAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.Activity;
import com.zenmevel.epraise.model.CharitableCause;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.DrawItem;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;
import com.zenmevel.epraise.model.SchoolInformation;
import com.zenmevel.epraise.model.ShopItem;
import com.zenmevel.epraise.util.GridSpacingItemDecoration;
import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemsActivity extends LoggedInActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set only from the launching intent; when the extra is missing it stays null and setupView
     * closes the screen.
     */
    private ContentType activeContentType;
    /**
     * Raw list whose element class depends on activeContentType (ShopItem, DrawItem, Activity,
     * CharitableCause or SchoolInformation); it is replaced on each successful reply and read by
     * position in the click handler and in onActivityResult.
     */
    private ArrayList items = new ArrayList();

    private RecyclerView itemsRecyclerView;

    /**
     * Request codes for the detail screen; only these two content types expect a result back, see
     * getRequestCode.
     */
    private static final int UPDATE_ACTIVITIES = 1;
    private static final int UPDATE_CHARITABLE_CAUSES = 2;
    private TextView noItemsTextView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The "All" option; its checked state decides which activities request updateData sends.
     */
    private RadioButton activitiesSegmentOption;

    /**
     * Second option, labelled "Leading" for teachers and "Signed up" for everyone else.
     */
    private RadioButton myActivitiesSegmentOption;

    @Override
    public void setupView() {
        Intent intent = getIntent();
        if (intent.hasExtra("activeContentType")) {
            activeContentType = (ContentType) intent.getSerializableExtra("activeContentType");
        }
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.items);

        activitiesSegmentOption = (RadioButton) findViewById(R.id.segment_one);
        myActivitiesSegmentOption = (RadioButton) findViewById(R.id.segment_two);
        noItemsTextView = (TextView) findViewById(R.id.noItemsTextView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ItemDetailSwipeRefreshLayout);
        itemsRecyclerView = (RecyclerView) findViewById(R.id.itemsRecyclerView);

        if (activeContentType == ContentType.activities) {
            this.setTitle("Activities");
        } else if (activeContentType == ContentType.charitableCauses) {
            this.setTitle("Charitable causes");
        } else if (activeContentType == ContentType.drawItems) {
            this.setTitle("Draws");
        } else if (activeContentType == ContentType.shopItems) {
            this.setTitle("Shop");
        } else if (activeContentType == ContentType.schoolInformation) {
            this.setTitle("School information");
        } else {
            Toast.makeText(getBaseContext(), "Item unavailable", Toast.LENGTH_LONG).show();
            finish();
        }

        swipeRefreshLayout.setOnRefreshListener(this);

        super.setupView();
    }

    @Override
    public void updateView() {
        updateSegments();
        super.updateView();
    }

    @Override
    public void updateData(boolean force) {
        swipeRefreshLayout.setRefreshing(true);

        // Redraws whatever is already cached, so the list shows existing items while the request
        // is in flight.
        reloadData();

        // A request is sent only when the superclass reports this type as needing an update or the
        // caller forces it, and each request is recorded with dataUpdateRequestedFor.
        if (requiresDataUpdateFor(activeContentType) || force) {
            if (activeContentType == ContentType.charitableCauses) {
                api.request("get_charitable_causes", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(activeContentType);
            } else if (activeContentType == ContentType.schoolInformation) {
                api.request("get_school_information", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(activeContentType);
            } else if (activeContentType == ContentType.shopItems) {
                api.request("get_shop_items", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(activeContentType);
            } else if (activeContentType == ContentType.drawItems) {
                api.request("get_draw_items", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(activeContentType);
            } else if (activeContentType == ContentType.activities) {
                // The segment picks the endpoint: "All" sends get_activities, the other option
                // sends get_my_activities.
                if (activitiesSegmentOption.isChecked()) {
                    api.request("get_activities", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    dataUpdateRequestedFor(activeContentType);
                } else {
                    api.request("get_my_activities", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    dataUpdateRequestedFor(activeContentType);
                }
            }
        } else {
            // Nothing is fetched, so no reply will arrive to stop the refresh indicator; it is
            // stopped here instead.
            swipeRefreshLayout.setRefreshing(false);
        }

        super.updateData(force);
    }

    @Override
    public void didReceiveAPIResponse(String function, APIResponse response) {
        // Replies land here whatever their status, so the indicator is stopped before anything
        // else.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // On a failed reply items and the list stay as they were; the superclass still receives
        // the response.
        if (response.status) {
            switch (function){
                case "get_shop_items":
                    items = ShopItem.shopItemsWithAPIResponse( response, EpraiseApp.user.school.hide_irrelevant_items, EpraiseApp.user.student.year_group);
                    dataUpdateReceivedFor(ContentType.shopItems);
                    break;
                case "get_draw_items":
                    items = DrawItem.drawItemsWithAPIResponse( response, EpraiseApp.user.school.hide_irrelevant_items, EpraiseApp.user.student.year_group, EpraiseApp.user.student.house, EpraiseApp.user.student.gender);
                    dataUpdateReceivedFor(ContentType.drawItems);
                    break;
                case "get_my_activities":
                    // Parents filter by all their children's year groups and houses, students by
                    // one-element lists built from their own, and teachers get the list
                    // unfiltered; for any other user type items keep their previous contents.
                    if (EpraiseApp.user.type.equals("parent")) {
                        items = Activity.activitiesWithAPIResponse( response, EpraiseApp.user.school.hide_irrelevant_items, EpraiseApp.user.parent.get_childrens_year_groups(), EpraiseApp.user.parent.get_childrens_houses());
                        dataUpdateReceivedFor(ContentType.activities);
                    } else if (EpraiseApp.user.type.equals("student")) {
                        ArrayList year_groups = new ArrayList<Integer>();
                        ArrayList houses = new ArrayList<String>();
                        year_groups.add(EpraiseApp.user.student.year_group);
                        houses.add(EpraiseApp.user.student.house);
                        items = Activity.activitiesWithAPIResponse( response, EpraiseApp.user.school.hide_irrelevant_items, year_groups, houses);
                        dataUpdateReceivedFor(ContentType.activities);
                    } else if (EpraiseApp.user.type.equals("teacher")) {
                        items = Activity.activitiesWithAPIResponse( response, false, new ArrayList<>(), new ArrayList<>());
                        dataUpdateReceivedFor(ContentType.activities);
                    }
                    break;
                case "get_charitable_causes":
                    items = CharitableCause.charitableCausesWithAPIResponse( response);
                    dataUpdateReceivedFor(ContentType.charitableCauses);
                    break;
                case "get_activities":
                    if (EpraiseApp.user.type.equals("parent")) {
                        items = Activity.activitiesWithAPIResponse( response, EpraiseApp.user.school.hide_irrelevant_items, EpraiseApp.user.parent.get_childrens_year_groups(), EpraiseApp.user.parent.get_childrens_houses());
                    } else if (EpraiseApp.user.type.equals("student")) {
                        ArrayList year_groups = new ArrayList<Integer>();
                        ArrayList houses = new ArrayList<String>();
                        year_groups.add(EpraiseApp.user.student.year_group);
                        houses.add(EpraiseApp.user.student.house);
                        items = Activity.activitiesWithAPIResponse( response, EpraiseApp.user.school.hide_irrelevant_items, year_groups, houses);
                    } else if (EpraiseApp.user.type.equals("teacher")) {
                        items = Activity.activitiesWithAPIResponse( response, false, new ArrayList<>(), new ArrayList<>());
                    }
                    break;
                case "get_school_information":
                    // The year group is passed only for students; other user types send null.
                    items = SchoolInformation.schoolInformationWithAPIResponse( response, EpraiseApp.user.type, (EpraiseApp.user.type.equals("student")) ? EpraiseApp.user.student.year_group : null);
                    dataUpdateReceivedFor(ContentType.schoolInformation);
                    break;
            }
            reloadData();
        }

        super.didReceiveAPIResponse(function, response);
    }

    void reloadData(){
        // Detaches the old adapter first so an empty result does not leave stale cards on screen.
        itemsRecyclerView.setAdapter(null);

        // With no items only the "no items" text is shown and no adapter is attached.
        if (items.size() > 0) {
            ItemAdapter itemAdapter = new ItemAdapter(items);
            itemAdapter.SetOnItemClickListener(new RecyclerViewClickListenerInterface() {
                @Override
                public void onItemClick(View v, int position) {
                    Intent detail = new Intent(getApplicationContext(), ItemDetailActivity.class);
                    detail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The item is passed whole, so every element class in items must be
                    // Serializable for this cast to hold.
                    detail.putExtra("item", (Serializable) items.get(position));
                    detail.putExtra("activeContentType", activeContentType);
                    // Activities (code 1) and charitable causes (code 2) open the detail for a
                    // result so edits return to onActivityResult; other types get null and open
                    // without one.
                    if (getRequestCode() != null && getRequestCode() > 0) {
                        startActivityForResult(detail, getRequestCode());
                    } else {
                        startActivity(detail);
                    }
                }
            });

            // Columns are recomputed on every reload so a width change after rotation takes
            // effect.
            setNumOfColumns();

            itemsRecyclerView.setAdapter(itemAdapter);
            noItemsTextView.setVisibility(View.GONE);
        } else {
            noItemsTextView.setVisibility(View.VISIBLE);
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    void updateSegments() {
        LinearLayout segmentControl = (LinearLayout) findViewById(R.id.segment_control_layout);
        RadioGroup segmentGroup = (RadioGroup) findViewById(R.id.segment_group);
        // The two radio buttons come from the layout and are re-added below, so all children are
        // removed first to keep addView from failing on a view that already has a parent. Dropping
        // the listener stops setChecked(true) from firing a forced reload.
        segmentGroup.removeAllViews();
        segmentGroup.setOnCheckedChangeListener(null);
        segmentControl.setVisibility(View.GONE);

        // Only activities get segments; for other types the group stays empty.
        if (activeContentType == ContentType.activities) {
            activitiesSegmentOption.setText("All");
            activitiesSegmentOption.setChecked(true);
            segmentGroup.addView(activitiesSegmentOption);

            if (EpraiseApp.user.type.equals("teacher")) {
                myActivitiesSegmentOption.setText("Leading");
            } else {
                myActivitiesSegmentOption.setText("Signed up");
            }
            segmentGroup.addView(myActivitiesSegmentOption);
        }

        // Any later change of the checked option forces a fresh request for the newly selected
        // list.
        segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateData(true);
            }
        });

        // The control is shown only when at least two options exist, which happens only for
        // activities.
        if (segmentGroup.getChildCount() > 1) {
            segmentControl.setVisibility(View.VISIBLE);
        } else {
            segmentControl.setVisibility(View.GONE);
        }
    }

    void setNumOfColumns() {
        // A width of 800 is above 600 but not above 1200, giving 2 columns; 1300 gives 3, and 600
        // or less gives 1.
        int spanCount = 1;
        if (getWidth() > 1200) {
            spanCount = 3;
        } else if (getWidth() > 600) {
            spanCount = 2;
        }

        int spacing = Util.dpToPx(8);
        // replace the previously added spacing decoration instead of stacking another one
        if (itemsRecyclerView.getItemDecorationCount() > 0) {
            // Only index 0 is removed because this method adds a single decoration each time it
            // runs.
            itemsRecyclerView.removeItemDecorationAt(0);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        itemsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));
        itemsRecyclerView.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always forces a request, skipping the superclass's check.
        updateData(true);
    }

    /**
     * Returns null for content types whose detail screen sends nothing back.
     */
    private Integer getRequestCode() {
        Integer requestCode = null;
        switch (activeContentType) {
            case activities:
                requestCode = UPDATE_ACTIVITIES;
                break;
            case charitableCauses:
                requestCode = UPDATE_CHARITABLE_CAUSES;
                break;
            default:
                requestCode = null;
                break;
        }
        return requestCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The count is taken before the list is rebuilt, so the loops walk the list as it was.
        int numberOfItems = items.size();
        if (resultCode == RESULT_OK) {
            if (requestCode == UPDATE_ACTIVITIES) {
                ArrayList updatedList = new ArrayList();
                // The detail screen returns the edited item under "activity", and entries are
                // matched by id.
                Activity chosenActivity = (Activity) data.getExtras().get("activity");
                for (int i = 0; i < numberOfItems; i++) {
                    Activity activityAtIndex = (Activity) items.get(i);
                    if (activityAtIndex.id == chosenActivity.id) {
                        // For a student viewing the "Signed up" list, an activity whose returned
                        // signed_up is false is left out. Teachers, parents and the "All" list
                        // always keep the updated entry.
                        if (!EpraiseApp.user.type.equals("student")|| chosenActivity.signed_up || activitiesSegmentOption.isChecked()) {
                            updatedList.add(chosenActivity);
                        }
                    } else {
                        updatedList.add(activityAtIndex);
                    }
                }
                // The old list is emptied before the field points at the rebuilt one.
                items.clear();
                items = updatedList;
            } else if (requestCode == UPDATE_CHARITABLE_CAUSES) {
                ArrayList updatedList = new ArrayList();
                CharitableCause chosenCharitableCause = (CharitableCause) data.getExtras().get("charitable_cause");
                for (int i = 0; i < numberOfItems; i++) {
                    CharitableCause causeAtIndex = (CharitableCause) items.get(i);
                    if (causeAtIndex.id == chosenCharitableCause.id) {
                        updatedList.add(chosenCharitableCause);
                    } else {
                        updatedList.add(causeAtIndex);
                    }
                }
                items.clear();
                items = updatedList;
            }

            // A non-forced update redraws the merged list and refetches only if the superclass
            // reports the data as needing it.
            updateData(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the adapter and the column count for the new screen width.
        reloadData();
    }
}
