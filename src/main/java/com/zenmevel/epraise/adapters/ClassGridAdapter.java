/*
 * Supplies the grid cells for the members of a group, each showing first name, last name, points
 * total and, when photos are on, a photo. The member list and the selected list are held by
 * reference from the caller. getView checks selection by list membership only when bulk award mode
 * is on. Every branch sets background, alpha and all three text colours, so a recycled cell does
 * not keep the styling of the member it showed before.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.GroupMember;
import com.zenmevel.epraise.model.ImageCache;
import com.zenmevel.epraise.model.ImageLoader;

import java.util.ArrayList;

public class ClassGridAdapter extends BaseAdapter {

    private final ArrayList<GroupMember> groupMembers;
    private final ArrayList<GroupMember> selectedGroupMembers;

    /**
     * Both flags are boxed Booleans that getView unboxes, so passing null makes getView throw a
     * NullPointerException.
     */
    private final Boolean showPhotos;
    private final Boolean bulkAwardMode;
    private final Context context;

    public ClassGridAdapter(ArrayList<GroupMember> groupMembers, ArrayList<GroupMember> selectedGroupMembers, Boolean bulkAwardMode, Boolean showPhotos, Context context) {
        this.context = context;
        this.groupMembers = groupMembers;
        this.selectedGroupMembers = selectedGroupMembers;
        this.bulkAwardMode = bulkAwardMode;
        this.showPhotos = showPhotos;
    }

    public int getCount() {
        return groupMembers.size();
    }

    public Object getItem(int position) {
        return groupMembers.get(position);
    }

    /**
     * Row ids are the members' own ids, so each id follows its member rather than its position.
     */
    public long getItemId(int position) {
        return groupMembers.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupMember groupMember = groupMembers.get(position);

        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View groupMemberView = convertView;

        // A cell the grid passes back for reuse is used again; a new one is inflated only when
        // none is given.
        if (groupMemberView == null) {
            groupMemberView = layoutInflater.inflate(R.layout.group_student_cell, null);
        }

        CardView groupMemberCardView = (CardView) groupMemberView.findViewById(R.id.groupMemberCardView);
        ImageView groupMemberImageView = (ImageView) groupMemberView.findViewById(R.id.groupMemberImageView);

        if (showPhotos) {
            ImageLoader loader = new ImageLoader();
            // The size parameter is joined with "&", which assumes photo_url already has a query
            // part; the full string is also the cache key, so each size is cached on its own.
            String imageUrl = groupMember.photo_url + "&size=120";

            Bitmap bitmap = ImageCache.getBitmapFromMemoryCache(imageUrl);

            if (bitmap != null) {
                groupMemberImageView.setImageBitmap(bitmap);
            } else {
                loader.getImage(imageUrl, groupMemberImageView);
            }

            groupMemberCardView.setVisibility(View.VISIBLE);
            groupMemberImageView.setVisibility(View.VISIBLE);
        } else {
            groupMemberCardView.setVisibility(View.GONE);
            groupMemberImageView.setVisibility(View.GONE);
        }

        TextView groupMemberFirstNameTextView = (TextView) groupMemberView.findViewById(R.id.groupMemberFirstNameTextView);
        TextView groupMemberLastNameTextView = (TextView) groupMemberView.findViewById(R.id.groupMemberLastNameTextView);
        TextView groupMemberPointsTotalTextView = (TextView) groupMemberView.findViewById(R.id.groupMemberPointsTotalTextView);

        groupMemberFirstNameTextView.setText(groupMember.first_name);
        groupMemberLastNameTextView.setText(groupMember.last_name);
        groupMemberPointsTotalTextView.setText(String.valueOf(groupMember.points));

        //styling selected/not selected
        if (bulkAwardMode && selectedGroupMembers.contains(groupMember)) {
            groupMemberView.setBackgroundResource(R.drawable.lightbluebackground);
            groupMemberView.getBackground().setAlpha(255);

            groupMemberFirstNameTextView.setTextColor(context.getResources().getColor(R.color.color_white));
            groupMemberLastNameTextView.setTextColor(context.getResources().getColor(R.color.color_white));
            groupMemberPointsTotalTextView.setTextColor(context.getResources().getColor(R.color.color_white));
        } else if(bulkAwardMode) {
            groupMemberView.setBackgroundResource(R.drawable.verylightbackground);
            // Unselected cells in bulk mode get alpha 128 of 255, about half, which dims them
            // against the selected ones.
            groupMemberView.getBackground().setAlpha(128);

            groupMemberFirstNameTextView.setTextColor(context.getResources().getColor(R.color.color_blue_dark));
            groupMemberLastNameTextView.setTextColor(context.getResources().getColor(R.color.color_blue_dark));
            groupMemberPointsTotalTextView.setTextColor(context.getResources().getColor(R.color.color_blue_dark));
        } else {
            groupMemberView.setBackgroundResource(R.drawable.verylightbackground);
            // Outside bulk mode the alpha goes back to 255, which undoes any dimming from bulk
            // mode.
            groupMemberView.getBackground().setAlpha(255);

            groupMemberFirstNameTextView.setTextColor(context.getResources().getColor(R.color.color_blue_dark));
            groupMemberLastNameTextView.setTextColor(context.getResources().getColor(R.color.color_blue_dark));
            groupMemberPointsTotalTextView.setTextColor(context.getResources().getColor(R.color.color_blue_dark));
        }

        return groupMemberView;
    }

}
