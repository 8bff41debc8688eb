/*
 * Shows a server-defined form or quiz, collects answers, and submits them. updateData requests
 * "get_form" for the form_id and classnote_id from the intent. When the response arrives, it
 * replaces form, rebuilds the question list through FormQuestionAdapter, and updateFormView
 * decides whether to show the questions or a notice (not in audience, already completed, closed).
 * formSubmitButtonTapped checks required answers, then posts "add_form_response". A successful
 * post sets the activity result and opens a dialog that either closes the screen or reloads the
 * form for another child. The form object is shared state: the adapter is rebuilt from it on every
 * reloadData.
 */
package com.zenmevel.epraise;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.adapters.FormQuestionAdapter;
import com.zenmevel.epraise.fragments.StudentClassnotesFragment;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Form;
import com.zenmevel.epraise.model.FormQuestion;
import com.zenmevel.epraise.util.Util;

import java.util.HashMap;
import java.util.Map;

public class FormActivity extends LoggedInActivity {
    private LinearLayout formLinearLayout;
    private RelativeLayout formNoticeRelativeLayout;
    private RecyclerView formRecycler;
    private LinearLayout warningMessageLayout;
    private TextView warningMessageTextView;
    private TextView noticeTitleTextView;
    private TextView noticeSubtitleTextView;

    private StudentClassnotesFragment studentClassnotesDelegate;

    // Form vars
    private Form form;
    /**
     * form_id and classnote_id stay null when the launching intent lacks the matching extra.
     */
    private Integer form_id;
    private Integer classnote_id;

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    public void setupView() {

        // An empty title is shown until the loaded form's own title replaces it.
        String formTitle = "";
        Intent intent = getIntent();
        if (intent.hasExtra("form_title")) {
            formTitle = intent.getStringExtra("form_title");
        }

        if (intent.hasExtra("form_id")){
            form_id = intent.getIntExtra("form_id", 0);
        }

        if (intent.hasExtra("classnote_id")){
            classnote_id = intent.getIntExtra("classnote_id", 0);
        }

        // Initialize view & views
        setContentView(R.layout.form_view);
        formRecycler = (RecyclerView) findViewById(R.id.formRecyclerView);
        formLinearLayout = (LinearLayout) findViewById(R.id.formRecyclerViewLinearLayout);
        formNoticeRelativeLayout = (RelativeLayout) findViewById(R.id.formNoticeLinearLayout);
        warningMessageLayout = (LinearLayout) findViewById(R.id.warningMessageLayout);
        warningMessageTextView = (TextView) findViewById(R.id.warningMessageTextView);
        noticeTitleTextView = (TextView) findViewById(R.id.formNoticeTitleTextView);
        noticeSubtitleTextView = (TextView) findViewById(R.id.formNoticeSubtitleTextView);
        // Every notice and warning starts hidden. updateFormView later reveals only the ones that
        // apply to the loaded form.
        formNoticeRelativeLayout.setVisibility(View.GONE);
        warningMessageLayout.setVisibility(View.GONE);
        warningMessageTextView.setVisibility(View.GONE);
        noticeTitleTextView.setVisibility(View.GONE);
        noticeSubtitleTextView.setVisibility(View.GONE);

        setTitle(formTitle);

        super.setupView();
    }

