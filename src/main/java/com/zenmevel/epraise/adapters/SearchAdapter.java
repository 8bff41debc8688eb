/*
 * Fills ListView search result rows from a raw list that can hold GroupMember and Group objects.
 * Each row uses the same three-column search_result_cell layout, with the left, center and right
 * texts filled differently by type. Views handed back by the ListView are reused, not inflated
 * again.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.Group;
import com.zenmevel.epraise.model.GroupMember;

import java.util.List;

public class SearchAdapter extends BaseAdapter {
    /**
     * Untyped and public, so callers may replace or edit it directly. getCount and getItem always
     * read the current list.
     */
    public List objects;
    /**
     * Inflater does all the work of instantiating the view
     */
    private LayoutInflater inflater;

    public SearchAdapter(List objects) {
        this.objects = objects;
    }

    public int getCount() {
        return objects.size();
    }

    public Object getItem(int position) {
        return objects.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * This inflates and configures each view based on the item in the
     * 'objects' list that corresponds to the given 'position'.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when the ListView has no view to recycle. Otherwise all three texts are
        // overwritten below.
        if (convertView == null) {
            // Create a View from the layout to display each item in the list.
            inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater
                    .inflate(R.layout.search_result_cell, null);
        }

        Object object = getItem(position);

        // Objects of any other type leave the recycled row's previous texts in place.
        if (object instanceof GroupMember)
            setGroupMemberSearchResult(convertView, (GroupMember) object);
        else if (object instanceof Group)
            setGroupSearchResult(convertView, (Group) object);

        return convertView;

    }

    private void setGroupMemberSearchResult(View view, GroupMember member) {


        TextView left = (TextView) view.findViewById(R.id.left_text);
        TextView center = (TextView) view.findViewById(R.id.center_text);
        TextView right = (TextView) view.findViewById(R.id.right_text);

        // Left column shows "first last", the center shows "Year " plus the year group, and the
        // right shows the tutor group.
        left.setText(member.first_name + " " + member.last_name);
        center.setText("Year " + member.year_group);
        right.setText(member.tutor_group);
    }

    private void setGroupSearchResult(View view, Group group) {
        TextView left = (TextView) view.findViewById(R.id.left_text);
        TextView center = (TextView) view.findViewById(R.id.center_text);
        TextView right = (TextView) view.findViewById(R.id.right_text);

        // For groups, the columns are the name, the subject and the teacher's name.
        left.setText(group.name);
        center.setText(group.subject);
        right.setText(group.teacherName);
    }

}
