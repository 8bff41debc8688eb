/*
 * Backs a school picker ListView whose visible rows are a filtered view over a full copy of the
 * supported schools. The constructor takes over the caller's list. It copies the list, clears it,
 * and refills it with only the already logged-in schools, so that list is modified in place.
 * filter then rebuilds the visible list from the copy, either by text match or, for an empty
 * query, back to the logged-in schools. filter does not notify the ListView, so callers must
 * refresh it afterwards.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.School;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SchoolListAdapter extends BaseAdapter {
    /**
     * The visible rows. This is the same list object the caller passed in, so changes here are
     * seen by the caller too.
     */
    private final List<School> schoolsList;
    /**
     * Full, unfiltered copy that every search runs against.
     */
    private final ArrayList<School> filteredSchoolsList;
    /**
     * The schools shown when the query is empty.
     */
    private final ArrayList<School> loggedInSchoolsList;

    public SchoolListAdapter(List<School> schoolsList, String loggedInSchools) {
        this.schoolsList = schoolsList;
        // Copy All Supported Schools
        this.filteredSchoolsList = new ArrayList<>();
        this.filteredSchoolsList.addAll(schoolsList);
        // Clear original for filtering
        schoolsList.clear();
        // Keep Logged In Schools
        this.loggedInSchoolsList = new ArrayList<>();
        // Logged In Schools
        if (!loggedInSchools.isEmpty()) {
            // Splits on commas and trims surrounding whitespace. For example, "abc , def" gives
            // ["abc", "def"]. Matching is then on short_name, and matches keep the order of the
            // full list.
            List<String> loggedInSchoolsArray = Arrays.asList(loggedInSchools.split("\\s*,\\s*"));
            for (School school : this.filteredSchoolsList) {
                if (loggedInSchoolsArray.contains(school.short_name)) {
                    this.schoolsList.add(school);
                    this.loggedInSchoolsList.add(school);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return this.schoolsList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.schoolsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        School school = this.schoolsList.get(i);
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, with no parent and no reuse of the recycled view.
        View rowView = inflater.inflate(R.layout.school_select_cell, null);
        TextView tvSchoolName = (TextView) rowView.findViewById(R.id.tvSchoolName);
        TextView tvSchoolCounty = (TextView) rowView.findViewById(R.id.tvSchoolCounty);

        tvSchoolName.setText(school.full_name);
        tvSchoolCounty.setText(school.lea);

        return rowView;
    }

    public void filter(String query) {
        // Lower-casing both sides with the default locale makes matching case-insensitive. For
        // example, "PARK" matches a full name containing "Park".
        query = query.toLowerCase(Locale.getDefault());
        this.schoolsList.clear();

        if (!query.isEmpty()) {
            for (School school : this.filteredSchoolsList) {
                // A school matches when its full name or its lea contains the query. Each school
                // is added at most once, even if both fields match.
                if (
                        school.full_name.toLowerCase(Locale.getDefault()).contains(query) ||
                                school.lea.toLowerCase(Locale.getDefault()).contains(query)
                ) {
                    this.schoolsList.add(school);
                }
            }
        } else if (!this.loggedInSchoolsList.isEmpty()) {
            this.schoolsList.addAll(this.loggedInSchoolsList);
        }
    }
}