    @Override
    public void updateData(boolean showActivityIndicator) {
        // Rebuilds the list from whatever form is already loaded before any fetch. On the first
        // call form is null, so this only clears the adapter.
        reloadData();

        // Fetches when the base class reports the form content as due for an update, or when a
        // caller forces a refresh with true. The request is then marked so the same content is not
        // asked for again until its response is recorded.
        if (requiresDataUpdateFor(ContentType.form) || showActivityIndicator) {

            HashMap<String, String> args = new HashMap<>();
            args.put("form_id", String.valueOf(form_id));
            args.put("classnote_id", String.valueOf(classnote_id));
            String function = "get_form";
            api.request(function, args, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            dataUpdateRequestedFor(ContentType.form);
        }
        super.updateData(showActivityIndicator);
    }

    @Override
    public void didReceiveAPIResponse(String function, APIResponse response) {

        if (response.status) {

            // Order matters here. The response is recorded, form is replaced, and the list is
            // rebuilt from the new form before updateFormView picks what is visible.
            if (function.equals("get_form")) {
                dataUpdateReceivedFor(ContentType.form);
                form = Form.getFromAPIResponse(response);
                FormActivity.this.setTitle(form.title);
                reloadData();
                updateFormView();

            } else if (function.equals("add_form_response")){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("form", form_id);
                returnIntent.putExtra("locationRef", classnote_id);
                setResult(Activity.RESULT_OK, returnIntent);

                showResponseReceivedDialog();
            }
            // Runs after any successful response, so the adapter is rebuilt from the current form
            // again, including after a submission.
            reloadData();

        }
        // Failed responses get no handling here beyond what the base class does.
        super.didReceiveAPIResponse(function, response);
    }

    //
    // Private methods
    //

    void showResponseReceivedDialog(){

        if (form == null){
            return;
        }

        final Dialog responseReceivedDialog = new Dialog(this);
        responseReceivedDialog.setContentView(R.layout.popup_dialog);

        TextView dialogTitleTextView = (TextView) responseReceivedDialog.findViewById(R.id.dialog_title);
        TextView dialogSubtitleTextView = (TextView) responseReceivedDialog.findViewById(R.id.dialog_subtitle);

        // If there are more children, show them some buttons so they can continue
        if (form.audience.equals("PARENTS_CHILD_SELECT") && form.my_children_without_responses != null && form.my_children_without_responses.size() > 1){

            Button button1 =  (Button) responseReceivedDialog.findViewById(R.id.btn_left);
            Button button2 =  (Button) responseReceivedDialog.findViewById(R.id.btn_right);
            responseReceivedDialog.findViewById(R.id.btn_center).setVisibility(View.GONE);

            dialogTitleTextView.setText("Form sent");
            dialogSubtitleTextView.setText("Thank you");
            button1.setText("Next child");
            button2.setText("Done");

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    responseReceivedDialog.dismiss();
                    // Forcing a refresh fetches the form again with the updated pending list.
                    // updateFormView then preselects the child if only one remains.
                    updateData(true); // Refresh so next child can fill in form
                }
            });

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    responseReceivedDialog.dismiss();
                    FormActivity.this.finish();
                }
            });

        } else { // Only one button

            responseReceivedDialog.findViewById(R.id.btn_left).setVisibility(View.GONE);
            responseReceivedDialog.findViewById(R.id.btn_right).setVisibility(View.GONE);
            Button button =  (Button) responseReceivedDialog.findViewById(R.id.btn_center);

            dialogTitleTextView.setText(form.audience.equals("STUDENTS_QUIZ") ?  "Quiz completed" : "Form sent");
            dialogSubtitleTextView.setText(form.audience.equals("STUDENTS_QUIZ") ? "Your results are now available on the Kudosly website" : "Thank you");
            button.setText("Ok");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    responseReceivedDialog.dismiss();
                    FormActivity.this.finish();
                }
            });
            // Only this single-button branch finishes the screen when the dialog is dismissed by
            // back or an outside tap. In the two-button branch such a dismissal leaves the form
            // open.
            responseReceivedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    responseReceivedDialog.dismiss();
                    FormActivity.this.finish();
                }
            });
        }

        // The window width is widened to fill the screen and applied after show(), taking the
        // other window attributes from the dialog's current ones.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(responseReceivedDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        responseReceivedDialog.show();
        responseReceivedDialog.getWindow().setAttributes (lp);
    }

    void updateFormView(){

        if (form != null) {

            // The result is 1 when the user has never responded, or when any child is still
            // without a response; otherwise it is 0. For example, with my_last_response set and
            // the children list null, it is 0 and the completed notice is shown.
            int formHasAtLeastOneUnansweredQuestion = (form.my_last_response == null || ((form.my_children_without_responses == null ? 0 : form.my_children_without_responses.size()) > 0) ? 1 : 0); // Computed value for if there are any questions that need answering atm

            // Check user is in the intended audience for this form
            if (!form.userIsInAudience(EpraiseApp.user)){

                formLinearLayout.setVisibility(View.GONE);
                formNoticeRelativeLayout.setVisibility(View.VISIBLE);
                noticeTitleTextView.setVisibility(View.VISIBLE);
                noticeSubtitleTextView.setVisibility(View.VISIBLE);

                if (EpraiseApp.user.type.equals("teacher")) {

                    // Form responses can only be viewed on the site
                    if (form.num_responses != null && form.num_responses > 0) {
                        // For example, a count of 1 reads "1 response has been collected so far",
                        // and a count of 3 reads "3 responses have been collected so far".
                        noticeTitleTextView.setText((form.num_responses == 1 ? "1 response has" : form.num_responses + " responses have") + " been collected so far");
                    } else {
                        noticeTitleTextView.setText("No responses have been collected yet");
                    }
                    noticeSubtitleTextView.setText((form.audience.equals("STUDENTS_QUIZ") ? "Quiz" : "Form") + " responses can be viewed at kudosly.example");

                } else {
                    noticeTitleTextView.setText("You are not part of the intended audience for this " + (form.audience.equals("STUDENTS_QUIZ") ? "quiz" : "form"));
                    noticeSubtitleTextView.setText("Please speak to your school if you think this is incorrect");
                }

            } else { // User is in audience so show form to respond

                if (formHasAtLeastOneUnansweredQuestion == 0){
                    formLinearLayout.setVisibility(View.GONE);
                    formNoticeRelativeLayout.setVisibility(View.VISIBLE);
                    // This branch is reached only when my_last_response is non-null, since a null
                    // value would have made the flag above 1.
                    noticeTitleTextView.setText( "You completed this " + (form.audience.equals("STUDENTS_QUIZ") ? "quiz" : "form") + " on " + Util.formatDateInt(form.my_last_response, "dd MMMM yyyy"));
                    noticeSubtitleTextView.setText("Form responses cannot be edited");
                    noticeTitleTextView.setVisibility(View.VISIBLE);
                    noticeSubtitleTextView.setVisibility(View.VISIBLE);

                } else { // We have a form to display

                    // If this form has a closing date in the past, don't let user answer anymore
                    if (form.enable_closing_date && Util.getCurrentTimestamp() >= form.closing_date) {

                        // Form has expired
                        formLinearLayout.setVisibility(View.GONE);
                        formNoticeRelativeLayout.setVisibility(View.VISIBLE);
                        noticeTitleTextView.setText("This form has now closed");
                        noticeSubtitleTextView.setText( "We are no longer collecting responses for this form");
                        noticeTitleTextView.setVisibility(View.VISIBLE);
                        noticeSubtitleTextView.setVisibility(View.VISIBLE);

                    } else { // Form needs to be answered

                        // If this form is expiring soon, display a warning
                        if (form.enable_closing_date && Util.getCurrentTimestamp() >= form.closing_date - (60*60)) { // 1 hour

                            // Form is about to expire
                            warningMessageTextView.setText( "This form closes soon. Responses after " + Util.formatDate(form.closing_date, "HH:mm") + " will be rejected.");
                            warningMessageLayout.setVisibility(View.VISIBLE);
                            warningMessageTextView.setVisibility(View.VISIBLE);

                        }

                        // Show the RecyclerView (& populate if it hasn't been)
                        formNoticeRelativeLayout.setVisibility(View.GONE);
                        formLinearLayout.setVisibility(View.VISIBLE);

                        // If this user only has one child and they still have to answer a question, select them as the student in case this form allows it
                        if (form.audience.equals("PARENTS_CHILD_SELECT") && form.my_children_without_responses.size() == 1){
                            // Preselecting the only pending child and rebuilding the adapter means
                            // that child is already chosen when the list is drawn, and
                            // hasRequiredResponses sees about_child set.
                            form.about_child = form.my_children_without_responses.get(0);
                            reloadData();
                        }

                        // Scroll to top
                        formRecycler.smoothScrollToPosition(0);
                    }
                }
            }
        }
    }

    void reloadData(){
        // The adapter is detached first, so a null form leaves an empty list. Otherwise a new
        // adapter and layout manager are built from the current form each time.
        formRecycler.setAdapter(null);
        if (form != null) {
            FormQuestionAdapter adapter = new FormQuestionAdapter(form);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

            formRecycler.setAdapter(adapter);
            formRecycler.setLayoutManager(mLayoutManager);
        }
    }

    ///
    /// Send form response to server:
    ///
    public void formSubmitButtonTapped(){

        if (hasRequiredResponses()){
            // A raw HashMap is used because the values mix Strings with the Map of answers put
            // under "questions".
            HashMap args = new HashMap<>();
            args.put("form_id", String.valueOf(form_id));
            // Only classnote_id falls back to 0 when absent; form_id is sent as it is.
            args.put("classnote_id", String.valueOf(classnote_id != null ? classnote_id : 0));

            // Add responses for questions
            args.put("questions"  , getFormQuestionsWithResponses());

            // Add student if in PARENTS_CHILD_SELECT
            if (form.audience.equals("PARENTS_CHILD_SELECT")){
                // hasRequiredResponses has already required about_child to be set for this
                // audience, so it is non-null here.
                args.put("about_child", form.about_child.toString());
            }

            // Make API call
            String function = "add_form_response";
            api.request(function, args, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);

        } else {

            // Response has not been selected - show the user a notice that this is wrong
            final Dialog responseNotCompletedDialog = new Dialog(this);
            responseNotCompletedDialog.setContentView(R.layout.popup_dialog);

            TextView dialogTitleTextView = (TextView) responseNotCompletedDialog.findViewById(R.id.dialog_title);
            TextView dialogSubtitleTextView = (TextView) responseNotCompletedDialog.findViewById(R.id.dialog_subtitle);
            // With the buttons hidden, this dialog can only be closed by back or an outside tap,
            // and the form stays open for correction.
            responseNotCompletedDialog.findViewById(R.id.dialog_buttons_layout).setVisibility(View.GONE);

            dialogTitleTextView.setText((form.audience.equals("STUDENTS_QUIZ") ?  "Quiz" : "Form") + " incomplete");
            dialogSubtitleTextView.setText("Please check you have completed all required questions (*)");

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(responseNotCompletedDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            responseNotCompletedDialog.show();
            responseNotCompletedDialog.getWindow().setAttributes (lp);
        }
    }

    // Check all required questions have been answered
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean hasRequiredResponses(){

        if (form != null && form.questions != null) {
            for (FormQuestion question : form.questions) {
                if (question.required) {
                    if (question.answer == null
                            || question.answer.equals(""))
                        return false;
                }
            }

            // If this is a parent child select form make sure about_child parameter has been selected
            if (form.audience != null && form.audience.equals("PARENTS_CHILD_SELECT") && form.about_child == null){
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Maps each question id, as a string, to its answer, using "" when there is none, so every
     * question is sent. Questions with the same id overwrite each other. This expects
     * form.questions to be non-null, which hasRequiredResponses checks before submission.
     */
    Map getFormQuestionsWithResponses(){
        Map<String, String> dict = new HashMap<>();
        for (FormQuestion question : form.questions){
            String questionId = String.valueOf(question.id);
            String questionResponse = "";
            dict.put(questionId, question.answer != null ? question.answer : questionResponse);
        }
        return dict;
    }
}
