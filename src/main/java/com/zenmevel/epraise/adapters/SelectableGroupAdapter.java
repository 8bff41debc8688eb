/*
 * Shows a list of option groups, each as a header label above a vertical stack of option rows, and
 * passes taps on enabled options to one listener. onBindViewHolder picks the group for the
 * position, decides whether its header shows, and hands the group's options to drawOptionList,
 * which rebuilds the rows from scratch. The listener set through SetOnClickListener is read only
 * when a row is tapped, so it may be set before or after binding; while it is null, taps do
 * nothing.
 */
package com.zenmevel.epraise.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.SelectGroup;
import com.zenmevel.epraise.model.SelectOption;
import com.zenmevel.epraise.model.SelectOptionClickInterface;

import java.util.ArrayList;

public class SelectableGroupAdapter extends RecyclerView.Adapter<SelectableGroupAdapter.ViewHolder>{
    /**
     * Held by reference, not copied: its size is the item count, and changes to it need a
     * RecyclerView notify call before they appear.
     */
    private final ArrayList<SelectGroup> selectGroupList;
    private SelectOptionClickInterface selectOptionClickInterface;

    public class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView groupHeaderTextView;
        private final LinearLayout optionDetailsLinearLayout;

        public ViewHolder(View view){
            super(view);

            groupHeaderTextView = view.findViewById(R.id.optionGroup);
            optionDetailsLinearLayout = view.findViewById(R.id.optionValuesLinearLayout);
        }
    }

    public SelectableGroupAdapter(ArrayList<SelectGroup> selectGroupList){
        super();

        this.selectGroupList = selectGroupList;
    }

    @NonNull
    @Override
    public SelectableGroupAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selectable_table_heading, parent, false);
        SelectableGroupAdapter.ViewHolder vh = new SelectableGroupAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final SelectableGroupAdapter.ViewHolder holder, int position) {
        // The header is hidden only when the list holds exactly one group and that group's label
        // is empty; with two groups both labelled "" the header still shows, just blank.
        if(selectGroupList.get(position).label.equals("") && selectGroupList.size() == 1 ){
            holder.groupHeaderTextView.setVisibility(View.GONE);
        } else {
            holder.groupHeaderTextView.setVisibility(View.VISIBLE);
            holder.groupHeaderTextView.setText(selectGroupList.get(position).label);
        }

        drawOptionList(holder.optionDetailsLinearLayout, selectGroupList.get(position).options);
    }

    void drawOptionList(LinearLayout optionsLinearLayout, final ArrayList<SelectOption> options) {
        // Holders are recycled, so rows left from the previously bound group are cleared before
        // the new ones are added.
        optionsLinearLayout.removeAllViews();

        for(int i = 0; i < options.size(); i++) {
            final SelectOption option = options.get(i);

            LinearLayout row = (LinearLayout) LayoutInflater.from(optionsLinearLayout.getContext()).inflate(R.layout.selectable_table_row, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These values are in pixels, which is what setMargins takes.
            params.setMargins(4, 4, 4, 4);
            row.setLayoutParams(params);

            TextView optionValueTextView = row.findViewById(R.id.optionValue);
            optionValueTextView.setText(option.label);

            if(option.disabled){
                optionValueTextView.setTextColor(optionValueTextView.getContext().getResources().getColor(R.color.color_grey));
            }

            // A copy of the loop index, because the anonymous listener can only capture an
            // effectively final variable.
            final int currentPosition = i;
            // Disabled rows get grey text and no click listener, so tapping them does nothing.
            if(!option.disabled) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectOptionClickInterface != null) {
                            selectOptionClickInterface.onClick(options.get(currentPosition));
                        }
                    }
                });
            }
            optionsLinearLayout.addView(row, i);
        }
    }

    @Override
    public int getItemCount() {
        return this.selectGroupList.size();
    }

    public void SetOnClickListener(SelectOptionClickInterface socl){
        this.selectOptionClickInterface = socl;
    }
}
