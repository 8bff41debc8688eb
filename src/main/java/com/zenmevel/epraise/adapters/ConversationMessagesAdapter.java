/*
 * Binds a list of conversation messages into RecyclerView rows. Each row shows the sender's name
 * on a colored badge, how long ago the message was sent, the message text, and an optional action
 * button. onCreateViewHolder inflates the cell, and ViewHolder looks up its child views once.
 * onBindViewHolder then fills those views for each position from the messages list, which is held
 * by reference, so the caller's list is what gets shown. An attachment takes priority over a form:
 * a message with both shows only the download action, which opens FileDownloadActivity, while a
 * message with only a form opens FormActivity.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.FileDownloadActivity;
import com.zenmevel.epraise.FormActivity;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.ConversationMessage;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class ConversationMessagesAdapter extends RecyclerView.Adapter<ConversationMessagesAdapter.ViewHolder> {

    private final ArrayList<ConversationMessage> messages;
    private final Context context;

    public ConversationMessagesAdapter(ArrayList<ConversationMessage> messages, Context context) {
        this.messages = messages;
        this.context = context;
    }

    @NonNull
    @Override
    public ConversationMessagesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.conversation_message_cell, viewGroup, false);
        return new ConversationMessagesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationMessagesAdapter.ViewHolder holder, int position) {
        // Position comes from getItemCount, so the caller must not shrink this shared list without
        // notifying the adapter, or this get goes out of range.
        final ConversationMessage message = messages.get(position);

        holder.conversationMessageFromTextView.setText(message.from.name);
        holder.conversationMessageAddedTextView.setText(Util.timeSince(message.sent, true));
        holder.conversationMessageContentTextView.setText(message.content);

        // Messages with for_info set always use the fixed completed color, whatever the sender.
        // All other messages are colored by the sender's displayAs value.
        int userBackgroundColor;
        if(message.for_info){
            userBackgroundColor = R.color.color_conversation_complete;
        }else {
            userBackgroundColor = Util.getUserColorResourceId(message.from.displayAs);
        }

        holder.conversationMessageFromTextView.setBackground(Util.getColoredBackgroundRadiusDrawable(context, userBackgroundColor));


        // An attachment value above zero is a file id to download; zero or below means no
        // attachment. Each branch sets visibility explicitly because recycled holders keep the
        // state left by whichever message they showed before.
        if(message.attachment > 0) {
            holder.attachmentDownloadLinearLayout.setVisibility(View.VISIBLE);
            holder.formOpenLinearLayout.setVisibility(View.GONE);
            holder.attachmentTitleTextView.setText("Download");
            holder.messageActionsLinearLayout.setVisibility(View.VISIBLE);
            holder.attachmentDownloadLinearLayout.setVisibility(View.VISIBLE);

            // The listener captures this binding's message, so rebinding the holder replaces it
            // with one for the new message. The file id travels to the download screen as the
            // "fileId" extra.
            holder.attachmentDownloadLinearLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), FileDownloadActivity.class);
                    intent.putExtra("fileId", message.attachment);
                    v.getContext().startActivity(intent);
                }
            });
        }
        else if (message.form != null && message.form > 0 && !message.form_title.equals("")) {
            // This branch is reached only when there is no attachment, and it needs a positive
            // form id and a non-empty form title.
            holder.attachmentDownloadLinearLayout.setVisibility(View.GONE);
            holder.formOpenLinearLayout.setVisibility(View.VISIBLE);
            holder.formTitleTextView.setText("Open");
            holder.messageActionsLinearLayout.setVisibility(View.VISIBLE);
            holder.formOpenLinearLayout.setVisibility(View.VISIBLE);

            // The form id and title are passed as the "form_id" and "form_title" extras, in that
            // pairing.
            holder.formOpenLinearLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), FormActivity.class);
                    intent.putExtra("form_id", message.form);
                    intent.putExtra("form_title", message.form_title);
                    v.getContext().startActivity(intent);
                }
            });
        }
        else {
            // Hiding the whole action container makes whatever child visibility was left from an
            // earlier binding irrelevant.
            holder.messageActionsLinearLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView conversationMessageFromTextView;
        private final TextView conversationMessageAddedTextView;
        private final TextView conversationMessageContentTextView;
        private final RelativeLayout conversationMessageRelativeLayout;
        private final LinearLayout messageActionsLinearLayout;
        private final LinearLayout attachmentDownloadLinearLayout;
        private final LinearLayout formOpenLinearLayout;
        private final TextView formTitleTextView;
        private final TextView attachmentTitleTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            conversationMessageFromTextView = itemView.findViewById(R.id.fromLabelTextView);
            conversationMessageAddedTextView = itemView.findViewById(R.id.addedLabelTextView);
            conversationMessageContentTextView = itemView.findViewById(R.id.messageContentTextView);
            conversationMessageRelativeLayout = itemView.findViewById(R.id.conversationMessageRelativeLayout);

            messageActionsLinearLayout = itemView.findViewById(R.id.messageActionsLinearLayout);
            attachmentDownloadLinearLayout = itemView.findViewById(R.id.downloadAttachmentButtonLinearLayout);
            formOpenLinearLayout  = itemView.findViewById(R.id.formButtonLinearLayout);

            formTitleTextView = itemView.findViewById(R.id.openFormButtonTitleTextView);
            attachmentTitleTextView = itemView.findViewById(R.id.downloadAttachmentButtonTitleTextView);
        }
    }
}
