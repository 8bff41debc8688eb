/*
 * Builds the add/edit form for one classnote, filling it from a Classnote passed in the intent or
 * leaving it empty for a new note, and returns the edited note to the caller. The current type is
 * held in classnoteContentType: updateSegments checks the matching radio button,
 * setClassnoteContentType reads a tapped button back into it, and segmentChanged restyles the
 * buttons and shows or hides rows for that type and user role. Due and set dates are held as
 * seconds at local noon in dueDateTimestamp and setDateTimestamp, which the date pickers, clear
 * buttons and form filling keep on that basis. Saving checks the fields in a fixed order, sends an
 * add or update request with a string map, and finishes with the note and an UpdateType; deleting
 * does the same after a confirmation dialog.
 */
package com.zenmevel.epraise;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.Classnote;
import com.zenmevel.epraise.model.Group;
import com.zenmevel.epraise.model.GroupType;
import com.zenmevel.epraise.model.OnlineSubmissionType;
import com.zenmevel.epraise.model.SelectOption;
import com.zenmevel.epraise.model.UpdateType;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * setupView and updateView override the parent's versions and call super only after their own
 * work, so every view field below is assigned before the parent's step runs.
 */
public class ClassnoteActivity extends LoggedInActivity implements APIResponseInterface {

    /**
     * Supplied by the caller as a Serializable extra; read without a null check on the teacher
     * paths, so a teacher must always arrive with a group.
     */
    private Group group;
    /**
     * Null means a new note is being added; non-null switches the form, menu title and save
     * request to editing.
     */
    private Classnote classnote;
    /**
     * Constant names double as the type strings: valueOf reads classnote.type, and toString is
     * sent as the "type" field on save.
     */
    private ClassnoteContentType classnoteContentType;
    /**
     * Remembers which row opened TableSelectActivity, because every pick uses request code 0 and
     * onActivityResult routes the chosen label by this field alone.
     */
    private ClassnoteField currentField;

    private LinearLayout dueDateLinearLayout;
    private LinearLayout setDateLinearLayout;
    private LinearLayout subjectLinearLayout;
    private LinearLayout classnoteSegmentControlLinearLayout;
    private EditText classnoteContentEditText;
    private TextView classnoteSubjectTextView;
    private EditText classnoteTopicEditText;
    private TextView classnoteSubmissionTextView;
    private LinearLayout classnoteSubmissionLinearLayout;
    private RadioGroup segmentControl;
    private RadioButton homeworkSegmentOption;
    private RadioButton classworkSegmentOption;
    private RadioButton planningSegmentOption;
    private RadioButton coverWorkSegmentOption;
    private RadioButton otherSegmentOption;
    private TextView classnoteSetLabelTextView;
    private TextView dueDateTextView;
    private TextView setDateTextView;
    private Button clearDueDateButton;
    private Button clearSetDateButton;
    private Button deleteClassnoteButton;
    /**
     * Both calendars only seed the day each date picker opens on; they are not sent on save.
     */
    private Calendar classnoteDueCalendar;
    private Calendar classnoteSetCalendar;
    /**
     * Seconds since the epoch at local noon of the chosen due day; 0 means no due date, which
     * blocks saving homework or classwork.
     */
    private int dueDateTimestamp;
    /**
     * Same basis as dueDateTimestamp, but an empty set date means midday today rather than 0.
     */
    private int setDateTimestamp;

    private DatePickerDialog.OnDateSetListener dueDateInputListener;
    private DatePickerDialog.OnDateSetListener setDateInputListener;

    /**
     * PE has no radio button; it arrives only through classnote.type and is written back when a
     * non-teacher saves.
     */
    private enum ClassnoteContentType {
        HW, CW, CO, PL, OT, PE
    }

    private enum ClassnoteField {
        subject, submissionType
    }

