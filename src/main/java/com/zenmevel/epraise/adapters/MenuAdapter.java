/*
 * Binds a list of MenuItem records into RecyclerView rows, where each row is either a section
 * header or a menu entry inside the same inflated menu_cell layout. onBindViewHolder stores the
 * row's context and header flag in fields and then calls the setBackgroundColor, setViewToDisplay
 * and setIcon helpers, which read those fields. This means the helpers are only correct when
 * called during a bind, after those fields are set. Row taps are forwarded with the adapter
 * position to a listener registered through SetOnItemClickListener.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.MenuItem;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;

import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {
    private final ArrayList<MenuItem> menuItems;

    /**
     * Stays null until SetOnItemClickListener is called. Until then, taps are ignored.
     */
    private RecyclerViewClickListenerInterface recyclerViewClickListenerInterface;

    /**
     * Reassigned on every bind from the holder's view. The UI helpers use it to resolve drawables
     * and colours.
     */
    private Context context;

    /**
     * Header flag of the row currently being bound. It is shared with the helper methods instead
     * of being passed to them, so it is only meaningful during onBindViewHolder.
     */
    private boolean isHeader;

    public MenuAdapter(ArrayList<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public void SetOnItemClickListener(RecyclerViewClickListenerInterface rclInterface) {
        this.recyclerViewClickListenerInterface = rclInterface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MenuItem menuItem = menuItems.get(position);
        context = holder.itemView.getContext();
        isHeader = menuItem.isHeader;

        // Margins
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Headers get a 32 top margin so sections are spaced apart, except the header at position
        // 0, which gets 0 so the list starts flush. Entries get 4. For example, a header at
        // position 5 gets 32 and an entry at position 6 gets 4.
        int topMargin = (menuItem.isHeader) ? (position == 0) ? 0 : 32 : 4;
        layoutParams.setMargins(0, topMargin, 0, 4);
        // New layout params are built on every bind, so a recycled row never keeps the margins of
        // the item it showed before.
        holder.itemView.setLayoutParams(layoutParams);

        // Background Color
        setBackgroundColor(holder);

        // View to display
        setViewToDisplay(holder);

        // Icon
        if (!isHeader) {
            // Headers have no icon view visible, so only entries resolve an icon.
            setIcon(holder, menuItem.icon);
        }

        // Notification Count
        holder.notificationCounterTextView.setVisibility((isHeader) ? View.GONE : View.VISIBLE);
        // A null or zero count hides the badge. The branches below set the final visibility, so a
        // header with a positive count still shows it.
        if (menuItem.notificationCount != null && menuItem.notificationCount > 0) {
            GradientDrawable gradientDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.textcircle);
            // mutate gives this row its own drawable state, so recolouring it does not change
            // other users of the same resource.
            gradientDrawable.mutate();
            gradientDrawable.setColor(context.getResources().getColor(R.color.color_red));
            gradientDrawable.setStroke(0, context.getResources().getColor(R.color.color_red));
            holder.notificationCounterTextView.setBackground(gradientDrawable);
            holder.notificationCounterTextView.setVisibility(View.VISIBLE);
            holder.notificationCounterTextView.setText(String.valueOf(menuItem.notificationCount));
        } else {
            holder.notificationCounterTextView.setVisibility(View.GONE);
        }

        if (isHeader) {
            holder.sectionTitleTextView.setText(menuItem.title);
        } else {
            holder.itemTitleTextView.setText(menuItem.title);
        }
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * Non-static, so onClick can read the adapter's current listener at click time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final RelativeLayout sectionHeaderRelativeLayout;
        private final RelativeLayout menuItemRelativeLayout;
        private final TextView itemTitleTextView;
        private final TextView sectionTitleTextView;
        private final ImageView iconImageView;
        private final TextView notificationCounterTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            sectionHeaderRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.sectionHeader);
            menuItemRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.menuItem);
            itemTitleTextView = (TextView) itemView.findViewById(R.id.itemTitle);
            sectionTitleTextView = (TextView) itemView.findViewById(R.id.headerTitle);
            iconImageView = (ImageView) itemView.findViewById(R.id.menuIcon);
            notificationCounterTextView = (TextView) itemView.findViewById(R.id.notificationCount);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (recyclerViewClickListenerInterface != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row is being
                // removed or rebound when it is tapped.
                recyclerViewClickListenerInterface.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * UI Functions
     */

    // Background Color
    void setBackgroundColor(ViewHolder holder) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.bg_white_rounded);
        // Mutating before the colour filter keeps the blue header tint from leaking into white
        // entry backgrounds that load the same resource.
        drawable.mutate();
        // MULTIPLY tints the white rounded shape with blue for headers and with white for entries.
        drawable.setColorFilter(ContextCompat.getColor(context, (isHeader) ? R.color.color_blue : R.color.color_white), PorterDuff.Mode.MULTIPLY);
        holder.itemView.setBackground(drawable);
    }

    // View To Display
    void setViewToDisplay(ViewHolder holder) {
        // The two layouts are mutually exclusive: exactly one is visible for any row.
        holder.sectionHeaderRelativeLayout.setVisibility((isHeader) ? View.VISIBLE : View.GONE);
        holder.menuItemRelativeLayout.setVisibility((isHeader) ? View.GONE : View.VISIBLE);
    }

    // Icon
    void setIcon(ViewHolder holder, String icon) {
        // Clears any image left from a recycled row before the new resource is set.
        holder.iconImageView.setImageBitmap(null);
        holder.iconImageView.setImageResource(
                context.getResources().getIdentifier("com.zenmevel.epraise:drawable/" + icon, null, null)
        );
        holder.iconImageView.setColorFilter(context.getResources().getColor(R.color.color_blue_light));
    }
}
