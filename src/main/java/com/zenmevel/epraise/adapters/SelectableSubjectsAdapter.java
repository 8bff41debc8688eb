package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevel.epraise.R;

import java.util.ArrayList;

/**
 * Shows each subject name in a grid cell; callers look the subject up in their own list by position.
 */
public class SelectableSubjectsAdapter extends BaseAdapter {

    private final ArrayList<String> subjects;

    public SelectableSubjectsAdapter(ArrayList<String> subjects) {
        this.subjects = subjects;
    }

    @Override
    public int getCount() {
        return subjects.size();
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
        contentText.setText(subjects.get(position));
        return v;
    }
}
