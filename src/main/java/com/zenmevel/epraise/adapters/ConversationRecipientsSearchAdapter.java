/*
 * Shows a list of conversation recipients mixed with heading rows, and highlights members that are
 * already chosen. Rows whose id is the marker "DATA" or "DATA-SELECTED" are headings; every other
 * row is a member, drawn by setSelectionView and colored by whether it is in selectedItems.
 * Tapping a member reaches the hosting ConversationSelectRecipientsActivity through the view
 * hierarchy and asks it to select or remove that member. The adapter itself only reads
 * selectedItems and leaves any changes to the activity. addItem and removeItemAt change the
 * recipients list and notify the RecyclerView of exactly which rows moved.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.ConversationSelectRecipientsActivity;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.ConversationMember;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class ConversationRecipientsSearchAdapter extends RecyclerView.Adapter<ConversationRecipientsSearchAdapter.ViewHolder> {

    private final ArrayList<ConversationMember> recipients;
    /**
     * This list is shared by reference and read on every bind and every click, so changes made
     * elsewhere appear once rows are rebound.
     */
    private final ArrayList<ConversationMember> selectedItems;
    /**
     * When this is false, "DATA" headings are collapsed to zero size. "DATA-SELECTED" headings are
     * shown either way.
     */
    private final boolean showHeadings;

    public ConversationRecipientsSearchAdapter(ArrayList<ConversationMember> recipients, ArrayList<ConversationMember> selectedItems, boolean showHeadings) {
        this.recipients = recipients;
        this.selectedItems = selectedItems;
        this.showHeadings = showHeadings;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.search_result_cell, viewGroup, false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so each row gets 8 px on the left and right regardless of
        // screen density.
        params.setMargins(8, 0, 8, 0);
        view.setLayoutParams(params);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ConversationMember member = recipients.get(i);
        // A holder recycled from a member row drops its tap, which setSelectionView sets again.
        viewHolder.recipientSearchResultsLinearLayout.setOnClickListener(null);
        // A holder recycled from a collapsed heading row gets its full size back.
        ViewGroup.LayoutParams size = viewHolder.recipientSearchResultsLinearLayout.getLayoutParams();
        size.width = ViewGroup.LayoutParams.MATCH_PARENT;
        size.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // && binds tighter than ||, so this reads as (DATA and showHeadings) or DATA-SELECTED. For
        // example, an id of "DATA" with showHeadings false fails both tests and ends in the
        // collapse branch.
        if (member.id.equals("DATA") && showHeadings || member.id.equals("DATA-SELECTED")) {
            setHeadingView(viewHolder, member);
        } else if(!member.id.equals("DATA")) {
            setSelectionView(viewHolder, member);

        } else{
            // Hidden heading row: collapse it
            size.width = 0;
            size.height = 0;
        }

    }

    @Override
    public int getItemCount() {
        return recipients.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView conversationMemberCellLeftTextView;
        private final TextView conversationMemberCellRightTextView;
        private final TextView conversationMemberCellCenterTextView;
        private final LinearLayout recipientSearchResultsLinearLayout;

        public ViewHolder(View view) {
            super(view);

            conversationMemberCellLeftTextView = view.findViewById(R.id.left_text);
            conversationMemberCellRightTextView = view.findViewById(R.id.right_text);
            conversationMemberCellCenterTextView = view.findViewById(R.id.center_text);
            recipientSearchResultsLinearLayout = view.findViewById(R.id.search_result_layout);
        }
    }

    /**
     * Heading rows reuse the member layout: only the left text stays, showing displayAs, with no
     * background. The right text is hidden here, and setSelectionView makes it visible again when
     * a recycled holder later shows a member.
     */
    public void setHeadingView(ViewHolder holder, ConversationMember member) {

        holder.conversationMemberCellCenterTextView.setVisibility(View.GONE);
        holder.conversationMemberCellRightTextView.setVisibility(View.GONE);
        holder.conversationMemberCellLeftTextView.setText(member.displayAs);
        holder.recipientSearchResultsLinearLayout.setBackground(null);
        holder.conversationMemberCellLeftTextView.setTextColor(holder.conversationMemberCellLeftTextView.getContext().getResources().getColor(R.color.color_text));
    }

    public void setSelectionView(ViewHolder holder, final ConversationMember member) {

        holder.conversationMemberCellCenterTextView.setVisibility(View.GONE);


        Context context = holder.conversationMemberCellCenterTextView.getContext();
        // Selected members get a badge in their type's color with white text. Unselected members
        // get the light background with dark blue text.
        if (member.isIn(selectedItems)) {
            holder.recipientSearchResultsLinearLayout.setBackground(Util.getColoredBackgroundRadiusDrawable(context, Util.getUserColorResourceId(member.type)));
            holder.conversationMemberCellRightTextView.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.conversationMemberCellLeftTextView.setTextColor(context.getResources().getColor(R.color.color_white));

        } else {
            holder.recipientSearchResultsLinearLayout.setBackground(
                    context.getResources().getDrawable(R.drawable.verylightbackground)
            );
            holder.conversationMemberCellRightTextView.setTextColor(context.getResources().getColor(R.color.color_blue_dark));
            holder.conversationMemberCellLeftTextView.setTextColor(context.getResources().getColor(R.color.color_blue_dark));
        }
        holder.conversationMemberCellLeftTextView.setText(member.name);
        holder.conversationMemberCellRightTextView.setVisibility(View.VISIBLE);

        // The right-hand text follows a priority order. A count above 1 wins (for example 5 shows
        // "5"), then a non-empty subtitle, and otherwise the text is cleared so a recycled row
        // does not keep stale text.
        if (member.recipientCount > 1) {
            holder.conversationMemberCellRightTextView.setText(String.valueOf(member.recipientCount));
        } else if (member.subtitle != null  && !member.subtitle.equals("")) {
            holder.conversationMemberCellRightTextView.setText(member.subtitle);
        } else {
            holder.conversationMemberCellRightTextView.setText("");
        }

        holder.recipientSearchResultsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is found by locating selectConversationRecipientsLinearLayout from
                // the root view and casting its context. This requires the list to be shown inside
                // ConversationSelectRecipientsActivity, or the cast fails.
                ConversationSelectRecipientsActivity activity = (ConversationSelectRecipientsActivity) view.getRootView().findViewById(R.id.selectConversationRecipientsLinearLayout).getContext();

                // Membership is checked again at click time rather than captured at bind time, so
                // the toggle follows the current selection.
                if (member.isIn(selectedItems)) {
                    activity.removeSelection(member);
                } else {
                    activity.selectRecipient(member);
                }
            }
        });
    }


    /**
     * For heading rows this returns the marker id itself, "DATA" or "DATA-SELECTED".
     */
    public String getMemberIdForItemAt(final int itemIndex) {
        final ConversationMember member = recipients.get(itemIndex);
        return member.id;
    }

    public void addItem(ConversationMember item) {
        recipients.add(item);
        // The item is appended, so its index is the new size minus one. For example, with 3 items
        // the new one is reported at index 3.
        notifyItemInserted(recipients.size() - 1);
    }

    public void removeItemAt(final int position) {
        recipients.remove(position);
        notifyItemRemoved(position);
        // Rows from the removed position onward are rebound, so rows that shifted up are redrawn
        // for their new index.
        notifyItemRangeChanged(position, recipients.size());
    }
}
