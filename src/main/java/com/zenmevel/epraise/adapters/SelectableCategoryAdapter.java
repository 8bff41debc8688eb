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

/**
 * Shows each point category in a grid cell, with a fixed amount written as "Name (3)"; callers look
 * the raw category up in their own list by position.
 */
public class SelectableCategoryAdapter extends BaseAdapter {

    private final ArrayList<String> categories;

    public SelectableCategoryAdapter(ArrayList<String> categories) {
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflator.inflate(R.layout.add_code_stage_2_row, null);
        TextView contentText = v.findViewById(R.id.point_code_row);
        contentText.setText(School.formatAwardCategory(categories.get(position), true));
        return v;
    }
}
