/*
 * Collects the opening fields of a new conversation (recipients, an optional tagged student, a
 * category and a subject) and passes them as a Conversation to ConversationActivity when Next is
 * pressed. Tapping a field goes through prepareForSegueInput, which records the current field and
 * opens a picker for a result. onActivityResult copies the returned labels, members or option into
 * the matching view and then calls updateView. reloadData runs on each data update and on each
 * successful API reply, and recomputes which rows are visible: the category row appears once
 * someone is chosen, and the subject row once a category value exists. For parents the screen also
 * fetches a messaging quota, which updateSubViews turns into a notice, or into a toast and
 * finish() when the quota is used up.
 */
package com.zenmevel.epraise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Conversation;
import com.zenmevel.epraise.model.ConversationMember;
import com.zenmevel.epraise.model.SelectOption;
import com.zenmevel.epraise.util.Util;
import com.zenmevel.epraise.views.TextViewWithConversationMembers;
import com.zenmevel.epraise.views.TextViewWithHiddenValue;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationNewActivity extends LoggedInActivity {
    /**
     * Remembers which input was last opened, so that onActivityResult knows where a
     * "selectedOption" result belongs; only the category case is acted on there.
     */
    private enum CurrentField {
        to,
        about,
        subject,
        category
    }

    /**
     * Stays null until a field is tapped or the subject is edited; it is set by setCurrentField
     * and by the subject watcher.
     */
    private CurrentField currentField;

    /**
     * Filled from the get_conversations_quota response and null until that response parses.
     * updateSubViews treats a null remaining count as no quota to report.
     */
    private Integer parentMessageQuotaRemaining;
    private Integer parentMessageQuotaResetTime;

    private LinearLayout userNoticeLinearLayout;
    private TextView userNoticeTextView;
    private LinearLayout warningMessageLayout;
    private TextView warningMessageTextView;

    private LinearLayout conversationRecipientsListSelectLinearLayout;
    private LinearLayout selectAboutLinearLayout;
    private LinearLayout selectCategoryLinearLayout ;
    private LinearLayout selectSubjectLinearLayout;

    private TextViewWithConversationMembers conversationToTextView;
    private TextViewWithConversationMembers conversationAboutTextView;
    private TextViewWithHiddenValue conversationCategoryTextView;
    private EditText conversationSubjectEditText;

    /**
     * Assigned in onCreateOptionsMenu, which may run after the subject watcher first fires; that
     * is why the watcher checks it for null.
     */
    private MenuItem conversationDoneButton;
    private InputMethodManager inputManager;


    @Override
    public void setupView() {
        setContentView(R.layout.conversation_new_message_view);

        this.conversationRecipientsListSelectLinearLayout = (LinearLayout) findViewById(R.id.conversationRecipientsListSelectLinearLayout);
        this.selectAboutLinearLayout = (LinearLayout) findViewById(R.id.conversationAboutLinearLayout);
        this.selectCategoryLinearLayout = (LinearLayout) findViewById(R.id.conversationCategoryLinearLayout);
        this.selectSubjectLinearLayout = (LinearLayout) findViewById(R.id.conversationSubjectLinearLayout);
        this.userNoticeLinearLayout = (LinearLayout) findViewById(R.id.conversationUserNoticeLayout);
        this.userNoticeTextView = (TextView) findViewById(R.id.conversationUserNoticeTextView);
        this.warningMessageLayout = (LinearLayout) findViewById(R.id.warningMessageLayout);
        this.warningMessageTextView = (TextView) findViewById(R.id.warningMessageTextView);

        this.conversationToTextView = (TextViewWithConversationMembers) findViewById(R.id.conversationRecipientsListSelectTextView);
        this.conversationAboutTextView = (TextViewWithConversationMembers) findViewById(R.id.conversationAboutSelectTextView);
        this.conversationCategoryTextView = (TextViewWithHiddenValue) findViewById(R.id.conversationCategorySelectTextView);
        this.conversationSubjectEditText = (EditText) findViewById(R.id.conversationSubjectEditText);

        this.inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // For parents, this moves the second row of the form to the top before anything else is
        // shown.
        if(EpraiseApp.user.type.equals("parent"))
            setParentInputOrder();

        // Students cannot tag a student, so the about row is hidden from the start;
        // updateAboutField keeps it hidden later.
        if(EpraiseApp.user.type.equals("student"))
            selectAboutLinearLayout.setVisibility(View.GONE);

        setTitle("New message");

        // The closed window applies only to parents and students at schools with limited hours. It
        // counts as closed when now is at or before the from-timestamp, or at or after the
        // to-timestamp. For example, with from 28800, to 61200 and now 65000, the second test
        // holds. The alert only informs the user; setup carries on and the screen stays open.
        int currentTimeStamp = Util.getCurrentTimestamp();
        if((EpraiseApp.user.type.equals("parent") || EpraiseApp.user.type.equals("student")) && EpraiseApp.user.school.limit_messenger_available_times && (currentTimeStamp <= EpraiseApp.user.school.limit_messenger_from_timestamp || currentTimeStamp >= EpraiseApp.user.school.limit_messenger_to_timestamp)) {

            // An empty emergency number falls back to a generic phrase, so the sentence below
            // still reads correctly.
            String emergencyContactLabel = EpraiseApp.user.school.emergency_contact_number.equals("") ? "the school directly" : EpraiseApp.user.school.emergency_contact_number;
            String closedMessage = "You can only send messages between " + Util.formatDate(EpraiseApp.user.school.limit_messenger_from_timestamp, "HH:mm") + " and " + Util.formatDate(EpraiseApp.user.school.limit_messenger_to_timestamp, "HH:mm") + ". Please contact " + emergencyContactLabel + " in an emergency.";

            Util.showAlertDialog(closedMessage, "Messenger is closed.", this);
        }

        // beforeTextChanged marks subject as the current field. afterTextChanged keeps Next
        // enabled only while the subject has at least one character.
        conversationSubjectEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                currentField = CurrentField.subject;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(conversationSubjectEditText.getText().toString().length() > 0)
                {
                    if(conversationDoneButton != null)
                        conversationDoneButton.setEnabled(true);
                }
                else if(conversationDoneButton != null)
                    conversationDoneButton.setEnabled(false);
            }
        });


        conversationToTextView.setHint("Send to this person");
        conversationAboutTextView.setHint("Tag a student (optional)");
        conversationCategoryTextView.setHint("Pick one");

        super.setupView();
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    public void updateData(boolean showProgress) {
        // reloadData runs first, so row visibility reflects the current selections even when no
        // request is sent.
        reloadData();
        // The quota is fetched only for parents, and only when messengerParentLimits is due for a
        // refresh or a progress update was asked for. dataUpdateRequestedFor records the request
        // so the check can throttle later calls.
        if(EpraiseApp.user.type.equals("parent") && (requiresDataUpdateFor(ContentType.messengerParentLimits) || showProgress)) {
            api.request("get_conversations_quota", null, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            dataUpdateRequestedFor(ContentType.messengerParentLimits);
        }
        super.updateData(showProgress);
    }

    @Override
    public void didReceiveAPIResponse(String type, APIResponse apiResponse) {
        // Only successful responses change state. The quota values arrive as strings and are
        // parsed to Integer; a JSONException is logged and leaves the earlier values in place.
        if(apiResponse.status) {
            if (type.equals("get_conversations_quota")) {
                try {
                    JSONObject data = apiResponse.json.getJSONObject("data");
                    parentMessageQuotaRemaining = Integer.parseInt(data.getString("remaining"));
                    parentMessageQuotaResetTime = Integer.parseInt(data.getString("next_reset"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs after any successful response, so a newly received quota shows its notice, or
            // closes the screen, straight away.
            reloadData();
        }
        super.didReceiveAPIResponse(type, apiResponse);
    }

    /**
     * Recomputes row visibility from the current state. The category row needs at least one
     * recipient entry, and the subject row needs a non-empty category value.
     */
    void reloadData() {
        updateAboutField();
        updateSubViews();

        this.selectCategoryLinearLayout.setVisibility(conversationToTextView.conversationMembers.size() > 0 ? View.VISIBLE : View.GONE);
        this.selectSubjectLinearLayout.setVisibility(this.conversationCategoryTextView.value.equals("") ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_top_menu, menu);
        // Next is the first item of the inflated menu. It starts disabled and is enabled by the
        // subject watcher.
        this.conversationDoneButton = menu.getItem(0);
        this.conversationDoneButton.setTitle("Next");
        this.conversationDoneButton.setEnabled(false);
        this.conversationDoneButton.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // action_add_new is the Next item. The keyboard is hidden first, then the draft
        // conversation is launched.
        if (id == R.id.action_add_new) {

            doneClicked();

            prepareForSegueDone();
        }

        return super.onOptionsItemSelected(item);
    }

    void doneClicked() {
        //hide keyboard
        this.inputManager.hideSoftInputFromWindow(this.selectSubjectLinearLayout.getWindowToken(), 0);
    }

    /**
     * Removing the child at index 1 and reinserting it at index 0 swaps the first two rows of
     * conversationNewLinearLayout. It must run only once, because a second call would swap them
     * back.
     */
    void setParentInputOrder() {
        LinearLayout linearLayoutSuperview = (LinearLayout) findViewById(R.id.conversationNewLinearLayout);

        LinearLayout linearLayoutToMove = (LinearLayout) linearLayoutSuperview.getChildAt(1);
        linearLayoutSuperview.removeViewAt(1);
        linearLayoutSuperview.addView(linearLayoutToMove, 0);
    }

    /**
     * Builds the closing-soon warning and the parent quota notice. Each layout is shown only when
     * its string has been set, and hidden otherwise.
     */
    void updateSubViews() {
        boolean isParent = EpraiseApp.user.type.equals("parent");
        String warningString = "";
        String noticeString = "";

        if((isParent || EpraiseApp.user.type.equals("student")) && EpraiseApp.user.school.limit_messenger_available_times) {
            // warn during the last hour before the messenger closes
            if(Util.getCurrentTimestamp() <= EpraiseApp.user.school.limit_messenger_to_timestamp && Util.getCurrentTimestamp() >= EpraiseApp.user.school.limit_messenger_to_timestamp - 60 * 60) {
                // With a to-timestamp of 61200, the warning shows for any time from 57600 up to
                // 61200, both ends included.
                warningString = "Messenger in closing soon. You can only send messages up to " + Util.formatDate(EpraiseApp.user.school.limit_messenger_to_timestamp, "HH:mm") + ".";
            }
        }

        if(EpraiseApp.user.type.equals("parent")) {
            // Quota used up: a toast explains why and finish() closes the screen. A reset time of
            // 0 leaves out the reset clause.
            if(parentMessageQuotaRemaining != null && parentMessageQuotaRemaining < 1) {
                String createNewString = "In order to protect staff workload, there is a quota in place. You no longer have any available";
                String returnString = ".";


                if(parentMessageQuotaResetTime != 0)
                    returnString = ", but your quota will be reset in " + Util.timeUntil(parentMessageQuotaResetTime) + ". Please try again later.";


                Toast.makeText(getApplicationContext(), createNewString + returnString, Toast.LENGTH_LONG).show();
                finish();

            } else if(parentMessageQuotaRemaining != null && parentMessageQuotaRemaining <= 3) {
                String createNewString = "You may start ";

                String plural = "s";
                if(parentMessageQuotaRemaining.intValue() == 1)
                    plural = "";

                createNewString += parentMessageQuotaRemaining + " new conversation" + plural;
                String returnString = ".";


                if(parentMessageQuotaResetTime != 0)
                    returnString = " and your quota will reset in " + Util.timeUntil(parentMessageQuotaResetTime) + ".";
                createNewString += returnString;
                noticeString = "In order to protect staff workload, there is a quota in place. " + createNewString;
            }
        }

        if(noticeString != "") {
            this.userNoticeTextView.setText(noticeString);
            this.userNoticeLinearLayout.setVisibility(View.VISIBLE);
        } else
            this.userNoticeLinearLayout.setVisibility(View.GONE);

        if(warningString != "") {
            this.warningMessageTextView.setText(warningString);
            this.warningMessageLayout.setVisibility(View.VISIBLE);
        } else
            this.warningMessageLayout.setVisibility(View.GONE);
    }

    /**
     * The about row is hidden and its tags cleared for students, when any recipient has type "s",
     * or when the "p" recipients total more than one. For example, a single "p" member with
     * recipientCount 2 counts as 2 and hides the row. Clearing stops stale tags from being sent in
     * the conversation.
     */
    void updateAboutField() {
        if(EpraiseApp.user.type.equals("student") || countMembersByType(this.conversationToTextView.conversationMembers, "s") > 0 || countMembersByType(this.conversationToTextView.conversationMembers, "p") > 1) {
            this.selectAboutLinearLayout.setVisibility(View.GONE);
            this.conversationAboutTextView.conversationMembers.clear();
            this.conversationAboutTextView.setText("");
            return;
        } else {
            this.selectAboutLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sums recipientCount over the members whose type matches, rather than counting entries, so
     * one member can stand for several recipients. An empty list gives 0.
     */
    int countMembersByType(ArrayList<ConversationMember> conversationMembers, String type) {
        int count = 0;
        for (ConversationMember member: conversationMembers) {
            if(member.type.equals(type)) {
                count += member.recipientCount;
            }
        }
        return count;
    }

    // MARK: - Navigation/Segue
    public void prepareForSegueInput(View v) {
        // View ids other than the three handled leave currentField as it was.
        setCurrentField(v.getId());

        // The to and about fields both open ConversationSelectRecipientsActivity, with viewToLoad
        // set to the enum name. Current recipients are sent only when editing to, while current
        // tags are sent in both cases.
        if(this.currentField != CurrentField.category) {
            Intent intent = new Intent(this, ConversationSelectRecipientsActivity.class);
            intent.putExtra("viewToLoad", this.currentField.toString());

            if(this.conversationToTextView.conversationMembers.size() > 0 && this.currentField == CurrentField.to)
                intent.putExtra("toLabelConversationMembers", this.conversationToTextView.conversationMembers);

            if(this.conversationAboutTextView.conversationMembers.size() > 0)
                intent.putExtra("aboutLabelConversationMembers", this.conversationAboutTextView.conversationMembers);

            if(this.currentField == CurrentField.about)
                intent.putExtra("isShowingAbout", true);

            // Both pickers use request code 0. onActivityResult tells the results apart by bundle
            // keys and by currentField, not by request code.
            startActivityForResult(intent, 0);
        } else {
            // The category list comes from the school's messenger categories; the chosen option
            // returns as "selectedOption".
            Intent intent = new Intent(this, TableSelectActivity.class);
            intent.putExtra("dataSourceLocal", EpraiseApp.user.school.getMessengerCategories());
            startActivityForResult(intent, 0);
        }
    }

    void setCurrentField(int viewId) {
        switch (viewId) {
            case R.id.conversationAboutSelectTextView:
                this.currentField = CurrentField.about;
                break;
            case R.id.conversationCategorySelectTextView:
                this.currentField = CurrentField.category;
                break;
            case R.id.conversationRecipientsListSelectTextView:
                this.currentField = CurrentField.to;
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each key is applied on its own, so a picker may return any subset of them. updateView
        // runs whatever the result code, including on cancel.
        if (resultCode == Activity.RESULT_OK) {

            Bundle bundle = data.getExtras();
            if (bundle != null) {
                if(bundle.containsKey("aboutLabel")) {
                    this.conversationAboutTextView.setText(bundle.getString("aboutLabel"));
                }
                if(bundle.containsKey("aboutLabelConversationMembers")) {
                    // Replaces the view's member list with the returned list, rather than merging
                    // the two.
                    this.conversationAboutTextView.conversationMembers = (ArrayList<ConversationMember>)bundle.get("aboutLabelConversationMembers");
                }
                if(bundle.containsKey("toLabel")) {
                    this.conversationToTextView.setText(bundle.getString("toLabel"));
                }
                if(bundle.containsKey("toLabelConversationMembers")) {
                    this.conversationToTextView.conversationMembers = (ArrayList<ConversationMember>)bundle.get("toLabelConversationMembers");
                }

                if(bundle.containsKey("selectedOption")) {
                    SelectOption option = (SelectOption) bundle.get("selectedOption");
                    if(this.currentField == CurrentField.category) {
                        this.conversationCategoryTextView.setText(option.label);
                        // The hidden value is what reloadData checks, and what goes into the
                        // Conversation as its category.
                        this.conversationCategoryTextView.value = option.value;
                    }
                }
            }
        }
        updateView();
    }

    void prepareForSegueDone() {
        Intent intent = new Intent(this, ConversationActivity.class);

        // Builds an unsaved draft: id 0, with the recipient and tag lists, the subject text and
        // the category value, and 0 for the remaining numeric arguments.
        Conversation conversation = new Conversation(0, this.conversationToTextView.conversationMembers, this.conversationAboutTextView.conversationMembers, this.conversationSubjectEditText.getText().toString(), this.conversationCategoryTextView.value, 0, 0, 0, 0, 0, 0);

        intent.putExtra("conversation", conversation);

        startActivity(intent);
    }

}
