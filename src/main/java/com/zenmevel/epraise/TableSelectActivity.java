/*
 * Lets the user pick one option from a list and hands it back to the calling activity as a result.
 * The options come from the launching Intent, either as a plain string list or as the name and
 * parameters of an API request. The local list is used first, and the request is sent only when no
 * groups are held. Every change to data goes through reloadData, which sorts the groups, installs
 * a fresh single-column adapter and wires the tap that sets RESULT_OK with the chosen option and
 * finishes.
 */
package com.zenmevel.epraise;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.adapters.SelectableGroupAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.SelectGroup;
import com.zenmevel.epraise.model.SelectOption;
import com.zenmevel.epraise.model.SelectOptionClickInterface;
import com.zenmevel.epraise.util.GridSpacingItemDecoration;
import com.zenmevel.epraise.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TableSelectActivity extends LoggedInActivity implements APIResponseInterface {

    private RecyclerView recyclerView;

    /**
     * An empty string means no API request; updateData compares against "" before it sends
     * anything.
     */
    private String dataSourceRequest = "";
    private HashMap<String, String> dataSourceRequestData;
    private ArrayList<SelectGroup> data;
    private ArrayList<String> dataSourceLocal;

    public TableSelectActivity() {
        super();

        data = new ArrayList<SelectGroup>();
        dataSourceRequestData = new HashMap<String, String>();
    }

    @Override
    public void setupView() {
        Intent intent = getIntent();

        if (intent.hasExtra("dataSourceLocal")) {
            dataSourceLocal = intent.getStringArrayListExtra("dataSourceLocal");
        }

        if (intent.hasExtra("dataSourceRequest")) {
            dataSourceRequest = intent.getStringExtra("dataSourceRequest");
        }

        if (intent.hasExtra("dataSourceRequestData")) {
            Serializable serialisedData = intent.getSerializableExtra("dataSourceRequestData");
            // The extra must be a HashMap of strings; any other serialized type fails this cast
            // with a ClassCastException.
            dataSourceRequestData = (HashMap<String, String>) serialisedData;
        }

        setContentView(R.layout.table_select_view);

        recyclerView = findViewById(R.id.tableSelectResultsRecyclerView);

        setTitle("Choose one");

        super.updateView();
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    public void updateData(boolean refresh){

        reloadData();

        // Each string becomes one option, with the same text for both of its first two arguments,
        // and all of them go into one group with an empty label; this rebuilds data on every
        // update and replaces any earlier groups.
        if (dataSourceLocal != null && dataSourceLocal.size() > 0) {
            ArrayList<SelectOption> selectOptions = new ArrayList<>();
            for (int i=0; i < dataSourceLocal.size(); i++) {
                selectOptions.add(new SelectOption(dataSourceLocal.get(i), dataSourceLocal.get(i), false));
            }
            data = new ArrayList<SelectGroup>();

            data.add(new SelectGroup("", selectOptions));

            reloadData();
        }

        // The request is sent only while no groups are held, so a local list or an earlier
        // response stops repeat fetches; the answer arrives through didReceiveAPIResponse.
        if (data.size() == 0 && !dataSourceRequest.equals("")) {
            api.request(dataSourceRequest, dataSourceRequestData, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
        }

        super.updateData(refresh);
    }

    @Override
    public void didReceiveAPIResponse(String APIRequest, APIResponse response) {
        // A failed response leaves the current groups and table unchanged.
        if(response.status) {
            data = SelectGroup.selectGroupsWithAPIResponse(response);
            reloadData();
        }

        super.didReceiveAPIResponse(APIRequest, response);
    }

    //setup table
    void reloadData() {
        // The table is cleared, data is sorted in place, and then a new adapter over the sorted
        // list is attached once the layout manager is set.
        recyclerView.setAdapter(null);

        sortDataByHeadings();

        SelectableGroupAdapter adapter = new SelectableGroupAdapter(data);

        setNumOfColumns();

        recyclerView.setAdapter(adapter);

        adapter.SetOnClickListener(new SelectOptionClickInterface() {
            public void onClick(SelectOption selectedOption) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selectedOption", selectedOption);
                // The caller receives the tapped option under the "selectedOption" extra, and
                // finish() closes the picker straight after.
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    void setNumOfColumns() {
        int spanCount = 1;
        int spacing = Util.dpToPx(8);
        boolean includeEdge = false;

        //remove existing decoration
        if (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Builds one option per messenger category of the user's school, with the category text used
     * for both label arguments; the result is neither grouped nor sorted.
     */
    ArrayList<SelectOption> getMessengerCategorySelectOptions() {
        ArrayList<SelectOption> messengerCategories = new ArrayList<SelectOption>();

        for (int i=0; i < EpraiseApp.user.school.getMessengerCategories().size(); i++) {
            String category = EpraiseApp.user.school.getMessengerCategories().get(i);
            messengerCategories.add(new SelectOption(category, category, false));
        }

        return messengerCategories;
    }

    void sortDataByHeadings() {
        //sort alphabetically, then move an "All teachers"/"All students" group to the end
        Collections.sort(data, new Comparator<SelectGroup>() {
            @Override
            public int compare(SelectGroup item1, SelectGroup item2) {
                return item1.label.compareToIgnoreCase (item2.label);
            }
        });

        String[] sortLast = new String[]{"All teachers", "All students"};
        int moveItemIndex = -1;

        for (SelectGroup selectGroup: data) {
            // The match is exact and case-sensitive, unlike the sort. If both labels are present,
            // moveItemIndex keeps the later one, so only that group moves. Example: sorted ["All
            // students", "Maths", "Year 7"] becomes ["Maths", "Year 7", "All students"].
            if (Arrays.asList(sortLast).contains(selectGroup.label)) {
                moveItemIndex = data.indexOf(selectGroup);
            }
        }

        if (moveItemIndex != -1) {
            SelectGroup selectGroupToMove = data.get(moveItemIndex);
            data.remove(moveItemIndex);
            data.add(data.size(), selectGroupToMove);
        }
    }
}
