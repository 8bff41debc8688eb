/*
 * Lists parents evenings in a grid with pull-to-refresh, fetching them through the
 * get_parents_evenings API action when the stored parentsEvenings content is stale or a refresh is
 * forced. reloadData rebuilds the grid from the in-memory list and shows a notice when the list is
 * empty. A successful response replaces that list and redraws. Tapping an evening opens its
 * appointments unless it is marked not attending.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.adapters.ParentsEveningsAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.ParentsEvening;

import java.util.ArrayList;

public class ParentsEveningActivity extends LoggedInActivity implements APIResponseInterface, SwipeRefreshLayout.OnRefreshListener {
    private TextView noEveningsMessage;
    private SwipeRefreshLayout parentsEveningsRefresh;
    private GridView parentsEveningsGrid;
    /**
     * Starts empty, so the notice shows until a response fills the list.
     */
    private ArrayList<ParentsEvening> parentsEvenings = new ArrayList<ParentsEvening>();
    private final ContentType activeContentType = ContentType.parentsEvenings;

    @Override
    public void setupView(){
        setContentView(R.layout.parents_evenings_list);
        noEveningsMessage =  (TextView) findViewById(R.id.parentsEveningsNoticeTextView);
        parentsEveningsRefresh = (SwipeRefreshLayout) findViewById(R.id.parentsEveningsListSwipeRefreshLayout);
        parentsEveningsGrid = (GridView) findViewById(R.id.parentsEveningsListGridView);
        setTitle("Parents evenings");
        parentsEveningsRefresh.setOnRefreshListener(this);
    }

    @Override
    public void updateView(){
        super.updateView();
    }

    @Override
    public void updateData(boolean force) {
        // Cached data is shown straight away via reloadData(); a request is sent only when the
        // data is stale or a refresh is forced, with the spinner on until its response.
        reloadData();
        parentsEveningsRefresh.setRefreshing(true);
        if (requiresDataUpdateFor(activeContentType) || force){
            api.request("get_parents_evenings", null, EpraiseApp.user.auth_token,EpraiseApp.user.school.short_name,EpraiseApp.user.username);
            // The request is recorded as sent right away, before its response arrives.
            dataUpdateRequestedFor(activeContentType);
        }else{
            parentsEveningsRefresh.setRefreshing(false);
        }
        super.updateData(force);
    }

    /**
     * The spinner stops on any response, failed ones included. Only a successful response redraws
     * the grid, and only get_parents_evenings replaces the list and marks the data received; after
     * a failure the previous list stays on screen.
     */
    @Override
    public void didReceiveAPIResponse(String action, APIResponse apiResponse) {
        if (parentsEveningsRefresh.isRefreshing()) parentsEveningsRefresh.setRefreshing(false);
        if(apiResponse.status) {
            switch (action) {
                case "get_parents_evenings":
                    parentsEvenings = ParentsEvening.parentsEveningsWithAPIResponse(apiResponse);
                    dataUpdateReceivedFor(activeContentType);
                    break;
                default:
                    break;
            }
            reloadData();
        }
        super.didReceiveAPIResponse(action, apiResponse);
    }

    /**
     * The adapter is cleared first, so an emptied list leaves no stale rows behind the notice. The
     * click listener reads the parentsEvenings field at tap time, and since each new list is
     * followed by reloadData, positions match the adapter's list.
     */
    void reloadData(){
        parentsEveningsGrid.setAdapter(null);
        if (parentsEvenings.size() > 0){
            ParentsEveningsAdapter adapter = new ParentsEveningsAdapter(parentsEvenings);
            parentsEveningsGrid.setAdapter(adapter);
            parentsEveningsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int thisEvening, long id) {
                    // Taps on evenings marked not_attending are ignored.
                    if (!parentsEvenings.get(thisEvening).not_attending) {
                        Intent intent = new Intent(getBaseContext(), ParentsEveningAppointmentsActivity.class);
                        intent.putExtra("parents_evening", parentsEvenings.get(thisEvening));
                        startActivity(intent);
                    }
                }
            });
            noEveningsMessage.setVisibility(View.GONE);
        }else{
            noEveningsMessage.setVisibility(View.VISIBLE);
        }
        // updateData() starts the spinner after this call, so it shows while a request is out.
        parentsEveningsRefresh.setRefreshing(false);
    }

    @Override
    public void onRefresh(){
        updateData(true);
    }

}
