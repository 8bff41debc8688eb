/*
 * Supplies grid cells that show each group's name and, when it is non-empty, its subject, reading
 * directly from the list it was given. updateData swaps in a new list and asks the grid to redraw.
 * getItem and getItemId return null and 0 for every position, so callers must index their own
 * list.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.Group;

import java.util.ArrayList;

public class GroupGridAdapter extends BaseAdapter {

    private ArrayList<Group> groupList;

    public GroupGridAdapter(ArrayList<Group> groupList) {
        this.groupList = groupList;
    }

    public void updateData(ArrayList<Group> groupList) {

        this.groupList = groupList;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflator = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reuses a recycled cell when one is offered and inflates a new one otherwise.
        if (view == null) {
            view = inflator.inflate(R.layout.group_cell, null);
        }

        TextView groupName = (TextView) (view.findViewById(R.id.groupName));
        TextView groupSubject = (TextView) (view.findViewById(R.id.groupSubject));

        groupName.setText(groupList.get(i).name);
        groupName.setGravity(Gravity.CENTER);

        // Both branches set visibility because a recycled cell may still show or hide the subject
        // from a previous group.
        if (!groupList.get(i).subject.equals("")) {

            groupSubject.setVisibility(View.VISIBLE);
            groupSubject.setText(groupList.get(i).subject);
            groupSubject.setGravity(Gravity.CENTER);

        } else {
            groupSubject.setVisibility(View.GONE);
        }

        return view;
    }
}
