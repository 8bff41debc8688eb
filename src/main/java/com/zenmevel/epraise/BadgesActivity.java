/*
 * Shows a student's badges in a grid, split into accolades, achievements and milestones, each of
 * which the school can turn on or off. setupView reads an optional student and starting type from
 * the intent and falls back to the first enabled type. updateData first shows the cached list for
 * activeContentType, then asks the API for that type when it is stale or a refresh is forced.
 * didReceiveAPIResponse stores the result in the matching list and redraws through reloadData,
 * which also rebuilds the grid. Segment taps, pull-to-refresh and configuration changes all lead
 * back to updateData.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.adapters.BadgeAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.Badge;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Student;
import com.zenmevel.epraise.util.GridSpacingItemDecoration;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class BadgesActivity extends LoggedInActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Decides which of the three lists is shown and fetched; all segment, request and reload logic
     * keys off it.
     */
    private ContentType activeContentType;

    private LinearLayout segmentControlLayout;
    private RadioGroup segmentControl;
    private RadioButton accoladesSegmentOption;
    private RadioButton milestonesSegmentOption;
    private RadioButton achievementsSegmentOption;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView badgeRecyclerView;
    private BadgeAdapter badgeAdapter;

    private Student student;

    /**
     * Per-type caches filled from API responses; they persist while the activity lives, so
     * switching segments shows old data at once.
     */
    private ArrayList<Badge> accolades = new ArrayList<>();
    private ArrayList<Badge> achievements = new ArrayList<>();
    private ArrayList<Badge> milestones = new ArrayList<>();

    @Override
    public void setupView() {
        Intent receivedIntent = getIntent();
        // With no student extra, student stays null and requests carry no student_id.
        if (receivedIntent.hasExtra("student")){
            student = (Student) receivedIntent.getSerializableExtra("student");
        }

        if (receivedIntent.hasExtra("activeContentType")) {
            activeContentType = (ContentType) receivedIntent.getSerializableExtra("activeContentType");
        }

        setContentView(R.layout.badge_view);
        segmentControlLayout = findViewById(R.id.segment_control_layout);
        segmentControl = findViewById(R.id.segment_group);
        accoladesSegmentOption = findViewById(R.id.segment_one);
        milestonesSegmentOption = findViewById(R.id.segment_two);
        achievementsSegmentOption = findViewById(R.id.segment_three);
        badgeRecyclerView = findViewById(R.id.badgeRecyclerView);
        swipeRefreshLayout = findViewById(R.id.badgeRefresh);
        setTitle("Badges");

        // A "badges" type or no type means no particular section was asked for, so the first
        // enabled type wins in the order accolades, achievements, milestones.
        if (activeContentType == null || activeContentType == ContentType.badges) {
            if (EpraiseApp.user.school.enable_accolades) {
                activeContentType = ContentType.accolades;
            } else if (EpraiseApp.user.school.enable_achievements) {
                activeContentType = ContentType.achievements;
            } else if (EpraiseApp.user.school.enable_milestones) {
                activeContentType = ContentType.milestones;
            } else {
                // finish() does not stop this method, so setup continues to the end even when the
                // activity is closing.
                Toast.makeText(getBaseContext(), "Badges are unavailable", Toast.LENGTH_LONG).show();
                this.finish();
            }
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
        // The cached list for the active type shows at once. reloadData stops the spinner, so it
        // is started after it.
        reloadData();
        swipeRefreshLayout.setRefreshing(true);

        // Each branch needs both the school flag and the active type, so at most one request is
        // sent per call.
        if (requiresDataUpdateFor(activeContentType) || force) {
            HashMap<String,String> params = new HashMap<>();

            if (student != null) {
                params.put("student_id",String.valueOf(student.id));
            }

            if (EpraiseApp.user.school.enable_achievements && activeContentType == ContentType.achievements) {
                api.request("get_student_achievements", params, EpraiseApp.user.auth_token,
                        EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                // Marks the type as requested so later non-forced calls for it skip the network
                // until dataUpdateReceivedFor records the reply.
                dataUpdateRequestedFor(activeContentType);
            }

            if (EpraiseApp.user.school.enable_milestones && activeContentType == ContentType.milestones) {
                api.request("get_student_milestones", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(activeContentType);
            }

            if (EpraiseApp.user.school.enable_accolades && activeContentType == ContentType.accolades) {
                api.request("get_student_accolades", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(activeContentType);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }

        super.updateData(force);
    }

    @Override
    public void didReceiveAPIResponse(String command, APIResponse response) {
        // The spinner stops on any response, failed ones included.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // A failed response leaves every cached list unchanged and skips the redraw.
        if (response.status) {
            switch (command) {
                case "get_student_achievements":
                    achievements = Badge.badgesWithAPIResponse(response);
                    dataUpdateReceivedFor(ContentType.achievements);
                    break;
                case "get_student_milestones":
                    milestones = Badge.badgesWithAPIResponse(response);
                    dataUpdateReceivedFor(ContentType.milestones);
                    break;
                case "get_student_accolades":
                    accolades = Badge.badgesWithAPIResponse(response);
                    dataUpdateReceivedFor(ContentType.accolades);
                    break;
            }
            reloadData();
        }
        super.didReceiveAPIResponse(command, response);
    }

    void reloadData() {
        // Detaching the old adapter first lets the grid be rebuilt with a new layout manager
        // before the new adapter is attached.
        badgeRecyclerView.setAdapter(null);
        switch (activeContentType) {
            case accolades:
                // An empty result gets one placeholder badge carrying a message, so the grid shows
                // text instead of nothing; the placeholder stays in the cached list.
                if (accolades.size() == 0) {
                    accolades.add(new Badge("No accolades found","6654",0));
                }
                badgeAdapter = new BadgeAdapter(accolades);
                break;

            case achievements:
                if (achievements.size() == 0) {
                    achievements.add(new Badge("No achievements found","6790",0));
                }
                badgeAdapter = new BadgeAdapter(achievements);
                break;

            case milestones:
                if (milestones.size() == 0) {
                    milestones.add(new Badge("No milestones found","9058",0));
                }
                badgeAdapter = new BadgeAdapter(milestones);
                break;

            default:
                Toast.makeText(getBaseContext(), "No badges available", Toast.LENGTH_LONG).show();
                this.finish();
                break;
        }
        // Columns are recomputed on every reload, so a width change after rotation takes effect on
        // the next updateData.
        setNumOfColumns();
        badgeRecyclerView.setAdapter(badgeAdapter);

        swipeRefreshLayout.setRefreshing(false);
    }

    void updateSegments() {
        //Remove all segments and reset the click handler
        segmentControl.removeAllViews();
        segmentControl.setOnCheckedChangeListener(null);

        //Add segments where applicable
        if (EpraiseApp.user.school.enable_accolades) {
            // Button text doubles as the enum key: setContentType lowercases it, so "Accolades"
            // maps to ContentType.accolades and the text must match a constant name.
            accoladesSegmentOption.setText("Accolades");
            if (activeContentType == ContentType.accolades) {
                accoladesSegmentOption.setChecked(true);
            }
            segmentControl.addView(accoladesSegmentOption);
        }

        if (EpraiseApp.user.school.enable_achievements) {
            achievementsSegmentOption.setText("Achievements");
            if (activeContentType == ContentType.achievements) {
                achievementsSegmentOption.setChecked(true);
            }
            segmentControl.addView(achievementsSegmentOption);
        }

        if (EpraiseApp.user.school.enable_milestones) {
            milestonesSegmentOption.setText("Milestones");
            if (activeContentType == ContentType.milestones) {
                milestonesSegmentOption.setChecked(true);
            }
            segmentControl.addView(milestonesSegmentOption);
        }

        // No enabled type leaves the group empty and closes the screen.
        if (segmentControl.getChildCount() < 1) {
            Toast.makeText(getBaseContext(), "Badges are unavailable", Toast.LENGTH_LONG).show();
            this.finish();
        }

        //Add a handler for the click of a segment
        segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                setContentType();
                updateData(false);
            }
        });

        //If there is more than one segment, display the segments
        if (segmentControl.getChildCount() > 1) {
            segmentControlLayout.setVisibility(View.VISIBLE);
        } else {
            segmentControlLayout.setVisibility(View.GONE);
        }
    }

    void setContentType() {
        // Finds the first checked button and maps its text to a type; if none is checked,
        // activeContentType keeps its previous value.
        for (int i = 0; i < segmentControl.getChildCount(); i++) {
            RadioButton option = (RadioButton) segmentControl.getChildAt(i);
            if (option.isChecked()) {
                activeContentType = ContentType.valueOf(option.getText().toString().toLowerCase());
                break;
            }
        }
    }

    void setNumOfColumns() {
        int numOfColumns;
        // Width thresholds pick the column count; for example a width of 600 is above 500 but not
        // 800, giving 4 columns, while 400 or less gives 2.
        int screenWidth = getWidth();

        if (screenWidth > 800) {
            numOfColumns = 5;
        } else if (screenWidth > 500) {
            numOfColumns = 4;
        } else if (screenWidth > 400) {
            numOfColumns = 3;
        } else {
            numOfColumns = 2;
        }

        //Set a space around each grid item
        int spacing = Util.dpToPx(8);

        //Clear existing item decorations if present
        if (badgeRecyclerView.getItemDecorationCount() > 0) {
            badgeRecyclerView.removeItemDecorationAt(0);
        }

        //Update the number of columns
        GridLayoutManager layoutManager = new GridLayoutManager(BadgesActivity.this, numOfColumns);
        // The decoration receives the same column count as the layout manager so its spacing
        // matches the grid.
        badgeRecyclerView.addItemDecoration(new GridSpacingItemDecoration(numOfColumns, spacing, false));
        badgeRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh forces a request even when the cache for the active type is current.
        updateData(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-running updateData redraws through reloadData, which recomputes the columns for the
        // new width.
        updateData(false);
    }
}
