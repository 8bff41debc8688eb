/*
 * Renders the conversation list as cards. Each card shows the subject, how long ago it was
 * updated, a colored status marker, a "To" badge, and an optional "About" badge. The status color
 * for the current user's type decides whether the marker appears at all. formatRecipients turns
 * the to and about lists into badge text and colors. Clicks go from each ViewHolder to the
 * listener registered through SetOnItemClickListener along with the adapter position, and
 * getConversationAt maps that position back to a Conversation.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.Conversation;
import com.zenmevel.epraise.model.ConversationMember;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.ViewHolder> {


    /**
     * This stays null until SetOnItemClickListener is called, and clicks are ignored while it is
     * null. Holders read the field at click time, so the listener can be set after rows already
     * exist.
     */
    private RecyclerViewClickListenerInterface recyclerViewClickListenerInterface;

    private final ArrayList<Conversation> conversations;

    public ConversationsAdapter(ArrayList<Conversation> conversations) {
        this.conversations = conversations;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.conversation_cell, viewGroup, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are 8 px above and below each card, and they replace the layout params
        // produced by inflation.
        layoutParams.setMargins(0, 8, 0, 8);
        view.setLayoutParams(layoutParams);

        return new ViewHolder(view);
    }

    public void SetOnItemClickListener(final RecyclerViewClickListenerInterface recyclerViewClickListenerInterface) {
        this.recyclerViewClickListenerInterface = recyclerViewClickListenerInterface;
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationsAdapter.ViewHolder holder, int position) {
        Conversation conversation = conversations.get(position);

        Context context = holder.conversationLinearLayout.getContext();
        holder.messageSubjectTextView.setText(conversation.subject);
        holder.messageUpdateTextView.setText(Util.timeSince(conversation.updated, true));


        // A white status color means there is nothing to flag, so the marker is hidden. This reads
        // EpraiseApp.user.type, so a user must be set before any row binds.
        if (conversation.getStatusColor(context, EpraiseApp.user.type) == context.getResources().getColor(R.color.color_white)) {
            holder.messageStatusTextView.setVisibility(View.GONE);
        } else {
            holder.messageStatusTextView.setVisibility(View.VISIBLE);
            holder.messageStatusTextView.setBackground(setStatusViewBackground(context.getDrawable(R.drawable.message_status_view_background), conversation.getStatusColor(context, EpraiseApp.user.type)));

        }

        formatRecipients(holder,conversation.to,conversation.about, context);

    }

    Drawable setStatusViewBackground(Drawable messageStatusBackground, int color) {
        // mutate gives this drawable its own state, so the color filter does not tint other views
        // loaded from the same resource.
        messageStatusBackground.mutate();
        // MULTIPLY tints the marker background with the status color.
        messageStatusBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        return messageStatusBackground;
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView messageStatusTextView;
        private final TextView messageSubjectTextView;
        private final TextView messageUpdateTextView;
        private final TextView messageToLabelTextView;
        private final TextView messageAboutLabelTextView;
        private final TextView messageAboutTextView;
        private final LinearLayout conversationLinearLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            messageStatusTextView = itemView.findViewById(R.id.message_status_view);
            messageSubjectTextView = itemView.findViewById(R.id.subject_label);
            messageUpdateTextView = itemView.findViewById(R.id.updated_label);
            messageToLabelTextView = itemView.findViewById(R.id.to_label);
            messageAboutLabelTextView = itemView.findViewById(R.id.about_label);
            messageAboutTextView = itemView.findViewById(R.id.about_text);
            conversationLinearLayout = itemView.findViewById(R.id.conversation_cell_wrapper);
            // The white background is the same for every row, so it is set once per holder rather
            // than on every bind.
            conversationLinearLayout.setBackground(Util.getColoredBackgroundRadiusDrawable(conversationLinearLayout.getContext(), R.color.color_white));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (recyclerViewClickListenerInterface != null) {
                // The position is read at click time, so it reflects the holder's current place in
                // the list.
                recyclerViewClickListenerInterface.onItemClick(view, getAdapterPosition());
            }
        }
    }

    void formatRecipients(ViewHolder holder, ArrayList<ConversationMember> to, ArrayList<ConversationMember> about, Context context) {

        // More than two recipients shows a generic label. With one or two, the first entry is used
        // unless it is "self" and a second exists. For example, [self, Ann] shows "Ann". The to
        // list must contain at least one entry, because get(0) is read.
        if (to.size() > 2) {
            holder.messageToLabelTextView.setText("Multiple recipients");
            holder.messageToLabelTextView.setBackground(Util.getColoredBackgroundRadiusDrawable(context, R.color.color_user_self));
        }else {

            if (to.get(0).displayAs.equals("self") && to.size() > 1) {
                holder.messageToLabelTextView.setText(to.get(1).name);
                holder.messageToLabelTextView.setBackground(Util.getColoredBackgroundRadiusDrawable(context, Util.getUserColorResourceId(to.get(1).type)));

            } else {
                holder.messageToLabelTextView.setText(to.get(0).name);
                holder.messageToLabelTextView.setBackground(Util.getColoredBackgroundRadiusDrawable(context, Util.getUserColorResourceId(to.get(0).type)));
            }

        }
        // A null or empty about list hides both "About" views. One entry shows that person's name,
        // and more shows a count, such as "3 students". The badge always uses the student color.
        if (about == null || about.size() == 0) {
            holder.messageAboutLabelTextView.setVisibility(View.GONE);
            holder.messageAboutTextView.setVisibility(View.GONE);

        } else {
            holder.messageAboutLabelTextView.setVisibility(View.VISIBLE);
            holder.messageAboutTextView.setVisibility(View.VISIBLE);
            holder.messageAboutLabelTextView.setBackground(Util.getColoredBackgroundRadiusDrawable(context, Util.getUserColorResourceId("student")));
            if (about.size() > 1) {
                holder.messageAboutLabelTextView.setText(about.size() + " students");
            } else {
                holder.messageAboutLabelTextView.setText(about.get(0).name);
            }

        }

    }


    public Conversation getConversationAt(final int itemIndex) {
        // Returns null for an empty list or an index before the start or past the end, instead of
        // throwing.
        if (conversations == null || conversations.size() <= 0 || itemIndex < 0 || conversations.size() <= itemIndex) {
            return null;
        }

        return conversations.get(itemIndex);
    }
}
