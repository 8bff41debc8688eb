/*
 * Renders profile items as RecyclerView rows of three kinds (text, pie chart and image), chosen
 * from each item's type string. getItemViewType maps the string to a number, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder casts the holder back by that same
 * number. The three mappings must stay in step. Image rows are served from the shared memory cache
 * when possible, and otherwise through one adapter-wide ImageLoader. Taps on any row are forwarded
 * with the adapter position to the listener set by SetOnItemClickListener.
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
import com.zenmevel.epraise.model.ImageCache;
import com.zenmevel.epraise.model.ImageLoader;
import com.zenmevel.epraise.model.ProfileViewItem;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;
import com.zenmevel.epraise.views.PieChart;

import java.util.ArrayList;

public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<ProfileViewItem> items;
    /**
     * A single loader is shared by every image row of this adapter.
     */
    private final ImageLoader imageLoader = new ImageLoader();

    private RecyclerViewClickListenerInterface recyclerViewClickListenerInterface;

    public ProfileAdapter(ArrayList<ProfileViewItem> items) {
        this.items = items;
    }

    public void SetOnItemClickListener(RecyclerViewClickListenerInterface rclInterface) {
        this.recyclerViewClickListenerInterface = rclInterface;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is returned for unknown strings, but it has no layout in onCreateViewHolder, so
        // every item must use one of the three names below.
        switch (items.get(position).type) {
            case "profileViewCell":
                return 1;

            case "profileChartViewCell":
                return 2;

            case "profileImageViewCell":
                return 3;

            default:
                return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View viewCell = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_text_cell, parent, false);
                return new ViewHolderCell(viewCell);

            case 2:
                View viewPieChart = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_chart_cell, parent, false);
                return new ViewHolderPieChart(viewPieChart);

            case 3:
                View viewImage = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_image_cell, parent, false);
                return new ViewHolderImage(viewImage);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProfileViewItem item = items.get(position);
        // Switches on the holder's own view type, which was fixed when it was created by
        // onCreateViewHolder, so each cast matches the holder class built for that number.
        switch (holder.getItemViewType()) {
            case 1:
                ViewHolderCell viewHolderCell = (ViewHolderCell) holder;
                viewHolderCell.profileCellTitleTextView.setText(item.title);
                viewHolderCell.profileCellValueTextView.setText(item.value);
                viewHolderCell.profileCellFooterTextView.setText(item.footer);
                break;

            case 2:
                ViewHolderPieChart viewHolderPieChart = (ViewHolderPieChart) holder;
                viewHolderPieChart.profileChartCellTitleTextView.setText(item.title);
                // item.chartData and item.chartValuePostfix are passed to setData, and showKey is
                // assigned directly on the chart view.
                viewHolderPieChart.profileChartCellPieChart.setData(item.chartData, item.chartValuePostfix);
                viewHolderPieChart.profileChartCellPieChart.showKey = item.showKey;
                // Chart rows never show a footer, whatever item.footer holds.
                viewHolderPieChart.profileChartCellFooterTextView.setVisibility(View.GONE);
                break;

            case 3:
                ViewHolderImage viewHolderImage = (ViewHolderImage) holder;
                viewHolderImage.profileImageCellTitleTextView.setText(item.title);

                // For image rows, item.value is the cache key. A cached bitmap is shown at once.
                // On a miss, the key and the target ImageView are handed to imageLoader to fill
                // in.
                final Bitmap bitmap = ImageCache.getBitmapFromMemoryCache(item.value);
                if (bitmap != null) {
                    viewHolderImage.profileImageCellImageView.setImageBitmap(bitmap);
                } else {
                    imageLoader.getImage(item.value, viewHolderImage.profileImageCellImageView);
                }
                viewHolderImage.profileImageCellFooterTextView.setText(item.footer);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * View Holders
     */
    // Cell
    private class ViewHolderCell extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView profileCellTitleTextView;
        private final TextView profileCellValueTextView;
        private final TextView profileCellFooterTextView;

        ViewHolderCell(View itemView) {
            super(itemView);
            this.profileCellTitleTextView = (TextView) itemView.findViewById(R.id.profileCellTitle);
            this.profileCellValueTextView = (TextView) itemView.findViewById(R.id.profileCellValue);
            this.profileCellFooterTextView = (TextView) itemView.findViewById(R.id.profileCellFooter);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (recyclerViewClickListenerInterface != null) {
                // getAdapterPosition can be NO_POSITION (-1) if the row is tapped while its data
                // is changing.
                recyclerViewClickListenerInterface.onItemClick(view, getAdapterPosition());
            }
        }
    }

    // Pie Chart
    private class ViewHolderPieChart extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView profileChartCellTitleTextView;
        private final PieChart profileChartCellPieChart;
        private final TextView profileChartCellFooterTextView;

        ViewHolderPieChart(View itemView) {
            super(itemView);
            this.profileChartCellTitleTextView = (TextView) itemView.findViewById(R.id.profileChartCellTitle);
            this.profileChartCellPieChart = (PieChart) itemView.findViewById(R.id.profileChartCellChart);
            this.profileChartCellFooterTextView = (TextView) itemView.findViewById(R.id.profileChartCellFooter);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (recyclerViewClickListenerInterface != null) {
                recyclerViewClickListenerInterface.onItemClick(view, getAdapterPosition());
            }
        }
    }

    // Image
    private class ViewHolderImage extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView profileImageCellTitleTextView;
        private final ImageView profileImageCellImageView;
        private final TextView profileImageCellFooterTextView;

        ViewHolderImage(View itemView) {
            super(itemView);
            this.profileImageCellTitleTextView = (TextView) itemView.findViewById(R.id.profileImageCellTitle);
            this.profileImageCellImageView = (ImageView) itemView.findViewById(R.id.profileImageCellImage);
            this.profileImageCellFooterTextView = (TextView) itemView.findViewById(R.id.profileImageCellFooter);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (recyclerViewClickListenerInterface != null) {
                recyclerViewClickListenerInterface.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
