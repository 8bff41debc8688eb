/*
 * Shows label/value pairs as simple two-text rows, one row per ValueWithLabel in the list given at
 * construction. The list is held by reference, so changes to it appear only after the RecyclerView
 * is notified.
 */
package com.zenmevel.epraise.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.ValueWithLabel;

import java.util.ArrayList;

public class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.ViewHolder>{
    private final ArrayList<ValueWithLabel> details;

    public DetailsAdapter(ArrayList<ValueWithLabel> details) {
        this.details = details;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.detail_cell, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Both texts come from the same entry at this position, so the label and the value always
        // stay paired.
        holder.label.setText(details.get(position).label);
        holder.value.setText(details.get(position).value);
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        private final TextView value;

        /**
         * The two text views are looked up once per inflated cell, so binding only sets their
         * text.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.label);
            value = itemView.findViewById(R.id.value);
        }
    }
}
