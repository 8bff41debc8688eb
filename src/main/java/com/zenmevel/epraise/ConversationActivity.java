/*
 * Shows one conversation's messages with a reply box, and either starts a new conversation or
 * fetches and replies to an existing one through the API. setupView reads the Conversation from
 * the launching intent and wires the views and listeners. updateData picks one API command from
 * the conversation id and the hasLoaded and replySent flags. didReceiveAPIResponse merges the
 * reply into the shared conversation object, and reloadData then rebuilds the list and refreshes
 * the Done item, banners, reply input and character counter. The user type and school settings
 * (messenger hours, reply cap, length limit) decide whether the reply box is shown and whether
 * Send is enabled.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.adapters.ConversationMessagesAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Conversation;
import com.zenmevel.epraise.model.ConversationMember;
import com.zenmevel.epraise.model.ConversationMessage;
import com.zenmevel.epraise.util.GridSpacingItemDecoration;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own pull-to-refresh listener, so a swipe forces a fresh updateData.
 */
public class ConversationActivity extends LoggedInActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared model for every method here; updateFrom changes it in place, and it is handed back as
     * the result when leaving an existing conversation.
     */
    private Conversation conversation;

    private RecyclerView messageRecyclerView;

    private LinearLayout conversationReplyInputLinearLayout;
    private EditText replyInputEditText;
    private Button sendReply;

    private TextView conversationInfoDisplayTextView;
    private LinearLayout conversationInfoDisplayLinearLayout;

    private LinearLayout conversationWarningLinearLayout;
    private TextView conversationWarningLinearTextView;

    private LinearLayout messageInputCharacterLimitLinearLayout;
    private TextView replyInputCharacterLimitTextView;

    private MenuItem conversationDoneMenuItem;
    /**
     * True only while sendReplyClicked's updateData call runs, so only that call can choose the
     * send-message branch.
     */
    private boolean replySent;

    private SwipeRefreshLayout swipeRefreshLayout;

    private InputMethodManager inputManager;
    private RecyclerView.SmoothScroller messagesRecyclerSmoothScroller;

    /**
     * For a conversation with id 0, the start request is built only once this is true; the first
     * press of Send or the first successful response sets it.
     */
    private boolean hasLoaded = false;
    /**
     * Fixed during setup from id 0 and never reset, so it stays true after the server assigns an
     * id.
     */
    private boolean isNewConversation = false;

    @Override
    public void setupView() {
        Intent intent = getIntent();

        // Without the extra the activity shows a toast and finishes.
        if (intent.hasExtra("conversation")) {
            conversation = (Conversation) intent.getSerializableExtra("conversation");
        } else {
            Toast.makeText(this, "Could not load conversation", Toast.LENGTH_LONG).show();
            this.finish();
        }

        setContentView(R.layout.conversation);

        messageRecyclerView = (RecyclerView) findViewById(R.id.conversationMessagesRecycler);

        conversationReplyInputLinearLayout = (LinearLayout) findViewById(R.id.replyLayout);
        replyInputEditText = (EditText) findViewById(R.id.replyTextView);
        sendReply = (Button) findViewById(R.id.sendReplyButton);

        conversationInfoDisplayTextView = (TextView) findViewById(R.id.infoTextView);
        conversationInfoDisplayLinearLayout = (LinearLayout) findViewById(R.id.infoLayout);

        conversationWarningLinearLayout = (LinearLayout) findViewById(R.id.warningMessageLayout);
        conversationWarningLinearTextView = (TextView) findViewById(R.id.warningMessageTextView);

        messageInputCharacterLimitLinearLayout = (LinearLayout) findViewById(R.id.charLimitLayout);
        replyInputCharacterLimitTextView = (TextView) findViewById(R.id.characterCountTextView);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.conversationSwipeRefresh);

        // smooth scroller for recycler
        messagesRecyclerSmoothScroller = new LinearSmoothScroller(ConversationActivity.this) {
            // SNAP_TO_END lines the target item up with the bottom edge, so the newest message
            // sits just above the reply box.
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_END;
            }
        };

        setTitle((conversation != null) ? conversation.subject : "");
        suppressApiSuccessMessages = true;

        inputManager = (InputMethodManager) getSystemService(ConversationActivity.this.INPUT_METHOD_SERVICE);

        // An id of 0 marks a conversation the server has not created yet.
        if (conversation.id == 0) {
            isNewConversation = true;
        }

        swipeRefreshLayout.setOnRefreshListener(this);

        // Each edit first refreshes the remaining-characters counter, then the Send button state
        // once the text has changed.
        replyInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // noop
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharacterLimit();
            }

            @Override
            public void afterTextChanged(Editable e) {
                updateSendReplyEnabled();
            }
        });

        sendReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReplyClicked();
            }
        });

        // When the list's bottom edge moves up, for example because the soft keyboard opened, it
        // scrolls to the end of the messages.
        messageRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (conversation.messages != null && bottom < oldBottom) {
                    // Posting with zero delay runs the scroll after the current layout pass has
                    // finished.
                    messageRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageRecyclerView.smoothScrollToPosition(conversation.messages.size());
                        }
                    }, 0);
                }
            }
        });

        super.setupView();
    }

    @Override
    public void updateView() {
        updateNavButtons();
        updateSubViews();
        updateCharacterLimit();

        super.updateView();
    }

    @Override
    public void updateData(boolean forceFlag) {
        // without an id the conversation is started rather than fetched

        if (conversation.id > 0) {
            // The spinner is shown only for conversations that already exist on the server.
            swipeRefreshLayout.setRefreshing(true);
        }

        // Renders whatever messages are cached now, before any response arrives.
        reloadData();

        if (conversation != null) {
            // Requests go out only when the conversation data is due for an update or the caller
            // forces it.
            if (requiresDataUpdateFor(ContentType.conversation) || forceFlag) {
                Map params = new HashMap();

                if (conversation.id == 0 && hasLoaded) {
                    // new conversation
                    params.put("to", getRecipientsArrayList());
                    params.put("about", getConversationAboutArrayList());
                    params.put("subject", conversation.subject);
                    params.put("category", conversation.category);
                    params.put("content", replyInputEditText.getText().toString());

                    // Every request carries the user's auth token, the school's short name and the
                    // username.
                    api.request("start_conversation", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);

                    dataUpdateRequestedFor(ContentType.conversation);
                } else if (conversation.id > 0 && replySent && replyInputEditText.getText().toString().length() > 0) {
                    // The send branch does not call dataUpdateRequestedFor, unlike the other two
                    // branches.
                    params.put("conversation_id", String.valueOf(conversation.id));
                    params.put("content", replyInputEditText.getText().toString());

                    api.request("send_conversation_message", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                } else if (conversation.id > 0) {
                    params.put("conversation_id", String.valueOf(conversation.id));

                    api.request("get_conversation", params, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);

                    dataUpdateRequestedFor(ContentType.conversation);
                }
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }

        super.updateData(forceFlag);
    }

    @Override
    public void didReceiveAPIResponse(String command, APIResponse response) {
        // Any response stops the pull-to-refresh spinner, even a failed one.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // Only successful responses are merged, and add_file_download responses are never merged
        // into the conversation.
        if (response.status && !command.equals("add_file_download")) {
            conversation.updateFrom(response);

            dataUpdateReceivedFor(ContentType.conversation);

            if (command.equals("start_conversation") || command.equals("send_conversation_message")) {
                // After the user sends, last_response becomes the server time as an int, or 0 when
                // the server gave none.
                conversation.last_response = (conversation.last_update_server_time != null) ? conversation.last_update_server_time.intValue() : 0;
            }

            hasLoaded = true;

            reloadData();
        }

        super.didReceiveAPIResponse(command, response);
    }

    void reloadData() {
        // Clearing the adapter first means an empty message list leaves an empty view rather than
        // stale rows.
        messageRecyclerView.setAdapter(null);

        if (conversation.messages != null && conversation.messages.size() > 0) {
            ConversationMessagesAdapter adapter = new ConversationMessagesAdapter(conversation.messages, this);

            // setNumOfColumns installs a one-column grid and the spacing decoration; the linear
            // manager set below replaces the grid, while the decoration stays.
            setNumOfColumns();

            messageRecyclerView.setAdapter(adapter);

            LinearLayoutManager manager = new LinearLayoutManager(this);

            messageRecyclerView.setLayoutManager(manager);
            // Targets index messages.size() so the list scrolls to its bottom.
            messagesRecyclerSmoothScroller.setTargetPosition(conversation.messages.size());
            messageRecyclerView.getLayoutManager().startSmoothScroll(messagesRecyclerSmoothScroller);

            swipeRefreshLayout.setRefreshing(false);
        }

        updateSendReplyEnabled();
        updateNavButtons();
        updateSubViews();
        updateCharacterLimit();

        // Focus and the soft keyboard are given only when the reply field is enabled, which
        // updateSubViews has just decided.
        if (replyInputEditText.isEnabled()) {
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }

            replyInputEditText.requestFocus();

            if (getCurrentFocus() != null) {
                inputManager.showSoftInput(getCurrentFocus(), 0);
            }

            // A new conversation shows Done once it has been started.
            if (isNewConversation && conversation.id > 0 && this.conversationDoneMenuItem != null) {
                // new conversation so allow the done menu item
                this.conversationDoneMenuItem.setVisible(true);
                this.conversationDoneMenuItem.setEnabled(true);
            }
        }
    }

    /**
     * Sets a one-column grid with 8dp spacing between items and none at the edges.
     */
    void setNumOfColumns() {
        int spanCount = 1;

        int spacing = Util.dpToPx(8);
        boolean includeEdge = false;

        // Removing the first decoration before adding a new one keeps repeated reloads from
        // stacking spacing.
        if (messageRecyclerView.getItemDecorationCount() > 0) {
            messageRecyclerView.removeItemDecorationAt(0);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(this,spanCount);
        messageRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        messageRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onRefresh() {
        // Forcing bypasses the requiresDataUpdateFor check so a swipe always refetches.
        this.updateData(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done_top_menu, menu);

        // The first item of the inflated menu serves as Done; it starts hidden and disabled until
        // updateNavButtons or reloadData reveal it.
        conversationDoneMenuItem = menu.getItem(0);
        conversationDoneMenuItem.setTitle("Done");
        conversationDoneMenuItem.setVisible(false);
        conversationDoneMenuItem.setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Returns to MainActivity, bringing a running instance to the front, with an extra asking
        // it to expire the messages fragment.
        if (id == R.id.action_add_new) {
            Intent returnToMessagesActivity = new Intent(ConversationActivity.this, MainActivity.class);
            // The result intent is the same object that receives the extra and flag below, so the
            // result carries them too.
            ConversationActivity.this.setResult(RESULT_OK, returnToMessagesActivity);
            returnToMessagesActivity.putExtra("expireCurrentFragment", "messages");
            returnToMessagesActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(returnToMessagesActivity);
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An existing conversation returns its updated object to the caller as the result.
        if (isNewConversation == false) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("conversation", conversation);
            setResult(RESULT_OK, returnIntent);
            this.finish();
        } else {
            // A new conversation leaves for MainActivity, clearing the activities above it, only
            // once Done has been enabled.
            if (conversationDoneMenuItem.isEnabled()) {
                Intent returnToMessagesActivity = new Intent(ConversationActivity.this, MainActivity.class);
                returnToMessagesActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                returnToMessagesActivity.putExtra("expireCurrentFragment", "messages");
                ConversationActivity.this.setResult(RESULT_OK, returnToMessagesActivity);
                startActivity(returnToMessagesActivity);
                this.finish();
            }
        }

        // The default back handling runs on every path after the branches above.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Not forced, so data is refetched only if it is due; replySent is false here, so a typed
        // draft is never sent.
        this.updateData(false);
    }

    void sendReplyClicked() {
        // Hides the keyboard before sending.
        if (inputManager != null && getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // The first Send on a new conversation sets hasLoaded, so the updateData call below takes
        // the start_conversation branch.
        if (conversation.id == 0 && hasLoaded == false) {
            // first time
            hasLoaded = true;
        }

        // Only this call sends the typed reply; a refresh, resume or rotation leaves the draft.
        replySent = true;
        this.updateData(true);
        replySent = false;

        // clear this
        replyInputEditText.setText("");
    }

    /**
     * Builds one map per recipient with id, type and name; a null conversation gives an empty
     * list.
     */
    ArrayList getRecipientsArrayList() {
        ArrayList recipients = new ArrayList();

        if (conversation != null) {
            for (ConversationMember member : conversation.to) {
                Map memberObject = new HashMap();

                memberObject.put("id", member.id);
                memberObject.put("type", member.type);
                memberObject.put("name", member.name);

                recipients.add(memberObject);
            }
        }

        return recipients;
    }

    /**
     * Collects only the ids of the members the conversation is about.
     */
    ArrayList getConversationAboutArrayList() {
        ArrayList about = new ArrayList();

        for (ConversationMember member : conversation.about) {
            about.add(member.id);
        }

        return about;
    }

    /**
     * Done shows for a new conversation once it has any message; otherwise it is hidden but its
     * enabled state is left as it was.
     */
    void updateNavButtons() {
        if (this.conversationDoneMenuItem != null) {
            if (isNewConversation && conversation.messages != null && conversation.messages.size() > 0) {
                // new conversation so allow the done menu item once has a first message
                this.conversationDoneMenuItem.setVisible(true);
                this.conversationDoneMenuItem.setEnabled(true);
            } else {
                // otherwise hide the done nav item
                this.conversationDoneMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Teachers and students need only non-empty text. Other users also need the length strictly
     * below the school maximum, unless that maximum is 0. Example: with a maximum of 500, 499
     * characters enable Send and 500 disable it.
     */
    void updateSendReplyEnabled() {
        int replyContentLength = replyInputEditText.getText().toString().length();
        boolean enabled;

        if (EpraiseApp.user.type.equals("teacher") || EpraiseApp.user.type.equals("student")) {
            enabled = (replyContentLength > 0);
        } else {
            enabled = (replyContentLength > 0) && (EpraiseApp.user.school.messenger_message_max_length == 0 || (EpraiseApp.user.school.messenger_message_max_length > 0 && EpraiseApp.user.school.messenger_message_max_length > replyContentLength));
        }

        // mutate keeps the tint from reaching other views that share the same background drawable.
        Drawable enabledDrawable = sendReply.getBackground().mutate();
        // MULTIPLY with white leaves the background unchanged, while grey darkens it to show the
        // disabled state.
        enabledDrawable.setColorFilter(ContextCompat.getColor(this, (enabled) ? R.color.color_white : R.color.color_grey), PorterDuff.Mode.MULTIPLY);
        sendReply.setBackground(enabledDrawable);
        sendReply.setEnabled(enabled);
    }

    /**
     * Decides whether the reply box shows and which info or warning text appears, from messenger
     * hours, the parent reply cap, completion and whether replies are allowed.
     */
    public void updateSubViews() {
        boolean inputEnabled = true;
        String infoDisplayTextViewText = "";
        String conversationAlertText = "";

        int userMessagesCount = getCurrentUserMessagesCount();
        int nowTimestamp = Util.getCurrentTimestamp();

        // Messenger hours availability text

        if ((EpraiseApp.user.type.equals("parent") || EpraiseApp.user.type.equals("student")) && EpraiseApp.user.school.limit_messenger_available_times) {
            // Input is allowed only strictly between the school's from and to timestamps.
            if (nowTimestamp > EpraiseApp.user.school.limit_messenger_from_timestamp && nowTimestamp < EpraiseApp.user.school.limit_messenger_to_timestamp) {
                //its within allowed times...  check to see if its close to closing time and display a warning before closing
                if (nowTimestamp <= EpraiseApp.user.school.limit_messenger_to_timestamp && nowTimestamp >= (EpraiseApp.user.school.limit_messenger_to_timestamp - 3600)) {
                    conversationAlertText = "Messenger is closing soon. You can only send messages up to " + Util.formatDate(EpraiseApp.user.school.limit_messenger_to_timestamp, "HH:mm") + ".";
                }
            } else {
                inputEnabled = false;
                // Falls back to "the school directly" when no emergency number is set.
                infoDisplayTextViewText = "You can only send messages between " + Util.formatDate(EpraiseApp.user.school.limit_messenger_from_timestamp, "HH:mm") + " and " + Util.formatDate(EpraiseApp.user.school.limit_messenger_to_timestamp, "HH:mm") + ". Please contact " + ((EpraiseApp.user.school.emergency_contact_number.equals("")) ? "the school directly" : EpraiseApp.user.school.emergency_contact_number) + " in an emergency.";
            }
        }

        // Max conversation (parents only)

        if (EpraiseApp.user.type.equals("parent") && (EpraiseApp.user.school.messenger_conversation_max_messages > 0 && userMessagesCount >= EpraiseApp.user.school.messenger_conversation_max_messages)) {
            inputEnabled = false;
            infoDisplayTextViewText = "You cannot send any more replies to this conversation.";
        }
        else if (conversation.completed > 0) {
            inputEnabled = false;
            infoDisplayTextViewText = "This conversation has been marked as complete.";
        }
        else if (conversation.id > 0 && !conversation.is_allowed_replies) {
            inputEnabled = false;
            infoDisplayTextViewText = "This conversation cannot be replied to.";
        }

        // Display as required

        if (infoDisplayTextViewText != "") {
            conversationInfoDisplayTextView.setText(infoDisplayTextViewText);
            conversationInfoDisplayLinearLayout.setVisibility(View.VISIBLE);
        } else {
            conversationInfoDisplayLinearLayout.setVisibility(View.GONE);
        }

        // The closing-soon warning is shown only while input is still enabled.
        if (inputEnabled && conversationAlertText != "") {
            conversationWarningLinearTextView.setText(conversationAlertText);
            conversationWarningLinearLayout.setVisibility(View.VISIBLE);
        } else {
            conversationWarningLinearLayout.setVisibility(View.GONE);
        }

        if (inputEnabled) {
            replyInputEditText.setEnabled(true);
            conversationReplyInputLinearLayout.setVisibility(View.VISIBLE);
            messageInputCharacterLimitLinearLayout.setVisibility(View.VISIBLE);
        } else {
            replyInputEditText.setEnabled(false);
            messageInputCharacterLimitLinearLayout.setVisibility(View.GONE);
            conversationReplyInputLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For parents at a school with a length limit, the counter appears once the text is within 50
     * characters of the limit. Example: a limit of 500 and 451 characters gives 500 < 501, so the
     * counter shows 49; at 450 characters it stays hidden. It shows negative numbers past the
     * limit.
     */
    public void updateCharacterLimit() {
        // parents input limit warning
        if (EpraiseApp.user.type.equals("parent") && EpraiseApp.user.school.messenger_message_max_length > 0) {
            if ((EpraiseApp.user.school.messenger_message_max_length < replyInputEditText.getText().toString().length() + 50)) {
                replyInputCharacterLimitTextView.setVisibility(View.VISIBLE);
                replyInputCharacterLimitTextView.setText("" + (EpraiseApp.user.school.messenger_message_max_length - replyInputEditText.getText().toString().length()));
            } else {
                replyInputCharacterLimitTextView.setVisibility(View.GONE);
            }

            // Send is re-evaluated here because the counter update can run before the text
            // watcher's afterTextChanged.
            updateSendReplyEnabled();
        }
    }

    /**
     * Counts the messages whose sender is shown as "self", which the parent reply cap is checked
     * against.
     */
    public int getCurrentUserMessagesCount() {
        int numberOfMessages = 0;

        if (conversation.messages != null && (conversation.messages.size() > 0)) {
            for (ConversationMessage message: conversation.messages) {
                if (message.from.displayAs.equals("self")) {
                    numberOfMessages++;
                }
            }
        }

        return numberOfMessages;
    }
}
