/*
 * Binds a list of badges to RecyclerView rows, each showing the badge's name, its image and, when
 * an award time is set, how long ago it was awarded. Images come from the in-memory ImageCache
 * when they are present; otherwise an ImageLoader fetches them into the row's ImageView.
 * updateData swaps in a new list and redraws every row.
 */
package com.zenmevel.epraise.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.Badge;
import com.zenmevel.epraise.model.ImageCache;
import com.zenmevel.epraise.model.ImageLoader;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class BadgeAdapter extends RecyclerView.Adapter<BadgeAdapter.ViewHolder>{
    private ArrayList<Badge> badgesArrayList;

    /**
     * Keeps the given list itself rather than a copy, so changes to it show only after a notify
     * call such as updateData.
     */
    public BadgeAdapter(ArrayList<Badge> bagdesArrayList) {
        this.badgesArrayList = bagdesArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.badge_cell, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Badge badge = badgesArrayList.get(i);

        viewHolder.badgeTitleTextView.setText(badge.getName());
        viewHolder.badgeTitleTextView.setTextSize(12);

        String imageUrl = badge.getImage();
        Bitmap bitmap = ImageCache.getBitmapFromMemoryCache(imageUrl);

        if (bitmap != null) {
            viewHolder.badgeImageImageView.setImageBitmap(bitmap);
        } else {
            // On a cache miss, a new loader is created to fetch this URL into the holder's
            // ImageView.
            ImageLoader loader = new ImageLoader();
            loader.getImage(imageUrl, viewHolder.badgeImageImageView);
        }

        // A timestamp of zero or less means no award time; the else branch clears the text so a
        // recycled holder does not keep the time of the badge it showed before.
        if (badge.getTimestamp() > 0) {
            viewHolder.badgeTitleAwardedTextView.setText(Util.timeSince(Long.parseLong(String.valueOf(badge.getTimestamp())), true));
            viewHolder.badgeTitleAwardedTextView.setTextSize(10);
        } else {
            viewHolder.badgeTitleAwardedTextView.setText("");
        }

    }

    @Override
    public int getItemCount() {
        return badgesArrayList.size();
    }

    public void updateData(ArrayList<Badge> badgesArrayList) {
        this.badgesArrayList = badgesArrayList;
        this.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView badgeTitleTextView;
        ImageView badgeImageImageView;
        TextView badgeTitleAwardedTextView;

        public ViewHolder(View view) {
            // The three views are looked up once per holder and reused on every bind.
            super(view);
            badgeTitleTextView = (TextView) view.findViewById(R.id.badgeTitle);
            badgeImageImageView = (ImageView) view.findViewById(R.id.badgeImage);
            badgeTitleAwardedTextView = (TextView) view.findViewById(R.id.badgeTimestamp);
        }
    }
}
