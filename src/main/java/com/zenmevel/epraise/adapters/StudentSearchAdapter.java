/*
 * Supplies search-result rows for a list widget, one per group member, each split into name, year
 * and tutor-group columns.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.GroupMember;

import java.util.List;

public class StudentSearchAdapter extends BaseAdapter {
    private final List<GroupMember> studentList;

    public StudentSearchAdapter(List<GroupMember> studentList){
        this.studentList = studentList;
    }


    @Override
    public int getCount() {
        return studentList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the member itself, and the id below is just the position, so a caller can map a
        // clicked row back to its entry.
        return studentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        LayoutInflater inflator = (LayoutInflater) viewgroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh cell is inflated for each call. A member with year_group 9 shows "Year 9" in the
        // centre column, and the left column joins first and last name with one space.
        View v = inflator.inflate(R.layout.search_result_cell, null);
        TextView leftText = v.findViewById(R.id.left_text);
        TextView centreText = v.findViewById(R.id.center_text);
        TextView rightText = v.findViewById(R.id.right_text);
        leftText.setText(studentList.get(i).first_name + " " + studentList.get(i).last_name);
        centreText.setText("Year " + studentList.get(i).year_group);
        rightText.setText(studentList.get(i).tutor_group);
        return v;
    }
}