    @Override
    public void setupView() {
        Intent intent = getIntent();
        if (intent.hasExtra("group")) {
            group = (Group) intent.getSerializableExtra("group");
        }
        if (intent.hasExtra("classnote")) {
            classnote = (Classnote) intent.getSerializableExtra("classnote");
        }
        if (classnote == null) {
            classnoteContentType = ClassnoteContentType.HW;
        } else {
            // valueOf throws IllegalArgumentException if classnote.type matches no constant name,
            // so stored types must be exactly these names.
            classnoteContentType = ClassnoteContentType.valueOf(classnote.type);
        }

        setContentView(R.layout.classnote_add_view);
        dueDateLinearLayout = findViewById(R.id.classnoteDueLinearLayout);
        setDateLinearLayout = findViewById(R.id.classnoteSetLinearLayout);
        subjectLinearLayout = findViewById(R.id.classnoteSubjectLinearLayout);
        classnoteSegmentControlLinearLayout = findViewById(R.id.classnoteSegmentControlLinearLayout);
        classnoteContentEditText = findViewById(R.id.classnoteContentEditText);
        classnoteSubjectTextView = findViewById(R.id.classnoteSubjectTextView);
        classnoteTopicEditText = findViewById(R.id.classnoteTopicEditText);
        classnoteSubmissionTextView = findViewById(R.id.classnoteSubmissionTextView);
        classnoteSubmissionLinearLayout = findViewById(R.id.classnoteSubmissionLinearLayout);
        segmentControl = findViewById(R.id.classnoteSegmentControl);
        homeworkSegmentOption = findViewById(R.id.classnoteHomeworkSegment);
        classworkSegmentOption = findViewById(R.id.classnoteClassworkSegment);
        planningSegmentOption = findViewById(R.id.classnotePlanningSegment);
        coverWorkSegmentOption = findViewById(R.id.classnoteCoverWorkSegment);
        otherSegmentOption = findViewById(R.id.classnoteOtherSegment);
        dueDateTextView = findViewById(R.id.classnoteDueTextView);
        setDateTextView = findViewById(R.id.classnoteSetTextView);
        classnoteSetLabelTextView = findViewById(R.id.classnoteSetLabelTextView);
        clearDueDateButton = findViewById(R.id.classnoteClearDueDateButton);
        clearSetDateButton = findViewById(R.id.classnoteClearSetDateButton);
        deleteClassnoteButton = findViewById(R.id.classnoteDeleteButton);

        clearDueDateButton.setVisibility(View.INVISIBLE);
        clearSetDateButton.setVisibility(View.INVISIBLE);
        if (classnote != null) {
            deleteClassnoteButton.setVisibility(View.VISIBLE);
        } else {
            deleteClassnoteButton.setVisibility(View.GONE);
        }

        // Students never choose a type, so the segment row is hidden for them.
        if (EpraiseApp.user.type.equals("student")) {
            classnoteSegmentControlLinearLayout.setVisibility(View.GONE);
        }

        if (EpraiseApp.user.type.equals("teacher")) {
            // Dereferences group, so a teacher's intent must carry the group extra.
            classnoteSubjectTextView.setText(group.subject);
        }

        // Matches the save rule further down: a teacher adding to a group with a non-zero id
        // always sends group.subject, so the subject picker is hidden.
        if (EpraiseApp.user.type.equals("teacher") && classnote == null && group.id != 0) {
            subjectLinearLayout.setVisibility(View.GONE);
        }

        if (EpraiseApp.user.type.equals("student")) {
            classnoteSubmissionLinearLayout.setVisibility(View.GONE);
        }

        deleteClassnoteButton.setTransformationMethod(null);
        // Created before the fill step below, because both populateClassnoteForm and
        // emptyClassnoteForm set these calendars.
        classnoteDueCalendar = Calendar.getInstance();
        classnoteSetCalendar = Calendar.getInstance();

        setTitle("Classnotes");

        // The form is filled before updateSegments has attached any check listener, so the radio
        // check in emptyClassnoteForm triggers no type change or updateData call.
        if (classnote != null) {
            populateClassnoteForm();
        } else {
            emptyClassnoteForm();
        }

        dueDateInputListener = new DatePickerDialog.OnDateSetListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so 1 is added for display; a picked day 9 in month
                // index 0 shows as "9/1/" followed by the year.
                dueDateTextView.setText(dayOfMonth + "/" + (monthOfYear + 1) + '/' + year);
                // Fixing the hour at 12 keeps this equal to the noon values from
                // Util.getMiddayCurrentDay and populateClassnoteForm, so a due date on the set day
                // compares as equal, not earlier.
                GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth, 12, 0);
                dueDateTimestamp = (int) (calendar.getTimeInMillis() / 1000);
                // Only the text and timestamp change here; classnoteDueCalendar keeps its earlier
                // value, so the picker reopens on the day set by the fill or clear step.
                clearDueDateButton.setVisibility(View.VISIBLE);
            }
        };

        setDateInputListener = new DatePickerDialog.OnDateSetListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                setDateTextView.setText(dayOfMonth + "/" + (monthOfYear + 1) + '/' + year);
                GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth, 12, 0);
                // The set timestamp is at local noon too, the same basis the due-before-set check
                // relies on.
                setDateTimestamp = (int) (calendar.getTimeInMillis() / 1000);
                clearSetDateButton.setVisibility(View.VISIBLE);
            }
        };

        dueDateTextView.setOnClickListener(view -> showDueDatePicker());

        setDateTextView.setOnClickListener(view -> showSetDatePicker());

        // The button is visible only when classnote is non-null, which the positive action below
        // relies on when it reads classnote.id.
        deleteClassnoteButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(ClassnoteActivity.this);
            builder.setMessage("Are you sure you want to delete this note?");
            builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                Map<String, String> data = new HashMap<>();
                data.put("note", String.valueOf(classnote.id));
                // The request is issued and the activity finishes right after it, so the caller
                // learns of the deletion through the result intent, not through a reply handled
                // here.
                api.request("delete_classnote", data, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("classnote", classnote);
                resultIntent.putExtra("updateType", UpdateType.delete);
                setResult(RESULT_OK, resultIntent);
                finish();

                dialogInterface.dismiss();
            });
            builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
            builder.show();
        });

        // These steps run after the form is populated. For a teacher they replace only a type whose
        // segment is hidden: with homework and cover both disabled the result is PL, and with only
        // cover disabled a cover type becomes HW.
        if (EpraiseApp.user.type.equals("teacher")) {
            if (!EpraiseApp.user.school.enable_homework) {
                homeworkSegmentOption.setVisibility(View.GONE);
                classworkSegmentOption.setVisibility(View.GONE);
                if (classnoteContentType != ClassnoteContentType.HW && classnoteContentType != ClassnoteContentType.CW) {
                    // A type whose segment still shows is kept.
                } else if (!EpraiseApp.user.school.enable_cover) {
                    classnoteContentType = ClassnoteContentType.PL;
                } else if (EpraiseApp.user.school.enable_cover) {
                    classnoteContentType = ClassnoteContentType.CO;
                }
                // Re-checks the radio for the type just chosen and restyles it, with the listener
                // detached during the check.
                updateSegments();
            }
            if (!EpraiseApp.user.school.enable_cover) {
                coverWorkSegmentOption.setVisibility(View.GONE);
                if (classnoteContentType != ClassnoteContentType.CO) {
                    // A type whose segment still shows is kept.
                } else if (!EpraiseApp.user.school.enable_homework) {
                    classnoteContentType = ClassnoteContentType.PL;
                } else if (EpraiseApp.user.school.enable_homework) {
                    classnoteContentType = ClassnoteContentType.HW;
                }
                updateSegments();
            }
        }

        // Called last so the parent's setup sees the finished form and the type settled above.
        super.setupView();
    }

    @Override
    public void updateView() {
        // Re-applies the stored type to the radio group and styling; onActivityResult goes through
        // here after each selection returns.
        updateSegments();
        super.updateView();
    }

    void updateSegments() {
        // The listener is removed before the radio button is checked below, so the programmatic
        // check does not fire setClassnoteContentType and updateData. It is attached again after
        // the check, so only the user's taps trigger it.
        segmentControl.setOnCheckedChangeListener(null);

        // PE and HW both fall to the default branch and check the homework button, while
        // classnoteContentType itself stays unchanged.
        switch (classnoteContentType) {
            case CW:
                classworkSegmentOption.setChecked(true);
                break;
            case CO:
                coverWorkSegmentOption.setChecked(true);
                break;
            case PL:
                planningSegmentOption.setChecked(true);
                break;
            case OT:
                otherSegmentOption.setChecked(true);
                break;
            default:
                homeworkSegmentOption.setChecked(true);
                break;
        }
        // On a tap the order matters: the new type is read first, then the styling uses it, then
        // updateData(false) runs.
        segmentControl.setOnCheckedChangeListener((RadioGroup radioGroup, int checkedId) -> {
            setClassnoteContentType();
            segmentChanged();
            updateData(false);
        });
        // Styles the form for the current type even when no tap happened, as after setupView or a
        // returning selection.
        segmentChanged();
    }

    void setClassnoteContentType() {
        // Maps the checked button id back to a type; any other id, including -1 when nothing is
        // checked, gives HW.
        switch (segmentControl.getCheckedRadioButtonId()) {
            case R.id.classnoteClassworkSegment:
                classnoteContentType = ClassnoteContentType.CW;
                break;
            case R.id.classnoteCoverWorkSegment:
                classnoteContentType = ClassnoteContentType.CO;
                break;
            case R.id.classnotePlanningSegment:
                classnoteContentType = ClassnoteContentType.PL;
                break;
            case R.id.classnoteOtherSegment:
                classnoteContentType = ClassnoteContentType.OT;
                break;
            default:
                classnoteContentType = ClassnoteContentType.HW;
                break;
        }
    }

    void segmentChanged() {
        int buttonForegroundColor;
        // Each case paints its own button white on its own background and the other four in that
        // type's colour on the inactive background. Due date shows only for CW and HW, the
        // submission row shows only for a teacher on CW or HW, and the set date row is hidden for
        // students on CW, OT and HW and never shown again here. PE matches no case, so nothing
        // changes for it.
        switch (classnoteContentType) {
            case CW:
                buttonForegroundColor = getResources().getColor(R.color.color_classnote_cw);
                classworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_classwork);
                classworkSegmentOption.setTextColor(getResources().getColor(R.color.color_white));
                homeworkSegmentOption.setTextColor(buttonForegroundColor);
                homeworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                planningSegmentOption.setTextColor(buttonForegroundColor);
                planningSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                coverWorkSegmentOption.setTextColor(buttonForegroundColor);
                coverWorkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                otherSegmentOption.setTextColor(buttonForegroundColor);
                otherSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                dueDateLinearLayout.setVisibility(View.VISIBLE);
                if (EpraiseApp.user.type.equals("teacher")) {
                    classnoteSubmissionLinearLayout.setVisibility(View.VISIBLE);
                }
                if (EpraiseApp.user.type.equals("student")) {
                    setDateLinearLayout.setVisibility(View.GONE);
                }
                classnoteSetLabelTextView.setText("Set");
                setDateTextView.setHint("available today");
                break;
            case CO:
                buttonForegroundColor = getResources().getColor(R.color.color_classnote_co);
                coverWorkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_cover);
                coverWorkSegmentOption.setTextColor(getResources().getColor(R.color.color_white));
                homeworkSegmentOption.setTextColor(buttonForegroundColor);
                homeworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                classworkSegmentOption.setTextColor(buttonForegroundColor);
                classworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                planningSegmentOption.setTextColor(buttonForegroundColor);
                planningSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                otherSegmentOption.setTextColor(buttonForegroundColor);
                otherSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                dueDateLinearLayout.setVisibility(View.GONE);
                classnoteSubmissionLinearLayout.setVisibility(View.GONE);
                // Selecting CO, PL or OT resets the submission text to "In class", and it stays so
                // if the user then switches back to HW or CW, so the saved type falls back to "".
                classnoteSubmissionTextView.setText("In class");
                classnoteSetLabelTextView.setText("Date");
                setDateTextView.setHint("today");
                break;
            case PL:
                buttonForegroundColor = getResources().getColor(R.color.color_classnote_pl);
                planningSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_planning);
                planningSegmentOption.setTextColor(getResources().getColor(R.color.color_white));
                homeworkSegmentOption.setTextColor(buttonForegroundColor);
                homeworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                classworkSegmentOption.setTextColor(buttonForegroundColor);
                classworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                coverWorkSegmentOption.setTextColor(buttonForegroundColor);
                coverWorkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                otherSegmentOption.setTextColor(buttonForegroundColor);
                otherSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                dueDateLinearLayout.setVisibility(View.GONE);
                classnoteSubmissionLinearLayout.setVisibility(View.GONE);
                classnoteSubmissionTextView.setText("In class");
                classnoteSetLabelTextView.setText("Date");
                setDateTextView.setHint("today");
                break;
            case OT:
                buttonForegroundColor = getResources().getColor(R.color.color_classnote_ot);
                otherSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_other);
                otherSegmentOption.setTextColor(getResources().getColor(R.color.color_white));
                homeworkSegmentOption.setTextColor(buttonForegroundColor);
                homeworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                classworkSegmentOption.setTextColor(buttonForegroundColor);
                classworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                planningSegmentOption.setTextColor(buttonForegroundColor);
                planningSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                coverWorkSegmentOption.setTextColor(buttonForegroundColor);
                coverWorkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                dueDateLinearLayout.setVisibility(View.GONE);
                if (EpraiseApp.user.type.equals("student")) {
                    setDateLinearLayout.setVisibility(View.GONE);
                }
                classnoteSubmissionLinearLayout.setVisibility(View.GONE);
                classnoteSubmissionTextView.setText("In class");
                classnoteSetLabelTextView.setText("Date");
                setDateTextView.setHint("today");
                break;
            case HW:
                buttonForegroundColor = getResources().getColor(R.color.color_classnote_hw);
                homeworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_homework);
                homeworkSegmentOption.setTextColor(getResources().getColor(R.color.color_white));
                classworkSegmentOption.setTextColor(buttonForegroundColor);
                classworkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                planningSegmentOption.setTextColor(buttonForegroundColor);
                planningSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                coverWorkSegmentOption.setTextColor(buttonForegroundColor);
                coverWorkSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                otherSegmentOption.setTextColor(buttonForegroundColor);
                otherSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
                dueDateLinearLayout.setVisibility(View.VISIBLE);
                if (EpraiseApp.user.type.equals("teacher")) {
                    classnoteSubmissionLinearLayout.setVisibility(View.VISIBLE);
                }
                if (EpraiseApp.user.type.equals("student")) {
                    setDateLinearLayout.setVisibility(View.GONE);
                }
                classnoteSetLabelTextView.setText("Set");
                setDateTextView.setHint("available today");
                break;
        }
    }

    void emptyClassnoteForm() {
        // Checks whichever button is the first child in the layout; the type itself stays at the
        // HW set in setupView.
        segmentControl.check(segmentControl.getChildAt(0).getId());
        // getMiddayCurrentDay is used as seconds here and multiplied to milliseconds, so both
        // pickers open on today.
        classnoteDueCalendar.setTimeInMillis(Util.getMiddayCurrentDay() * 1000L);
        classnoteSetCalendar.setTimeInMillis(Util.getMiddayCurrentDay() * 1000L);
        // An empty set date defaults to midday today, the lower bound the due-date check compares
        // against.
        setDateTimestamp = Util.getMiddayCurrentDay();
        // No due date yet, so saving HW or CW fails with "Missing due date" until one is picked.
        dueDateTimestamp = 0;
        deleteClassnoteButton.setVisibility(View.GONE);
    }

    void populateClassnoteForm() {
        if (classnote.subject != "") {
            classnoteSubjectTextView.setText(classnote.subject);
        }
        if (classnote.topic != "") {
            classnoteTopicEditText.setText(classnote.topic);
        }
        classnoteContentEditText.setText(classnote.content);
        // A due_date of 0 or less is treated as no due date; multiplying by 1000L keeps the
        // milliseconds in long arithmetic.
        if (classnote.due_date > 0) {
            classnoteDueCalendar.setTimeInMillis(classnote.due_date * 1000L);
            GregorianCalendar calendar = new GregorianCalendar(classnoteDueCalendar.get(Calendar.YEAR),
                    classnoteDueCalendar.get(Calendar.MONTH),
                    classnoteDueCalendar.get(Calendar.DAY_OF_MONTH), 12, 0);
            // Rebuilt at noon of the due day, as the picker listeners and clearSetDate do, so
            // validation in onOptionsItemSelected compares it with setDateTimestamp on one basis.
            dueDateTimestamp = (int) (calendar.getTimeInMillis() / 1000);
        } else {
            // With no stored due date the picker opens on today and dueDateTimestamp keeps its
            // value, which is 0 when nothing else has set it.
            classnoteDueCalendar.setTimeInMillis(Util.getMiddayCurrentDay() * 1000L);
        }
        if (classnote.set_date > 0) {
            // Appending "000" and parsing multiplies by 1000 for positive values: a set_date of
            // 1700 becomes 1700000 milliseconds.
            classnoteSetCalendar.setTimeInMillis(Long.parseLong(classnote.set_date + "000"));
            GregorianCalendar calendar = new GregorianCalendar(classnoteSetCalendar.get(Calendar.YEAR),
                    classnoteSetCalendar.get(Calendar.MONTH),
                    classnoteSetCalendar.get(Calendar.DAY_OF_MONTH), 12, 0);
            // Like the due date, this becomes noon of the set day, so due and set stay on the same
            // basis for the due-before-set check.
            setDateTimestamp = (int) (calendar.getTimeInMillis() / 1000);
        } else {
            // The set timestamp keeps its field value in this branch; only the picker's starting
            // day is set to today.
            classnoteSetCalendar.setTimeInMillis(Util.getMiddayCurrentDay() * 1000L);
        }
        // Text and clear buttons are set only for stored dates, so empty dates keep their hints
        // and hidden clear buttons.
        if (classnote.due_date > 0) {
            dueDateTextView.setText(Util.formatDateInt(classnote.due_date, "dd/MM/yyyy"));
            clearDueDateButton.setVisibility(View.VISIBLE);
        }
        if (classnote.set_date > 0) {
            setDateTextView.setText(Util.formatDateInt(classnote.set_date, "dd/MM/yyyy"));
            clearSetDateButton.setVisibility(View.VISIBLE);
        }
        if (classnote.getOnlineSubmissionTypeAlias() != "") {
            classnoteSubmissionTextView.setText(classnote.getOnlineSubmissionTypeAlias());
        }
    }

    void showDueDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(this, dueDateInputListener,
                classnoteDueCalendar.get(Calendar.YEAR), classnoteDueCalendar.get(Calendar.MONTH),
                classnoteDueCalendar.get(Calendar.DAY_OF_MONTH));
        // create() builds the dialog so getButton returns the buttons for recolouring before show;
        // without it they are not yet there.
        dialog.create();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        dialog.show();
    }

    void showSetDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(this, setDateInputListener,
                classnoteSetCalendar.get(Calendar.YEAR), classnoteSetCalendar.get(Calendar.MONTH),
                classnoteSetCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.create();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        dialog.show();
    }

    /**
     * The View parameter fits a click handler signature and is not read; resetting the timestamp
     * to 0 makes a HW or CW save fail again until a new due date is picked.
     */
    public void clearDueDate(View view) {
        dueDateTextView.setText("");
        dueDateTimestamp = 0;
        classnoteDueCalendar.setTimeInMillis(Util.getMiddayCurrentDay() * 1000L);
        clearDueDateButton.setVisibility(View.INVISIBLE);
    }

    public void clearSetDate(View view) {
        setDateTextView.setText("");
        // Unlike the due date this goes back to midday today, not 0, keeping a baseline for the
        // due-before-set check.
        setDateTimestamp = Util.getMiddayCurrentDay();
        classnoteSetCalendar.setTimeInMillis(setDateTimestamp * 1000L);
        clearSetDateButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_top_menu, menu);
        // The first item of the inflated menu is the save action, titled "Save" when editing and
        // "Add" when creating.
        MenuItem item = menu.getItem(0);
        if (classnote != null) {
            item.setTitle("Save");
        } else {
            item.setTitle("Add");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays "" unless the submission text is exactly "File upload" or "Quiz"; "In class" and
        // anything else send an empty type.
        String onlineSubmissionType = "";
        // Checks run in order and only the first failure is shown: topic, description, a missing
        // due date for HW or CW, then a due date before the set date. With due at noon of a day
        // and set at noon of the next day, due is 86400 seconds smaller and the last check fails.
        if (classnoteTopicEditText.getText().toString().equals("")) {
            Util.showAlertDialog("Please enter a topic", "Error", this);
        } else if (classnoteContentEditText.getText().toString().equals("")) {
            Util.showAlertDialog("Please enter a description", "Error", this);
        } else if ((classnoteContentType == ClassnoteContentType.HW ||
                classnoteContentType == ClassnoteContentType.CW) && dueDateTimestamp == 0) {
            Util.showAlertDialog("Missing due date", "Error", this);
        } else if ((classnoteContentType == ClassnoteContentType.HW ||
                classnoteContentType == ClassnoteContentType.CW) && dueDateTimestamp < setDateTimestamp) {
            Util.showAlertDialog("Due date must be on or after set date", "Error", this);
        } else {
            Map<String, String> data = new HashMap<>();
            if (EpraiseApp.user.type.equals("teacher")) {
                // Group type decides which key identifies the target: an activity id, a tutor
                // group name, or otherwise a class id.
                if (group.type.equals(GroupType.ACTIVITY)) {
                    data.put("activity", String.valueOf(group.id));
                    data.put("subject", group.subject);
                } else if (group.type.equals(GroupType.TUTOR_GROUP)) {
                    data.put("tutor_group", group.name);
                    data.put("subject", classnoteSubjectTextView.getText().toString());
                } else {
                    data.put("class_id", String.valueOf(group.id));
                    data.put("subject", group.subject);
                }
            } else {
                // A non-teacher sends class id 0 and an empty tutor group, with the subject taken
                // from the picker text.
                data.put("class_id", String.valueOf(0));
                data.put("tutor_group", "");
                data.put("subject", classnoteSubjectTextView.getText().toString());
            }
            // Both branches put "subject" again, so this step decides the subject sent, whatever
            // was put above for it.
            if (EpraiseApp.user.type.equals("teacher") && classnote == null && group.id != 0) {
                data.put("subject", group.subject);
            } else {
                data.put("subject", classnoteSubjectTextView.getText().toString());
            }
            data.put("type", classnoteContentType.toString());
            data.put("due_date", String.valueOf(dueDateTimestamp));
            data.put("set_date", String.valueOf(setDateTimestamp));
            data.put("topic", classnoteTopicEditText.getText().toString());
            data.put("content", classnoteContentEditText.getText().toString());

            if (classnoteSubmissionTextView.getText().toString().equals("File upload")) {
                onlineSubmissionType = "file_upload";
            } else if (classnoteSubmissionTextView.getText().toString().equals("Quiz")) {
                onlineSubmissionType = "quiz";
            }
            data.put("online_submission_type", onlineSubmissionType);
            UpdateType updateType;
            if (classnote != null) {
                data.put("note", String.valueOf(classnote.id));
                // Edits carry the note id and the existing attachment value; online_submission_id
                // is sent only while the submission text reads "Quiz".
                data.put("attachment", String.valueOf(classnote.attachment));
                if (classnoteSubmissionTextView.getText().toString().equals("Quiz")) {
                    data.put("online_submission_id", String.valueOf(classnote.online_submission_id));
                }
                updateType = UpdateType.update;
                api.request("update_classnote", data, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                // The local copy is updated after the request is issued so the caller gets the
                // edited values; a non-teacher's note is stored with type PE.
                classnote.type = EpraiseApp.user.type.equals("teacher") ? classnoteContentType.toString() : "PE";
                classnote.due_date = dueDateTimestamp;
                classnote.set_date = setDateTimestamp;
                classnote.topic = classnoteTopicEditText.getText().toString();
                classnote.subject = classnoteSubjectTextView.getText().toString();
                classnote.content = classnoteContentEditText.getText().toString();
                classnote.online_submission_type = classnoteSubmissionTextView.getText().toString().equals("File upload") ?
                        OnlineSubmissionType.file_upload :
                        classnoteSubmissionTextView.getText().toString().equals("Quiz") ?
                                OnlineSubmissionType.quiz : OnlineSubmissionType.none;
            } else {
                // For a new note classnote is still null here, so the result intent below carries
                // a null note and only the insert UpdateType.
                updateType = UpdateType.insert;
                api.request("add_classnote", data, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            }

            Intent intent = new Intent();
            intent.putExtra("classnote", classnote);
            intent.putExtra("updateType", updateType);
            setResult(RESULT_OK, intent);
            finish();
        }
        // Reached on validation failures as well, where the activity stays open with the error
        // dialog showing.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subject picks come from the "get_subjects" request and submission picks from a local
     * two-item list; both use request code 0. If the view matches neither id, currentField is null
     * and the enum switch throws NullPointerException.
     */
    public void prepareForSegueInput(View view) {
        setCurrentField(view.getId());
        ArrayList<String> options = new ArrayList<>();
        switch (currentField) {
            case subject:
                Intent intent = new Intent(ClassnoteActivity.this, TableSelectActivity.class);
                intent.putExtra("dataSourceRequest", "get_subjects");
                startActivityForResult(intent, 0);
                break;
            case submissionType:
                Intent intent1 = new Intent(ClassnoteActivity.this, TableSelectActivity.class);
                options.add("In class");
                options.add("File upload");
                intent1.putExtra("dataSourceLocal", options);
                startActivityForResult(intent1, 0);
                break;
        }
    }

    /**
     * Unknown view ids clear currentField so a stale field cannot receive a later result.
     */
    void setCurrentField(int viewId) {
        switch (viewId) {
            case R.id.classnoteSubjectTextView:
                currentField = ClassnoteField.subject;
                break;
            case R.id.classnoteSubmissionTextView:
                currentField = ClassnoteField.submissionType;
                break;
            default:
                currentField = null;
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only on RESULT_OK; the requestCode is not checked, since currentField alone
        // picks the row to update.
        if (resultCode == RESULT_OK) {
            Bundle res = data.getExtras();
            if (res != null && res.containsKey("selectedOption")) {
                SelectOption option = (SelectOption) res.get("selectedOption");
                if (currentField == ClassnoteField.subject) {
                    classnoteSubjectTextView.setText(option.label);
                } else if (currentField == ClassnoteField.submissionType) {
                    classnoteSubmissionTextView.setText(option.label);
                }
            }
        }
        // Runs on every return, including a cancel, so the segment styling is re-applied; for CO,
        // PL or OT that resets the submission text to "In class".
        updateView();
    }
}
