/*
 * Shows the school picker. On create, and on each pull-to-refresh, it fetches "get_school_list"
 * through a new APIController that reports back to this activity. reloadData either jumps straight
 * to LoginActivity for a school named by a one-time preference, or shows a searchable list whose
 * taps open the login for that school. When the list is empty it shows the no-schools panel. Back
 * goes to the home screen.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.adapters.SchoolListAdapter;
import com.zenmevel.epraise.model.APIController;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.School;

import java.util.ArrayList;

public class SchoolSelectActivity extends AppCompatActivity implements APIResponseInterface {
    private LinearLayout noSchoolsLinearLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView schoolsListView;
    private SearchView schoolSearchView;
    private ArrayList<School> schoolsList = new ArrayList<School>();
    private SharedPreferences sharedPreferences;
    private String skipToSchool;
    private Integer schoolListPosition;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("DEBUG", "SchoolSelectActivity:onCreate");
        setContentView(R.layout.school_select);
        setTitle("Pick your school");
        // Sets the content view after super.onCreate, then loads the school list straight away.
        sharedPreferences = getSharedPreferences("com.zenmevel.epraise", MODE_PRIVATE);
        setupView();
        updateData();
    }
    protected void onDestroy() {
        Log.i("DEBUG", "SchoolSelectActivity:onDestroy");
        super.onDestroy();
    }

    void setupView(){
        if (sharedPreferences.contains("skip_school_list_to_school")) {
            skipToSchool = sharedPreferences.getString("skip_school_list_to_school", "");
            // The key is removed as soon as it is read, so the stored school is skipped to only
            // once, even across later launches.
            sharedPreferences.edit().remove("skip_school_list_to_school").apply();
        } else {
            skipToSchool = null;
        }
        noSchoolsLinearLayout = findViewById(R.id.schoolSelectRefreshLinearLayout);
        noSchoolsLinearLayout.setVisibility(View.GONE);
        swipeRefreshLayout = findViewById(R.id.schoolSelectSwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                updateData();
            }
        });
        schoolsListView = findViewById(R.id.schoolSelectSchoolsListView);
        schoolSearchView = findViewById(R.id.schoolSelectSearchView);
        schoolSearchView.setQueryHint("Search by name or location");
    }
    void updateData(){
        swipeRefreshLayout.setRefreshing(true);
        // A new controller is made for every request, with this activity as the receiver of
        // didReceiveAPIResponse.
        APIController api = new APIController(this);
        api.request("get_school_list");
    }
    public void didReceiveAPIResponse(String request, APIResponse response){
        if (response.status) {
            if (request.equals("get_school_list")) {
                schoolsList = School.schoolsWithAPIResponse(response);
            }
        }
        // reloadData runs even on a failed response, so the spinner stops. A first load that fails
        // leaves the list empty and shows the no-schools panel.
        reloadData();
    }
    void reloadData(){
        // The position is looked up only while a skip target is pending. If the lookup yields
        // null, the list is shown as usual.
        if (skipToSchool != null) {
            schoolListPosition = School.getSchoolListPosition(schoolsList, skipToSchool);
        }
        if (schoolListPosition != null) {
                loadLoginView(schoolListPosition);
                // The jump is made once; a later reload, such as a pull-to-refresh, shows the list.
                skipToSchool = null;
                schoolListPosition = null;
        } else if (!schoolsList.isEmpty()) {
            noSchoolsLinearLayout.setVisibility(View.GONE);
            schoolsListView.setVisibility(View.VISIBLE);
            // The set of schools already logged into is read as one string, with "" when none is
            // stored, and handed to the adapter.
            String loggedInSchools = sharedPreferences.getString("logged_in_schools", "");
            SchoolListAdapter schoolListAdapter = new SchoolListAdapter(schoolsList, loggedInSchools);
            schoolsListView.setAdapter(schoolListAdapter);
            schoolSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke re-filters the adapter and redraws the list. Returning false
                    // leaves the default SearchView handling in place.
                    schoolListAdapter.filter(newText);
                    schoolListAdapter.notifyDataSetChanged();
                    return false;
                }
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
            schoolsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    loadLoginView(position);
                }
            });
        } else {
            schoolsListView.setVisibility(View.GONE);
            noSchoolsLinearLayout.setVisibility(View.VISIBLE);
        }
        // The spinner is stopped on every path through reloadData, including the skip-to-login
        // path.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    void loadLoginView(int position) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.putExtra("school", schoolsList.get(position));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Launches the home screen before the default back handling, so leaving this screen goes
        // to the launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
        super.onBackPressed();
    }
}
