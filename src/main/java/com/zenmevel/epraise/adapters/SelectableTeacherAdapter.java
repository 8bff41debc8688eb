/*
 * Feeds a list widget one text row per teacher, built from the teacher's formatted name plus the
 * subject in brackets when there is one.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.SelectableTeacher;

import java.util.ArrayList;

public class SelectableTeacherAdapter extends BaseAdapter {

    private final ArrayList<SelectableTeacher> teacherData;

    public SelectableTeacherAdapter(ArrayList<SelectableTeacher> teacherData){
        this.teacherData = teacherData;
    }

    @Override
    public int getCount() {
        return teacherData.size();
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

        // A new row is inflated on every call rather than reusing convertView.
        View v = inflator.inflate(R.layout.add_code_stage_2_row, null);
        TextView contentText = v.findViewById(R.id.point_code_row);

        // A subject of "Maths" gives "<formatted name> (Maths)"; an empty subject leaves the name
        // followed by a single space. The subject must be non-null, since equals is called on it.
        String subject = "";
        if (!teacherData.get(position).subject.equals("")) {
            subject = "(" + teacherData.get(position).subject + ")";
        }
        contentText.setText(teacherData.get(position).formattedName() + " " +  subject);
        return v;
    }
}
