/*
 * Displays a mixed list of charitable causes, shop items, draws, activities and school information
 * as cards in a RecyclerView using the item_cell layout. On each bind, onBindViewHolder resets
 * per-row flags and calls setDetailsForItemAt, which picks a type-specific setter by instanceof.
 * That setter stages title, description, subtitle, image URL and cached bitmap in adapter fields,
 * and onBindViewHolder then copies them into the holder's views. Because these staged values live
 * in the adapter rather than the holder, each bind must run the reset, the detail setter and the
 * view updates in that order. Images come from the memory cache when present, otherwise from
 * ImageLoader.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.Activity;
import com.zenmevel.epraise.model.CharitableCause;
import com.zenmevel.epraise.model.DrawItem;
import com.zenmevel.epraise.model.ImageCache;
import com.zenmevel.epraise.model.ImageLoader;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;
import com.zenmevel.epraise.model.SchoolInformation;
import com.zenmevel.epraise.model.ShopItem;
import com.zenmevel.epraise.model.StatusWithLabel;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    /**
     * Raw list of model objects whose order defines adapter positions; each element is expected to
     * be one of the five types that setDetailsForItemAt recognises.
     */
    private final ArrayList items;
    /**
     * Description line limit for the row being bound; it is reset to 3 on every bind and raised to
     * 4 only for SchoolInformation.
     */
    private int maxLines = 3;

    /**
     * Per-bind staging values written by the setAdapterDetail methods and read back in
     * onBindViewHolder; they only ever hold the most recently staged row's data.
     */
    private String itemTitle, itemDescription, itemSubtitle, itemImageUrl;
    private LinearLayout itemKeyDetailsLinearLayout;
    private TextView itemStatusTextView;
    private GradientDrawable statusBackgroundDrawable;
    /**
     * Flags that decide whether the key details and the status label are visible; they are reset
     * to false on each bind and set to true only by the Activity path.
     */
    private Boolean showKeyData, showStatusIcon;
    /**
     * Cached bitmap for itemImageUrl, or null if the memory cache had none at staging time; this
     * decides whether ImageLoader is asked to fetch the image.
     */
    private Bitmap bitmap;

    private final ImageLoader imageLoader = new ImageLoader();
    /**
     * Receives row taps from ViewHolder.onClick; it may stay null, in which case taps are ignored.
     */
    private RecyclerViewClickListenerInterface recyclerViewClickListenerInterface;

    public ItemAdapter(ArrayList itemsArrayList) {
        items = itemsArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cell, viewGroup, false);

        return new ViewHolder(view);
    }

    // Bind setter here
    public void SetOnItemClickListener(final RecyclerViewClickListenerInterface recyclerViewInterface) {
        this.recyclerViewClickListenerInterface = recyclerViewInterface;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        // Reset before staging so the flags and line limit of the previously bound row do not
        // carry over; only the Activity and SchoolInformation setters change them.
        showKeyData = showStatusIcon = false;
        maxLines = 3;
        // The staged status and key-detail views are this holder's, not the last one created.
        itemStatusTextView = viewHolder.itemView.findViewById(R.id.itemStatus);
        statusBackgroundDrawable = (GradientDrawable) itemStatusTextView.getBackground();
        itemKeyDetailsLinearLayout = viewHolder.itemView.findViewById(R.id.itemKeyDetails);
        // Clears the image left on a recycled holder so an old picture is not shown while a new
        // one loads.
        viewHolder.itemImage.setImageBitmap(null);

        // Must run after the view lookups above, because the Activity setter writes straight into
        // itemStatusTextView and itemKeyDetailsLinearLayout.
        setDetailsForItemAt(i);

        itemKeyDetailsLinearLayout.setVisibility(showKeyData ? View.VISIBLE : View.GONE);
        itemStatusTextView.setVisibility(showStatusIcon ? View.VISIBLE : View.GONE);
        // An empty subtitle, as staged for activities and school information, hides the subtitle
        // view entirely.
        viewHolder.itemSubtitle.setVisibility(itemSubtitle.equals("") ? View.GONE : View.VISIBLE);

        viewHolder.itemTitle.setText(itemTitle);
        viewHolder.itemDescription.setText(itemDescription);
        viewHolder.itemDescription.setMaxLines(maxLines);

        if (!itemSubtitle.equals("")) {
            viewHolder.itemSubtitle.setText(itemSubtitle);
        }

        // On a cache miss the URL and target view go to ImageLoader; on a hit the cache is read
        // again by URL rather than using the staged bitmap directly.
        if (bitmap == null) {
            imageLoader.getImage(itemImageUrl, viewHolder.itemImage);
        } else {
            viewHolder.itemImage.setImageBitmap(ImageCache.getBitmapFromMemoryCache(itemImageUrl));
        }

    }

    /**
     * Dispatches on the runtime type of the element at position i; each check is an independent
     * if, so an element matching none of them stages nothing.
     */
    private void setDetailsForItemAt(int i){
        if (items.get(i) instanceof CharitableCause) {
            setAdapterDetailCharitableCause((CharitableCause)items.get(i));
        }
        if (items.get(i) instanceof ShopItem) {
            setAdapterDetailShopItem((ShopItem)items.get(i));
        }
        if (items.get(i) instanceof DrawItem) {
            setAdapterDetailDrawItem((DrawItem)items.get(i));
        }
        if (items.get(i) instanceof Activity) {
            setAdapterDetailActivity((Activity)items.get(i));
        }
        if (items.get(i) instanceof SchoolInformation) {
            setAdapterDetailSchoolInformation((SchoolInformation)items.get(i));
        }
    }

    private void setAdapterDetailCharitableCause(CharitableCause charitableCause) {
        itemTitle = charitableCause.title;
        itemDescription = charitableCause.description;
        // Subtitle is the price with a points suffix, e.g. price 50 gives "50pp".
        itemSubtitle = charitableCause.price + "pp";
        setImageVariables(charitableCause.imageUrl);
    }

    private void setAdapterDetailShopItem(ShopItem shopItem) {
        itemTitle = shopItem.title;
        itemDescription = shopItem.description;
        itemSubtitle = shopItem.price + "pp";
        setImageVariables(shopItem.imageUrl);
    }

    private void setAdapterDetailDrawItem(DrawItem drawItem) {
        // draw_date is compared in seconds against the current time in milliseconds divided by
        // 1000, so any draw_date earlier than now counts as ended.
        Boolean ended = drawItem.draw_date < (System.currentTimeMillis()/1000L);

        itemTitle = drawItem.title;
        itemDescription = drawItem.description;
        itemSubtitle = setDrawStatusDisplay(drawItem, ended);
        setImageVariables(drawItem.imageUrl);
    }

    /**
     * Checks run in priority order: a win message beats the ended notice, which beats the price
     * display. For example, an unfinished BUYIN draw with price 0 shows "Free" and one with price
     * 25 shows "25pp"; any other method falls through to getFormattedMethod.
     */
    private String setDrawStatusDisplay(DrawItem drawItem, Boolean ended){
        if(drawItem.is_winner){
            return "You won!";
        }else if(ended){
            return "This draw has ended";
        }else if(drawItem.method.equals("BUYIN") && drawItem.price == 0){
            return "Free";
        }else if(drawItem.method.equals("BUYIN")){
            return drawItem.price + "pp";
        }
        return drawItem.getFormattedMethod();
    }

    private void setAdapterDetailActivity(Activity activity) {
        itemStatusTextView.setVisibility(View.VISIBLE);
        // Removes the key-detail rows from an earlier bind of this holder before
        // setActivityKeyData appends new ones.
        itemKeyDetailsLinearLayout.removeAllViews();

        itemTitle = activity.activity_title;
        itemDescription = activity.description;
        setImageVariables(activity.image);

        StatusWithLabel statusWithLabel = activity.getStatus();
        itemStatusTextView.setText(statusWithLabel.label);
        // Colours the rounded status background with the status colour string; Color.parseColor
        // throws IllegalArgumentException if the string is not a recognised colour.
        statusBackgroundDrawable.setColor(Color.parseColor(statusWithLabel.colour));

        setActivityKeyData(activity);

        itemSubtitle = "";
        // Activities use the key-details block and the status label instead of a subtitle, so both
        // flags are set and the subtitle is blanked.
        showKeyData = showStatusIcon = true;
    }

    /**
     * Appends up to three detail lines: the schedule, then location or signup count, then points.
     * Weekly and fortnightly activities show a recurring day and time; any other type shows
     * start_time formatted by Util.dateWithOrdinalShort.
     */
    private void setActivityKeyData(Activity activity){
        String keyData;
        switch(activity.type){
            case "weekly":
                keyData = "Every " + activity.weekly_day + " at " + activity.regular_time;
                break;
            case "fortnightly":
                keyData = "Every other " + activity.weekly_day + " at " + activity.regular_time;
                break;
            default:
                keyData = Util.dateWithOrdinalShort(Long.parseLong(String.valueOf(activity.start_time)));
        }
        Util.addDataView(itemKeyDetailsLinearLayout, keyData);

        // Signed-up users see the location when it is non-empty. Others see the signup count, with
        // the total added when num_students is positive: 12 and 30 give "12/30 signed up", while
        // 12 and 0 give "12 signed up".
        if(activity.signed_up) {
            if(!activity.location.equals("")) Util.addDataView(itemKeyDetailsLinearLayout, activity.location);
        }else{
            Util.addDataView(itemKeyDetailsLinearLayout, activity.signups + (activity.num_students > 0 ? ("/" + activity.num_students) : "") + " signed up");
        }
        // A points line is added only when points are positive.
        if(activity.points > 0) Util.addDataView(itemKeyDetailsLinearLayout, activity.points + "pp");
    }

    private void setAdapterDetailSchoolInformation(SchoolInformation schoolInformation) {
        itemTitle = schoolInformation.title;
        itemDescription = schoolInformation.description;
        itemSubtitle = "";
        setImageVariables(schoolInformation.imageUrl);

        // School information has no subtitle, so one extra description line is allowed.
        maxLines = 4;
    }

    /**
     * Records the URL and looks it up in the memory cache; the result drives the cache-or-load
     * choice in onBindViewHolder.
     */
    private void setImageVariables(String imageUrl){
        itemImageUrl = imageUrl;
        bitmap = ImageCache.getBitmapFromMemoryCache(imageUrl);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Uses the position itself as the item id.
     */
    @Override
    public long getItemId(int i) {return i;}

    /**
     * Returns the position as the view type, so RecyclerView only reuses a holder for the same
     * position it was created for.
     */
    @Override
    public int getItemViewType(int i){
        return (int) getItemId(i);
    }

    /**
     * Holds the row's title, description, subtitle and image views and forwards clicks to the
     * adapter's listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView itemTitle, itemDescription, itemSubtitle;
        private final ImageView itemImage;

        public ViewHolder(View view) {
            super(view);

            Context context = view.getContext();

            itemTitle = view.findViewById(R.id.itemTitle);
            itemImage = view.findViewById(R.id.itemImage);
            itemDescription = view.findViewById(R.id.itemDescription);
            // Styles this holder's status label as a small, fully rounded pill with a
            // GradientDrawable background; the adapter fields assigned here are replaced on each
            // bind.
            itemStatusTextView = view.findViewById(R.id.itemStatus);
            itemStatusTextView.setBackgroundResource(R.drawable.rounded_corner);
            itemStatusTextView.setTextSize(8);

            statusBackgroundDrawable = (GradientDrawable)itemStatusTextView.getBackground();
            statusBackgroundDrawable.setCornerRadius(100);

            itemSubtitle = view.findViewById(R.id.itemSubtitle);
            itemSubtitle.setTextColor(context.getResources().getColor(R.color.color_blue_light));

            itemKeyDetailsLinearLayout = view.findViewById(R.id.itemKeyDetails);
            // Hidden until an Activity bind makes it visible.
            itemKeyDetailsLinearLayout.setVisibility(View.GONE);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION while a row is being removed;
            // the listener receives that value unchanged.
            if(recyclerViewClickListenerInterface != null) {
                recyclerViewClickListenerInterface.onItemClick(v, getAdapterPosition());
            }
        }

    }

}
