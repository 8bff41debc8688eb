/*
 * Renders a form as a scrolling list of rows and records the user's answers directly on the form's
 * model objects. Rows run in a fixed order: an optional introduction when the introduction text is
 * non-empty, a child-picker row when the audience is PARENTS_CHILD_SELECT, one row per question,
 * and a final Done row. getItemCount, getItemViewType and setQuestionCell each work out these
 * offsets from the same two conditions, so they must change together. Option buttons and text
 * fields write into FormQuestion.answer or Form.about_child, and option-button taps call
 * notifyDataSetChanged so the visible rows are rebound and restyled from that state.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.FormActivity;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.Form;
import com.zenmevel.epraise.model.FormQuestion;
import com.zenmevel.epraise.model.Student;
import com.zenmevel.epraise.util.Util;
import com.zenmevel.epraise.views.FormOptionButton;
import com.zenmevel.epraise.views.FormStudentSelectOptionButton;
import com.zenmevel.epraise.views.FormTextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormQuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Snapshot of the form's question list; question rows index into it after subtracting the
     * introduction and child-picker offsets.
     */
    private final ArrayList<FormQuestion> questions = new ArrayList<>();
    private final Form form;
    /**
     * Set from the options layout on each question bind and read by the create helpers and
     * setButtonDisplay, which are only called from setQuestionCell after this assignment.
     */
    private Context context;

    public FormQuestionAdapter(Form form) {

        // Copies the questions once at construction; getItemCount and binding both use this copy,
        // which stays empty when the form has no question list.
        if (form.questions != null && form.questions.size() > 0) {
            questions.addAll(form.questions);
        }

        this.form = form;
    }

    @Override
    public int getItemViewType(int position) {

        // Only the first row can be the introduction, and only when the introduction text is
        // non-empty; the child picker, the questions and the Done row all share type 1 and are
        // told apart by position in setQuestionCell.
        if (position == 0 && !form.introduction.equals("")) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {

            case 0:

                View introduction = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_introduction_cell, parent, false);
                return new ViewHolderIntroduction(introduction);

            case 1:

                View question = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_question_cell, parent, false);
                return new ViewHolderQuestion(question);

            // getItemViewType yields only 0 or 1, so the shown code does not reach this branch.
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolderIntroduction) {
            setIntroductionCell((ViewHolderIntroduction) holder);
        } else if (holder instanceof ViewHolderQuestion) {
            setQuestionCell((ViewHolderQuestion) holder, position);
        }
    }

    private void setIntroductionCell(ViewHolderIntroduction holder) {

        holder.formIntroductionTextView.setText(form.introduction);
        holder.formIntroductionLinearLayout.setVisibility(View.VISIBLE);
    }

    private void setQuestionCell(ViewHolderQuestion holder, int position) {

        // Recycled holders still hold the previous row's option views, so they are cleared before
        // new ones are added.
        holder.formQuestionOptionsLinearLayout.removeAllViews();

        context = holder.formQuestionOptionsLinearLayout.getContext();

        // The child picker comes right after the introduction when there is one (position 1), or
        // first otherwise (position 0). A child is preselected when its id matches about_child,
        // and it is enabled when the form has no list of children without responses or that list
        // includes the child's id.
        if (form.audience.equals("PARENTS_CHILD_SELECT") && position == (form.introduction.equals("") ? 0 : 1)) {

            holder.formQuestionDescriptionTextView.setText("Which child is this form about?*");

            for (Student child : EpraiseApp.user.parent.children) {

                View childButton = createFormStudentSelectButton(position, child, form.about_child != null && form.about_child == child.id, form.my_children_without_responses == null || form.my_children_without_responses.contains(child.id) ? true : false);
                addFormOption(childButton, holder.formQuestionOptionsLinearLayout, null);
            }

            return;
        }

        // The Done row is the last position: with an introduction, the child picker and three
        // questions the count is 1 + 1 + 3 + 1 = 6, so this matches position 5.
        if (position == ((form.introduction.equals("") ? 0 : 1) + (form.audience.equals("PARENTS_CHILD_SELECT") ? 1 : 0) + questions.size())) {

            holder.formQuestionDescriptionTextView.setText("Please check your answers and then click done");

            // The Done button gets a fixed 42 dp height.
            addFormOption(createFormSubmitButton(), holder.formQuestionOptionsLinearLayout, 42);
            return;
        }

        // Maps the position back to a question index; in the example above, positions 2 to 4
        // become indices 0 to 2.
        FormQuestion question = questions.get(position - (form.introduction.equals("") ? 0 : 1) - (form.audience.equals("PARENTS_CHILD_SELECT") ? 1 : 0));

        // A type not matched below adds no option views, leaving only the description.
        switch (question.type) {

            case "SELECT_TF":

                // True/False and Yes/No use the yes and no formats, so setButtonDisplay colours
                // them green and red; a button shows as checked only when the stored answer equals
                // its exact label.
                addFormOption(createFormQuestionButton(position, question, "True", FormOptionButton.ButtonFormat.yes, question.answer != null && question.answer.equals("True")), holder.formQuestionOptionsLinearLayout, null);
                addFormOption(createFormQuestionButton(position, question, "False", FormOptionButton.ButtonFormat.no, question.answer != null && question.answer.equals("False")), holder.formQuestionOptionsLinearLayout, null);

                break;
            case "SELECT_YESNO":

                addFormOption(createFormQuestionButton(position, question, "Yes", FormOptionButton.ButtonFormat.yes, question.answer != null && question.answer.equals("Yes")), holder.formQuestionOptionsLinearLayout, null);
                addFormOption(createFormQuestionButton(position, question, "No", FormOptionButton.ButtonFormat.no, question.answer != null && question.answer.equals("No")), holder.formQuestionOptionsLinearLayout, null);

                break;
            case "SELECT_MULTIPLE":

                if (question.settings == null) break;

                // Options come from a comma-separated settings string, and blanks from stray or
                // trailing commas are skipped. The stored answer is also comma-joined, so an
                // option is checked when it appears among the answer's pieces; for example, answer
                // "A,C" checks A and C.
                for (String option : question.settings.split(",")) {

                    String string = option.trim();

                    if (string.equals("")) continue;

                    addFormOption(createFormQuestionButton(position, question, string, FormOptionButton.ButtonFormat.standard, question.answer != null && Arrays.asList(question.answer.split(",")).contains(string)), holder.formQuestionOptionsLinearLayout, null);
                }

                break;
            case "SELECT_ONE":

                if (question.settings == null) break;

                for (String option : question.settings.split(",")) {

                    // Single-choice options may hold an escaped "&comma;" to include a literal
                    // comma; the multiple-choice case does not unescape it.
                    String string = option.replace("&comma;", ",").trim();

                    if (string.equals("")) continue;

                    addFormOption(createFormQuestionButton(position, question, string, FormOptionButton.ButtonFormat.standard, question.answer != null && question.answer.equals(string)), holder.formQuestionOptionsLinearLayout, null);
                }

                break;
            case "TEXT_SHORT":

                // Short text is added without explicit layout params, while long text below gets a
                // fixed 120 dp height.
                addFormOption(createFormTextField(position, question), holder.formQuestionOptionsLinearLayout, null);
                break;
            case "TEXT_LONG":

                addFormOption(createFormTextField(position, question), holder.formQuestionOptionsLinearLayout, 120);
                break;
        }

        // Required questions get a trailing asterisk, as the child-picker prompt does.
        holder.formQuestionDescriptionTextView.setText(question.description + (question.required ? "*" : ""));
    }

    @Override
    public int getItemCount() {

        if (form == null) return 0;

        // Introduction (0 or 1) plus child picker (0 or 1) plus questions plus the Done row, which
        // is always counted, so a form with no introduction, no picker and no questions still
        // yields one row.
        int count = (form.introduction.equals("") ? 0 : 1) + (form.audience.equals("PARENTS_CHILD_SELECT") ? 1 : 0) + questions.size() + 1;

        return count;
    }

    /**
     * When a height in dp is given, new MATCH_PARENT-width params of that height replace any
     * params the view carries, dropping its margins; otherwise the view is added with its own
     * params.
     */
    private void addFormOption(View question, LinearLayout formQuestionOptionsLinearLayout, Integer height) {

        if (height != null) {
            formQuestionOptionsLinearLayout.addView(question, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dpToPx(height)));
        } else {
            formQuestionOptionsLinearLayout.addView(question);
        }
    }

    /**
     * Builds one child-picker button. setEnabled runs before setButtonDisplay so that a disabled
     * child gets the greyed style, and only enabled buttons get a click listener.
     */
    private FormStudentSelectOptionButton createFormStudentSelectButton(int position, Student student, boolean isChecked, boolean isEnabled) {
        FormStudentSelectOptionButton button = new FormStudentSelectOptionButton(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int padding = Util.dpToPx(8);
        int margin = Util.dpToPx(2);

        layoutParams.setMargins(0, margin, 0, margin);

        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(16.0f);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setLayoutParams(layoutParams);
        button.adapterPosition = position;
        button.student = student;

        button.setText(student.first_name + " " + student.last_name);

        button.setEnabled(isEnabled);

        setButtonDisplay(button, isChecked);

        if (isEnabled) {

            button.setSelected(isChecked);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The tap updates about_child and then restyles every sibling in place instead
                    // of rebinding. The cast holds because the picker row contains only these
                    // buttons, and a sibling counts as selected only when its student id matches
                    // about_child, so picking one child clears the others.
                    LinearLayout parentLinearLayout = (LinearLayout) view.getParent();
                    FormStudentSelectOptionButton selectButton = (FormStudentSelectOptionButton) view;

                    selectChild(selectButton.student.id);

                    for (int x = 0; x < parentLinearLayout.getChildCount(); x++) {

                        FormStudentSelectOptionButton button = (FormStudentSelectOptionButton) parentLinearLayout.getChildAt(x);
                        button.setSelected(form.about_child == button.student.id);
                        setButtonDisplay(button, button.isSelected());
                    }
                }
            });
        }

        return button;
    }

    /**
     * Builds a select-type option button whose label text is the value later stored as the answer;
     * taps go to formQuestionButtonTapped.
     */
    private FormOptionButton createFormQuestionButton(int position, FormQuestion question, String title, FormOptionButton.ButtonFormat format, boolean isChecked) {
        FormOptionButton button = new FormOptionButton(context);
        button.buttonFormat = format;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int padding = Util.dpToPx(8);
        int margin = Util.dpToPx(2);

        layoutParams.setMargins(0, margin, 0, margin);

        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(layoutParams);
        button.setTextSize(16.0f);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setTag(button.getId(), format);

        setButtonDisplay(button, isChecked);

        button.setText(title);
        button.adapterPosition = position;
        button.question = question;
        button.setSelected(isChecked);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                formQuestionButtonTapped(button);
            }
        });

        return button;
    }

    /**
     * Picks colours from the enabled state, the format and the checked flag. Disabled buttons get
     * grey text over a light-grey tint. Unchecked yes, no and other buttons get green, red or
     * dark-blue text on the plain background, and checked ones keep white text over a solid green,
     * red or blue fill.
     */
    private void setButtonDisplay(FormOptionButton button, boolean isChecked) {

        button.setTextColor(context.getResources().getColor(R.color.color_white));

        // A fresh drawable is loaded on each call, and mutate() keeps the colour filter from
        // spreading to other drawables loaded from the same resource.
        Drawable background = context.getResources().getDrawable(R.drawable.bg_white_rounded);

        if (!button.isEnabled()) {

            button.setTextColor(context.getResources().getColor(R.color.color_grey));
            background.mutate().setColorFilter(context.getResources().getColor(R.color.color_grey_light), PorterDuff.Mode.MULTIPLY);

        } else if (button.buttonFormat == FormOptionButton.ButtonFormat.yes) {

            if (!isChecked) {

                button.setTextColor(context.getResources().getColor(R.color.color_green));
            } else {

                background.mutate().setColorFilter(context.getResources().getColor(R.color.color_green), PorterDuff.Mode.SRC_OVER);
            }
        } else if (button.buttonFormat == FormOptionButton.ButtonFormat.no) {

            if (!isChecked) {

                button.setTextColor(context.getResources().getColor(R.color.color_red));
            } else {

                background.mutate().setColorFilter(context.getResources().getColor(R.color.color_red), PorterDuff.Mode.SRC_OVER);
            }
        } else {

            if (!isChecked) {

                button.setTextColor(context.getResources().getColor(R.color.color_blue_dark));
            } else {

                background.mutate().setColorFilter(context.getResources().getColor(R.color.color_blue), PorterDuff.Mode.SRC_OVER);
            }
        }

        button.setBackgroundDrawable(background);
    }

    private FormTextField createFormTextField(int position, FormQuestion question) {

        final FormTextField editText = new FormTextField(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        int padding = Util.dpToPx(8);
        int margin = Util.dpToPx(2);

        layoutParams.setMargins(0, margin, 0, margin);

        editText.setPadding(padding, padding, padding, padding);
        editText.setGravity(Gravity.CENTER);
        editText.setTextSize(16.0f);
        editText.setTextColor(context.getResources().getColor(R.color.color_text));
        editText.setBackground(context.getDrawable(R.drawable.bg_white_rounded));
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(500)
        });

        editText.adapterPosition = position;
        editText.question = question;
        // The saved answer is shown before the watcher is attached, so filling the field does not
        // trigger a write back.
        editText.setText(question.answer);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Each edit writes straight into the question without a rebind, so the row is not
                // rebuilt while the user types.
                editText.question.answer = editable.toString();
            }
        });

        return editText;
    }

    private Button createFormSubmitButton() {

        FormOptionButton button = new FormOptionButton(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int padding = Util.dpToPx(8);
        int margin = Util.dpToPx(2);

        layoutParams.setMargins(0, margin, 0, margin);

        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(layoutParams);
        button.setTextSize(16.0f);
        button.setText("Done");
        button.setBackground(context.getDrawable(R.drawable.bg_blue_rounded));
        button.setTextColor(context.getResources().getColor(R.color.color_white));

        // On tap, the hosting FormActivity (reached through the context of the
        // formRecyclerViewLinearLayout view in the same window) handles submission, and the button
        // is then disabled for 2000 ms so repeat taps in that time do nothing.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                ((FormActivity) view.getRootView().findViewById(R.id.formRecyclerViewLinearLayout).getContext()).formSubmitButtonTapped();

                view.setEnabled(false);

                // Handler binds to the looper of the calling thread, here the UI thread running
                // the click, so the re-enable runs on that thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 2000);
            }
        });

        return button;
    }


    /**
     * Looks up the introduction views once per holder, so binding only sets text and visibility.
     */
    private class ViewHolderIntroduction extends RecyclerView.ViewHolder {

        private final TextView formIntroductionTextView;
        private final LinearLayout formIntroductionLinearLayout;

        ViewHolderIntroduction(View itemView) {
            super(itemView);

            formIntroductionLinearLayout = (LinearLayout) itemView.findViewById(R.id.introduction_layout);

            formIntroductionTextView = (TextView) itemView.findViewById(R.id.introduction_label);
        }
    }

    /**
     * Holds the prompt label and the container that setQuestionCell clears and refills on each
     * bind.
     */
    private class ViewHolderQuestion extends RecyclerView.ViewHolder {

        private final TextView formQuestionDescriptionTextView;
        private final LinearLayout formQuestionOptionsLinearLayout;

        ViewHolderQuestion(View itemView) {
            super(itemView);

            formQuestionOptionsLinearLayout = (LinearLayout) itemView.findViewById(R.id.question_options);

            formQuestionDescriptionTextView = (TextView) itemView.findViewById(R.id.description_label);
        }
    }

    private void selectChild(int studentId) {

        if (form != null) form.about_child = studentId;
    }

    /**
     * Toggles the tapped option in the question's answer, then rebinds. Single-choice types
     * replace the answer, or clear it to null when the same label is tapped again. Multiple choice
     * keeps a comma-joined list: with answer "Red,Blue", tapping Blue gives "Red", tapping Red
     * then empties the list and stores null, and tapping Green on null stores "Green".
     */
    private void formQuestionButtonTapped(FormOptionButton button) {

        if (button.question == null) return;

        String answerValue = button.getText().toString();

        if (button.question.type.equals("SELECT_ONE") || button.question.type.equals("SELECT_YESNO") || button.question.type.equals("SELECT_TF")) {

            if (button.question.answer != null && button.question.answer.equals(answerValue)) {

                button.question.answer = null;

            } else {

                button.question.answer = answerValue;
            }

        } else if (button.question.type.equals("SELECT_MULTIPLE")) {

            if (button.question.answer == null) {

                button.question.answer = answerValue;

            } else {

                List<String> currentAnswers = new ArrayList<>(Arrays.asList(button.question.answer.split(",")));

                if (currentAnswers.contains(answerValue)) {
                    currentAnswers.remove(answerValue);
                } else {
                    currentAnswers.add(answerValue);
                }

                if (currentAnswers.size() == 0) {

                    button.question.answer = null;

                } else {

                    button.question.answer = TextUtils.join(",", currentAnswers);
                }
            }

        }

        // Rebinding is what updates the checked styling, since the tapped buttons are not restyled
        // here.
        notifyDataSetChanged();
    }


}
