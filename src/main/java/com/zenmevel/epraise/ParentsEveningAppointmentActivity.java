/*
 * An Android screen lets a teacher, parent or student book, view, edit or cancel one parents'
 * evening appointment, or a teacher's break. It receives the evening and an optional existing
 * appointment as intent extras. reloadData redraws the form from them, and a per-role visibility
 * method reveals each field only once the fields before it are filled. Picker results arrive in
 * onActivityResult. The Done item or the delete button sets currentState and calls updateData,
 * which sends the matching API request. didReceiveAPIResponse returns the outcome to the calling
 * screen and finishes the activity.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.ParentsEvening;
import com.zenmevel.epraise.model.ParentsEveningAppointment;
import com.zenmevel.epraise.model.SelectOption;
import com.zenmevel.epraise.util.Util;
import com.zenmevel.epraise.views.TextViewWithHiddenValue;

import java.util.HashMap;
import java.util.Map;

public class ParentsEveningAppointmentActivity extends LoggedInActivity implements APIResponseInterface {

    /**
     * Drives which request updateData sends. loading turns into loaded on the first reloadData
     * with an existing appointment. saveAppointment and deleteAppointment are set just before a
     * forced updateData.
     */
    private enum CurrentState {
        loading, loaded, saveAppointment, deleteAppointment,
    }

    /**
     * BREAK is a teacher's blocked slot with no student or parent. APPOINTMENT is a meeting with a
     * student. The type changes which fields are shown and what the delete button and result
     * extras say.
     */
    private enum AppointmentType {
        APPOINTMENT, BREAK
    }

    private ParentsEvening parentsEvening;
    private ParentsEveningAppointment parentsEveningAppointment;
    /**
     * The content type whose update bookkeeping gates sending requests in updateData.
     */
    private final ContentType activeContentType = ContentType.parentsEveningAppointments;
    private CurrentState currentState;
    private AppointmentType appointmentType;

    /**
     * Stays null until onCreateOptionsMenu inflates the menu, so setDoneMenuItemEnabledStatus must
     * check for null.
     */
    private MenuItem doneMenuItem;

    private LinearLayout segmentControlLinearLayout;
    private RadioGroup segmentControl;
    private RadioButton breakSegmentOption;
    private RadioButton appointmentSegmentOption;
    private TextView bookingHintTextView;
    /**
     * Each TextViewWithHiddenValue shows a label and keeps the selected id in its value field. An
     * empty value means nothing is picked yet.
     */
    private TextViewWithHiddenValue studentSelectTextViewWithValue;
    private TextViewWithHiddenValue parentSelectTextViewWithValue;
    private EditText parentNameEditText;
    private TextViewWithHiddenValue teacherSelectTextViewWithValue;
    private EditText parentNoteEditText;
    private EditText teacherNoteEditText;
    private TextViewWithHiddenValue timeSelectTextViewWithValue;
    private Button deleteAppointmentButton;
    private LinearLayout studentLinearLayout;
    private LinearLayout parentLinearLayout;
    private LinearLayout parentNameLinearLayout;
    private LinearLayout teacherLinearLayout;
    private LinearLayout roomLinearLayout;
    private TextView roomTextView;
    private LinearLayout meetingLinkLinearLayout;
    private TextView meetingLinkTextView;
    private LinearLayout parentNoteLinearLayout;
    private LinearLayout teacherNoteLinearLayout;
    private LinearLayout timeLinearLayout;
    private ImageView studentDetailAvailableIndicator;
    private ImageView parentDetailAvailableIndicator;
    private ImageView teacherDetailAvailableIndicator;
    private ImageView timeDetailAvailableIndicator;
    private LinearLayout onlineAppointmentLinearLayout;
    private Switch onlineAppointmentSwitch;

    @Override
    public void setupView(){
        // The "parents_evening" extra must be present, because parentsEvening is dereferenced
        // further down without a null check.
        Intent intent = getIntent();
        if (intent.hasExtra("parents_evening")){
            this.parentsEvening = (ParentsEvening) intent.getSerializableExtra("parents_evening");
        }
        if (intent.hasExtra("appointment")){
            this.parentsEveningAppointment = (ParentsEveningAppointment) intent.getSerializableExtra("appointment");
        }
        // An existing appointment with an empty student_name is treated as a break, unless the
        // user is a student. Students never get the break layout.
        if (this.parentsEveningAppointment != null && this.parentsEveningAppointment.student_name.equals("") && !EpraiseApp.user.type.equals("student")) {
            this.appointmentType = ParentsEveningAppointmentActivity.AppointmentType.BREAK;
        } else {
            this.appointmentType = ParentsEveningAppointmentActivity.AppointmentType.APPOINTMENT;
        }
        this.currentState = ParentsEveningAppointmentActivity.CurrentState.loading;

        // Marks the content type as received before any request is made. From then on, updateData
        // only sends when requiresDataUpdateFor says so or when force is true, which the delete
        // button and Done item pass.
        dataUpdateReceivedFor(activeContentType);

        setContentView(R.layout.parents_evening_appointment_form);

        this.segmentControlLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentSegmentControlLayout);
        this.segmentControl = (RadioGroup) findViewById(R.id.parentsEveningAppointmentSegmentControl);
        this.appointmentSegmentOption = (RadioButton) findViewById(R.id.parentsEveningAppointmentBookStudentSegment);
        this.breakSegmentOption = (RadioButton) findViewById(R.id.parentsEveningAppointmentBookBreakSegmentOption);
        this.bookingHintTextView = (TextView) findViewById(R.id.parentsEveningAppointmentBookingHintTextView);
        this.studentLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentStudentSelectLinearLayout);
        this.studentSelectTextViewWithValue = (TextViewWithHiddenValue) findViewById(R.id.parentsEveningAppointmentStudentSelectTextView);
        this.parentLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentParentSelectLinearLayout);
        this.parentSelectTextViewWithValue = (TextViewWithHiddenValue) findViewById(R.id.parentSelect);
        this.parentNameLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentParentNameLinearLayout);
        this.parentNameEditText = (EditText) findViewById(R.id.parentsEveningAppointmentParentNameEditText);
        this.teacherLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentTeacherLinearLayout);
        this.roomLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentRoomLinearLayout);
        this.roomTextView = (TextView) findViewById(R.id.parentsEveningAppointmentRoomText);
        this.meetingLinkLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentMeetingLinkLinearLayout);
        this.meetingLinkTextView = (TextView) findViewById(R.id.parentsEveningAppointmentMeetingLinkText);
        this.teacherSelectTextViewWithValue = (TextViewWithHiddenValue) findViewById(R.id.parentsEveningAppointmentTeacherEditText);
        this.parentNoteLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentParentNoteLinearLayout);
        this.parentNoteEditText = (EditText) findViewById(R.id.parentsEveningAppointmentParentNoteEditText);
        this.teacherNoteLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentTeacherNoteLinearLayout);
        this.teacherNoteEditText = (EditText) findViewById(R.id.parentsEveningAppointmentTeacherNoteEditText);
        this.timeLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentAppointmentTimeLinearLayout);
        this.timeSelectTextViewWithValue = (TextViewWithHiddenValue) findViewById(R.id.parentsEveningAppointmentTimeEditText);
        this.deleteAppointmentButton = (Button) findViewById(R.id.parentsEveningAppointmentDeleteAppointmentButton);
        this.onlineAppointmentLinearLayout = (LinearLayout) findViewById(R.id.parentsEveningAppointmentOnlineAppointmentLinearLayout);
        this.onlineAppointmentSwitch = (Switch) findViewById(R.id.onlineAppointmentSwitch);
        this.studentDetailAvailableIndicator = (ImageView) findViewById(R.id.studentDetailAvailableIndicator);
        this.parentDetailAvailableIndicator = (ImageView) findViewById(R.id.parentDetailAvailableIndicator);
        this.teacherDetailAvailableIndicator = (ImageView) findViewById(R.id.teacherDetailAvailableIndicator);
        this.timeDetailAvailableIndicator = (ImageView) findViewById(R.id.timeDetailAvailableIndicator);

        // The online switch is pre-checked only for ATTENDEE_CHOICE evenings, where attendees pick
        // between online and in person. Other formats leave it unchecked.
        if (parentsEvening.format.equals("ATTENDEE_CHOICE") && parentsEveningAppointment != null && parentsEveningAppointment.online_appointment){
            this.onlineAppointmentSwitch.setChecked(true);
        }

        if (EpraiseApp.user.type.equals("teacher")){
            this.bookingHintTextView.setVisibility(View.GONE);
        }

        // The title follows the same split as the Done item's title. A read-only "Appointment
        // details" is shown when the evening no longer allows bookings for this user.
        if (this.parentsEveningAppointment !=  null) {
            if (!parentsEvening.allowBookingsForUser()) {
                this.setTitle("Appointment details");
            } else {
                this.setTitle("Edit appointment");
            }
        } else {
            this.setTitle("Book appointment");
        }

        // Listeners are attached after every view is bound, because the click handlers read the
        // other selection views.
        setTextViewListeners();

        super.setupView();
    }

    @Override
    public void updateView() {
        // The segment control is rebuilt on every view update, so the break option appears or
        // disappears as break counts and roles allow.
        updateSegments();

        super.updateView();
    }

    @Override
    public void updateData(boolean force){

        // Refreshes the form from the model first, so visibility and the Done state are correct
        // even when no request is sent. An emptied teacher note field is refilled here from the
        // stored note.
        reloadData();

        if (requiresDataUpdateFor(activeContentType) || force){
            Map<String, String> data = new HashMap<String, String>();
            // Delete sends only the appointment id. Save sends either a full booking, when no
            // appointment exists yet, or a small update of an existing one.
            if (this.currentState == ParentsEveningAppointmentActivity.CurrentState.deleteAppointment){
                data.put("appointment_id", String.valueOf(this.parentsEveningAppointment.id));
                api.request("delete_parents_evening_appointment", data, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                dataUpdateRequestedFor(activeContentType);
            } else if (this.currentState == ParentsEveningAppointmentActivity.CurrentState.saveAppointment){
                data.put("parents_evening", String.valueOf(this.parentsEvening.id));
                // start_time is the raw slot value from the time picker or the stored appointment,
                // not the HH:mm text shown.
                data.put("start_time", this.timeSelectTextViewWithValue.value);
                data.put("online_appointment", onlineAppointmentSwitch.isChecked() ? "1" : "0");

                if (this.parentsEveningAppointment == null) {
                    // Each role sends only the ids it picked. A user type outside these three
                    // cases sends just the evening, time and online flag.
                    switch (EpraiseApp.user.type) {
                        case "parent":
                            // The student and teacher pickers store compound values. Element 0
                            // goes out as the person's id, and element 1 as the class id.
                            data.put("student_id", this.studentSelectTextViewWithValue.dottedElementAt(0));
                            data.put("teacher_id", this.teacherSelectTextViewWithValue.dottedElementAt(0));
                            data.put("class_id", this.teacherSelectTextViewWithValue.dottedElementAt(1));
                            data.put("parent_note", this.parentNoteEditText.getText().toString());
                            break;
                        case "student":
                            data.put("teacher_id", this.teacherSelectTextViewWithValue.dottedElementAt(0));
                            data.put("class_id", this.teacherSelectTextViewWithValue.dottedElementAt(1));
                            // A parent value of "0" is the "Other" choice, and it is sent as
                            // "OTHER" with the typed parent_name. For example, the value "0" with
                            // the name typed as "Gran" sends parent_id=OTHER and parent_name=Gran.
                            String parentFinal = this.parentSelectTextViewWithValue.value.equals("0") ? "OTHER" : this.parentSelectTextViewWithValue.value;
                            data.put("parent_id", parentFinal);
                            data.put("parent_name", this.parentNameEditText.getText().toString());
                            break;
                        case "teacher":
                            // For teachers, the student picker's value carries the class, so
                            // class_id comes from element 1 of the student value rather than from
                            // a teacher pick.
                            data.put("student_id", this.studentSelectTextViewWithValue.dottedElementAt(0));
                            data.put("class_id", this.studentSelectTextViewWithValue.dottedElementAt(1));
                            data.put("parent_id", this.parentSelectTextViewWithValue.value);
                            data.put("parent_name", this.parentNameEditText.getText().toString());
                            data.put("teacher_note", this.teacherNoteEditText.getText().toString());
                            break;
                    }

                    data.put("online_appointment", onlineAppointmentSwitch.isChecked() ? "1" : "0");

                    api.request("book_parents_evening_appointment", data, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    dataUpdateRequestedFor(activeContentType);
                } else {
                    // An existing appointment can only change its time, its online flag and the
                    // note belonging to the user's own role.
                    data.put("appointment_id", String.valueOf(this.parentsEveningAppointment.id));
                    if (EpraiseApp.user.type.equals("parent")) {
                        data.put("parent_note", this.parentNoteEditText.getText().toString());
                    }
                    if (EpraiseApp.user.type.equals("teacher")) {
                        data.put("teacher_note", this.teacherNoteEditText.getText().toString());
                        // The teacher note is copied into the model now, so later reloads and the
                        // returned appointment keep the edited text.
                        this.parentsEveningAppointment.teacher_note = this.teacherNoteEditText.getText().toString();
                    }
                    api.request("update_parents_evening_appointment", data, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
                    dataUpdateRequestedFor(activeContentType);
                }
            }
        }

        super.updateData(force);
    }

    @Override
    public void didReceiveAPIResponse(String responseType, APIResponse value){
        // On success the activity always finishes. The result extras tell the caller whether to
        // add, replace or remove a row.
        if (value.status){
            Intent returnIntent = new Intent();
            switch (responseType){
                case "book_parents_evening_appointment":
                    returnIntent.putExtra("update_type", "add");
                    // currentType names the list the caller should refresh: "student" for
                    // appointments and "break" for breaks.
                    returnIntent.putExtra("currentType", this.appointmentType == ParentsEveningAppointmentActivity.AppointmentType.APPOINTMENT ? "student" : "break");
                    setResult(RESULT_OK, returnIntent);
                    break;
                case "update_parents_evening_appointment":
                    this.parentsEveningAppointment.parent_note = this.parentNoteEditText.getText().toString();
                    this.parentsEveningAppointment.teacher_note = this.teacherNoteEditText.getText().toString();
                    // Assumes the time value is numeric. The picker and reloadData only ever store
                    // integer start times there.
                    this.parentsEveningAppointment.start_time = Integer.parseInt(this.timeSelectTextViewWithValue.value);
                    returnIntent.putExtra("appointment", this.parentsEveningAppointment);
                    returnIntent.putExtra("update_type", "update");
                    setResult(RESULT_OK, returnIntent);
                    break;
                case "delete_parents_evening_appointment":
                    // For deletes, "appointment" carries only the id, while updates put the whole
                    // appointment under the same key. The caller must check update_type before
                    // reading it.
                    returnIntent.putExtra("appointment", this.parentsEveningAppointment.id);
                    returnIntent.putExtra("update_type", "delete");
                    returnIntent.putExtra("currentType", this.appointmentType == ParentsEveningAppointmentActivity.AppointmentType.APPOINTMENT ? "student" : "break");
                    setResult(RESULT_OK, returnIntent);
                    break;
            }
            this.finish();

        } else {
            // Any failure, including a failed delete, falls back to saveAppointment. The user can
            // then retry with Done, and reloadData re-enables the delete button and restores its
            // label.
            this.currentState = ParentsEveningAppointmentActivity.CurrentState.saveAppointment;
        }
        reloadData();
        super.didReceiveAPIResponse(responseType, value);
    }

     /**
      * Redraws the form from the model and the current picks. It is called from updateData, from
      * API responses and on every keystroke in the parent name field, so it must be safe to run
      * repeatedly.
      */
     void reloadData(){
        if (this.parentsEveningAppointment != null) {
            // The time is rewritten from the model on every reload. This is why onActivityResult
            // also stores a newly picked time into the appointment.
            this.timeSelectTextViewWithValue.value = String.valueOf(this.parentsEveningAppointment.start_time);
            this.timeSelectTextViewWithValue.setText(Util.formatDateInt(this.parentsEveningAppointment.start_time, "HH:mm"));
            // A stored parent of 0 means a free-text parent. The picker shows "Other" and the name
            // goes into the name field, which later turns the parent-name row visible.
            if (this.parentsEveningAppointment.parent == 0){
                this.parentSelectTextViewWithValue.setText("Other");
                this.parentNameEditText.setText(this.parentsEveningAppointment.parent_name);
                this.parentNameEditText.clearFocus();
            } else {
                this.parentSelectTextViewWithValue.setText(this.parentsEveningAppointment.parent_name);
            }

            if (this.appointmentType == ParentsEveningAppointmentActivity.AppointmentType.BREAK) {
                this.deleteAppointmentButton.setText("Cancel break");
            } else {
                this.deleteAppointmentButton.setText("Delete appointment");
                // Notes are copied from the model only while loading. Later reloads therefore keep
                // what the user has typed since.
                if (this.currentState == ParentsEveningAppointmentActivity.CurrentState.loading){
                    this.parentNoteEditText.setText(this.parentsEveningAppointment.parent_note);
                    this.teacherNoteEditText.setText(this.parentsEveningAppointment.teacher_note);
                }

                if (this.teacherNoteEditText.getText().toString().equals("")) {
                    this.teacherNoteEditText.setText(this.parentsEveningAppointment.teacher_note);
                }

                // The light blue background marks a field as read-only for this role: the parent
                // note for non-parents, and the teacher note for non-teachers.
                if (!EpraiseApp.user.type.equals("parent")) {
                    this.parentNoteEditText.setBackgroundResource(R.color.color_blue_very_very_very_light);
                }

                if (!EpraiseApp.user.type.equals("teacher")) {
                    this.teacherNoteEditText.setBackgroundResource(R.color.color_blue_very_very_very_light);
                }

                // For an existing appointment, the teacher, student and parent are fixed. Their
                // values are filled from the model, and their pickers are hidden behind disabled
                // styling with the detail arrows removed.
                this.teacherSelectTextViewWithValue.setText(this.parentsEveningAppointment.teacher_name);
                this.teacherSelectTextViewWithValue.value = String.valueOf(this.parentsEveningAppointment.teacher);
                this.teacherSelectTextViewWithValue.setBackgroundResource(R.color.color_blue_very_very_very_light);
                this.teacherDetailAvailableIndicator.setVisibility(View.GONE);

                this.studentSelectTextViewWithValue.setText(this.parentsEveningAppointment.student_name);
                this.studentSelectTextViewWithValue.value = String.valueOf(this.parentsEveningAppointment.student);
                this.studentSelectTextViewWithValue.setBackgroundResource(R.color.color_blue_very_very_very_light);
                this.studentDetailAvailableIndicator.setVisibility(View.GONE);

                this.parentSelectTextViewWithValue.value = String.valueOf(this.parentsEveningAppointment.parent);
                this.parentSelectTextViewWithValue.setBackgroundResource(R.color.color_blue_very_very_very_light);
                this.parentDetailAvailableIndicator.setVisibility(View.GONE);
                this.parentNameEditText.setBackgroundResource(R.color.color_blue_very_very_very_light);
                // TYPE_NULL stops the keyboard from editing the stored parent name.
                this.parentNameEditText.setInputType(InputType.TYPE_NULL);
            }

            // The move to loaded happens only once, so the note fields are seeded from the model
            // just the first time.
            if (this.currentState == ParentsEveningAppointmentActivity.CurrentState.loading) {
                this.currentState = ParentsEveningAppointmentActivity.CurrentState.loaded;
            }
        }

        // Only the three known roles get a visibility layout. Any other type leaves the layout's
        // default visibility.
        switch(EpraiseApp.user.type){
            case "teacher":
                this.setVisibleTeacherInputs();
                break;
            case "parent":
                this.setVisibleParentInputs();
                break;
            case "student":
                this.setVisibleStudentInputs();
                break;
        }

        // Runs after the visibility pass so the delete button and Done item reflect the picks just
        // applied. The booking hint comes from the evening.
        this.setDeleteAppointmentButtonDisplay();
        this.setDoneMenuItemEnabledStatus();
        this.bookingHintTextView.setText(parentsEvening.booking_hint);
    }

     void updateSegments(){
        // The listener is removed before the radio buttons are re-added and checked. Otherwise
        // setChecked would fire segmentChanged and wipe the user's selections on every redraw.
        this.segmentControl.removeAllViews();
        this.segmentControl.setOnCheckedChangeListener(null);

        this.appointmentSegmentOption.setText("Student");
        this.segmentControl.addView(appointmentSegmentOption);

        // Breaks are offered only to teachers making a new entry while under the evening's break
        // limit. For example, with max_breaks 2 and breaks_booked 2, no Break option appears.
        if (EpraiseApp.user.type.equals("teacher") && parentsEvening.breaks_booked < parentsEvening.max_breaks && this.parentsEveningAppointment == null) {
            this.breakSegmentOption.setText("Break");
            this.segmentControl.addView(breakSegmentOption);
        }

        if (this.appointmentType ==  ParentsEveningAppointmentActivity.AppointmentType.APPOINTMENT) {
            this.appointmentSegmentOption.setChecked(true);
        } else {
            this.breakSegmentOption.setChecked(true);
        }

        // A user tap switches the type, clears the picks, then calls updateData(false) to redraw
        // without forcing a request.
        this.segmentControl.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                segmentChanged();
                updateData(false);
            }
        });

        // With only the Student option present there is nothing to choose, so the whole segment
        // row is hidden.
        if (this.segmentControl.getChildCount() > 1){
            this.segmentControlLinearLayout.setVisibility(View.VISIBLE);
        } else {
            this.segmentControlLinearLayout.setVisibility(View.GONE);
        }
    }

    void setDeleteAppointmentButtonDisplay() {
        // The button starts hidden and disabled, and is revealed only when every condition below
        // holds.
        this.deleteAppointmentButton.setEnabled(false);
        this.deleteAppointmentButton.setVisibility(View.GONE);
        // Deleting needs an existing appointment on an evening still open for this user. A student
        // may delete only appointments whose booked_by is "s".
        if (
            this.parentsEveningAppointment != null &&
            (
                parentsEvening.allowBookingsForUser() &&
                (
                    !EpraiseApp.user.type.equals("student") ||
                    (this.parentsEveningAppointment.booked_by.equals("s"))
                )
            )
        ) {
            this.deleteAppointmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling the button right away prevents a second delete request while the
                    // first is in flight.
                    deleteAppointmentButton.setEnabled(false);
                    deleteAppointmentButton.setBackground(Util.getColoredBackgroundRadiusDrawable(getBaseContext(), R.color.color_grey));
                    if (appointmentType == ParentsEveningAppointmentActivity.AppointmentType.BREAK){
                        deleteAppointmentButton.setText("Cancelling...");
                    } else {
                        deleteAppointmentButton.setText("Deleting...");
                    }
                    currentState = ParentsEveningAppointmentActivity.CurrentState.deleteAppointment;
                    updateData(true);
                }
            });

            this.deleteAppointmentButton.setVisibility(View.VISIBLE);
            this.deleteAppointmentButton.setEnabled(true);
        }
    }

     /**
      * Teacher layout. A break needs only a time. An appointment reveals the parent after a
      * student is picked, the time after a parent, and the teacher note after the time.
      */
     void setVisibleTeacherInputs(){
        if (this.appointmentType ==  ParentsEveningAppointmentActivity.AppointmentType.BREAK) {
            this.studentLinearLayout.setVisibility(View.GONE);
            this.parentLinearLayout.setVisibility(View.GONE);
            this.parentNameLinearLayout.setVisibility(View.GONE);
            this.teacherLinearLayout.setVisibility(View.GONE);
            this.roomLinearLayout.setVisibility(View.GONE);
            this.meetingLinkLinearLayout.setVisibility(View.GONE);
            this.parentNoteLinearLayout.setVisibility(View.GONE);
            this.teacherNoteLinearLayout.setVisibility(View.GONE);
            this.timeLinearLayout.setVisibility(View.VISIBLE);
            this.onlineAppointmentLinearLayout.setVisibility(View.GONE);
        } else {
            this.teacherLinearLayout.setVisibility(View.GONE);
            this.studentLinearLayout.setVisibility(View.VISIBLE);
            this.roomLinearLayout.setVisibility(View.GONE);
            this.meetingLinkLinearLayout.setVisibility(View.GONE);
            this.parentNoteLinearLayout.setVisibility(View.GONE);
            this.teacherNoteLinearLayout.setVisibility(View.GONE);

            this.onlineAppointmentLinearLayout.setVisibility(View.GONE);
            if (this.parentsEvening.format.equals("ATTENDEE_CHOICE")){
                this.onlineAppointmentLinearLayout.setVisibility(View.VISIBLE);
            }

            // An empty student value hides the parent row, because the parent picker queries
            // parents by the selected student's id.
            if (this.studentSelectTextViewWithValue.value.equals("")){
                this.parentLinearLayout.setVisibility(View.GONE);
            } else {
                this.parentLinearLayout.setVisibility(View.VISIBLE);
            }

            // This matches on the displayed label, not the value. The "Other" text set by
            // reloadData or a picker result is what reveals the free-text name row.
            if (this.parentSelectTextViewWithValue.getText().toString().equals("Other")){
                this.parentNameLinearLayout.setVisibility(View.VISIBLE);
            } else {
                this.parentNameLinearLayout.setVisibility(View.GONE);
            }

            // Teachers only see a parent's note on an existing appointment, and never for a new
            // booking.
            if (this.parentsEvening.enable_parent_notes && this.parentsEveningAppointment != null) {
                this.parentNoteLinearLayout.setVisibility(View.VISIBLE);
            } else {
                this.parentNoteLinearLayout.setVisibility(View.GONE);
            }

            if (this.parentsEveningAppointment != null) {
                // The parent note is shown read-only to teachers. Both the input type and touch
                // focus are switched off.
                this.parentNoteEditText.setInputType(InputType.TYPE_NULL);
                this.parentNoteEditText.setFocusableInTouchMode(false);
            }

            if (
                    (
                            !this.studentSelectTextViewWithValue.value.equals("")
                            && this.parentIsSet()
                            && !this.timeSelectTextViewWithValue.value.equals("")
                    )
            ) {
                this.teacherNoteLinearLayout.setVisibility(View.VISIBLE);
            } else {
                this.teacherNoteLinearLayout.setVisibility(View.GONE);
            }

            if (
                (!this.studentSelectTextViewWithValue.value.equals("") && this.parentIsSet())
            ) {
                this.timeLinearLayout.setVisibility(View.VISIBLE);
            } else {
                this.timeLinearLayout.setVisibility(View.GONE);
            }

            // The room is shown for any non-online-only format once the appointment has a
            // non-empty room. The meeting link below follows the same rule for non-in-person
            // formats.
            if (!this.parentsEvening.format.equals("ONLINE_ONLY") && this.parentsEveningAppointment != null && !"".equals(this.parentsEveningAppointment.room)){
                this.roomTextView.setBackgroundResource(R.color.color_blue_very_very_very_light);
                this.roomTextView.setText(this.parentsEveningAppointment.room);
                this.roomLinearLayout.setVisibility(View.VISIBLE);
            }

            if (!this.parentsEvening.format.equals("IN_PERSON_ONLY") && this.parentsEveningAppointment != null && !"".equals(this.parentsEveningAppointment.meeting_link)){
                this.meetingLinkTextView.setBackgroundResource(R.color.color_blue_very_very_very_light);
                this.meetingLinkTextView.setText(this.parentsEveningAppointment.meeting_link);
                this.meetingLinkLinearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

     /**
      * Parent layout. The student row is always visible, the teacher row appears after a student
      * is picked, and the time row appears after both.
      */
     void setVisibleParentInputs(){
        this.studentLinearLayout.setVisibility(View.VISIBLE);
        this.parentLinearLayout.setVisibility(View.GONE);
        this.parentNameLinearLayout.setVisibility(View.GONE);
        this.roomLinearLayout.setVisibility(View.GONE);
        this.meetingLinkLinearLayout.setVisibility(View.GONE);
        this.teacherNoteLinearLayout.setVisibility(View.GONE);

        this.onlineAppointmentLinearLayout.setVisibility(View.GONE);
        if (this.parentsEvening.format.equals("ATTENDEE_CHOICE")){
            this.onlineAppointmentLinearLayout.setVisibility(View.VISIBLE);
        }

        // The parent note is shown only while bookings are open and notes are enabled, once both a
        // student and a time are set.
        if (this.parentsEvening.allowBookingsForUser() && this.parentsEvening.enable_parent_notes && !this.studentSelectTextViewWithValue.value.equals("") && !this.timeSelectTextViewWithValue.value.equals("")) {
            this.parentNoteLinearLayout.setVisibility(View.VISIBLE);
        } else {
            this.parentNoteLinearLayout.setVisibility(View.GONE);
        }

        if (this.studentSelectTextViewWithValue.value.equals("")){
            this.teacherLinearLayout.setVisibility(View.GONE);
        } else {
            this.teacherLinearLayout.setVisibility(View.VISIBLE);
        }

        if (!this.studentSelectTextViewWithValue.value.equals("") && !this.teacherSelectTextViewWithValue.value.equals("")) {
            this.timeLinearLayout.setVisibility(View.VISIBLE);
        } else {
            this.timeLinearLayout.setVisibility(View.GONE);
        }

        // When the evening is closed to this user, the time picker and online switch are locked.
        // The form becomes a view of the existing booking.
        if (!this.parentsEvening.allowBookingsForUser()) {
            this.timeSelectTextViewWithValue.setEnabled(false);
            this.timeSelectTextViewWithValue.setBackgroundResource(R.color.color_blue_very_very_very_light);
            this.timeDetailAvailableIndicator.setVisibility(View.GONE);
            this.onlineAppointmentSwitch.setEnabled(false);
        }

        if (!this.parentsEvening.format.equals("ONLINE_ONLY") && this.parentsEveningAppointment != null && !"".equals(this.parentsEveningAppointment.room)){
            this.roomTextView.setBackgroundResource(R.color.color_blue_very_very_very_light);
            this.roomTextView.setText(this.parentsEveningAppointment.room);
            this.roomLinearLayout.setVisibility(View.VISIBLE);
        }

        if (!this.parentsEvening.format.equals("IN_PERSON_ONLY") && this.parentsEveningAppointment != null && !"".equals(this.parentsEveningAppointment.meeting_link)){
            this.meetingLinkTextView.setBackgroundResource(R.color.color_blue_very_very_very_light);
            this.meetingLinkTextView.setText(this.parentsEveningAppointment.meeting_link);
            this.meetingLinkLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Student layout. The parent is picked first, then the teacher, then the time. The student row
     * is hidden, and neither note is ever shown.
     */
    void setVisibleStudentInputs(){
        this.studentLinearLayout.setVisibility(View.GONE);
        this.parentLinearLayout.setVisibility(View.VISIBLE);
        this.roomLinearLayout.setVisibility(View.GONE);
        this.meetingLinkLinearLayout.setVisibility(View.GONE);
        this.parentNoteLinearLayout.setVisibility(View.GONE);
        this.teacherNoteLinearLayout.setVisibility(View.GONE);

        this.onlineAppointmentLinearLayout.setVisibility(View.GONE);
        if (this.parentsEvening.format.equals("ATTENDEE_CHOICE")){
            this.onlineAppointmentLinearLayout.setVisibility(View.VISIBLE);
        }

        if (this.parentSelectTextViewWithValue.getText().toString().equals("Other")){
            this.parentNameLinearLayout.setVisibility(View.VISIBLE);
        } else {
            this.parentNameLinearLayout.setVisibility(View.GONE);
        }

        // parentIsSet also accepts a typed name, so choosing "Other" and typing a name is enough
        // to reveal the teacher row.
        if (this.parentIsSet()){
            this.teacherLinearLayout.setVisibility(View.VISIBLE);
        } else {
            this.teacherLinearLayout.setVisibility(View.GONE);
        }

        if (!this.teacherSelectTextViewWithValue.value.equals("") && this.parentIsSet()) {
            this.timeLinearLayout.setVisibility(View.VISIBLE);
        } else {
            this.timeLinearLayout.setVisibility(View.GONE);
        }


        // Students may change the time only on an open evening, and only for appointments they
        // booked themselves (booked_by "s").
        if (!this.parentsEvening.allowBookingsForUser() || (this.parentsEveningAppointment != null && !this.parentsEveningAppointment.booked_by.equals("s"))) {
            this.timeSelectTextViewWithValue.setEnabled(false);
            this.timeSelectTextViewWithValue.setBackgroundResource(R.color.color_blue_very_very_very_light);
            this.timeDetailAvailableIndicator.setVisibility(View.GONE);
            this.onlineAppointmentSwitch.setEnabled(false);
        }

        if (!this.parentsEvening.format.equals("ONLINE_ONLY") && this.parentsEveningAppointment != null && !"".equals(this.parentsEveningAppointment.room)){
            this.roomTextView.setBackgroundResource(R.color.color_blue_very_very_very_light);
            this.roomTextView.setText(this.parentsEveningAppointment.room);
            this.roomLinearLayout.setVisibility(View.VISIBLE);
        }

        if (!this.parentsEvening.format.equals("IN_PERSON_ONLY") && this.parentsEveningAppointment != null && !"".equals(this.parentsEveningAppointment.meeting_link)){
            this.meetingLinkTextView.setBackgroundResource(R.color.color_blue_very_very_very_light);
            this.meetingLinkTextView.setText(this.parentsEveningAppointment.meeting_link);
            this.meetingLinkLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Done starts disabled on every call and is enabled only when the user's role has every
     * required value. Both "" and "0" count as unset.
     */
    void setDoneMenuItemEnabledStatus(){
        if (this.doneMenuItem == null) {
            return;
        }

        this.doneMenuItem.setEnabled(false);
        switch(EpraiseApp.user.type){
            case "teacher":
                if (this.appointmentType ==  ParentsEveningAppointmentActivity.AppointmentType.BREAK) {
                    // A break needs only a time slot.
                    if (!this.timeSelectTextViewWithValue.value.equals("") && !this.timeSelectTextViewWithValue.value.equals("0")) {
                        this.doneMenuItem.setEnabled(true);
                    }
                } else {
                    // A teacher's appointment needs a student, either a picked parent or a typed
                    // parent name, and a time.
                    if (
                            !this.studentSelectTextViewWithValue.value.equals("") && !this.studentSelectTextViewWithValue.value.equals("0") &&
                                    (
                                            (
                                                    !this.parentSelectTextViewWithValue.value.equals("") &&
                                                    !this.parentSelectTextViewWithValue.value.equals("0")
                                            ) ||
                                                    this.parentNameEditText.getText().toString().length() > 0
                                    ) &&
                                    (
                                            !this.timeSelectTextViewWithValue.value.equals("") &&
                                            !this.timeSelectTextViewWithValue.value.equals("0")
                                    )
                    ) {
                        this.doneMenuItem.setEnabled(true);
                    }
                }
                break;
            case "parent":
                if (
                        !this.studentSelectTextViewWithValue.value.equals("") && !this.studentSelectTextViewWithValue.value.equals("0") &&
                        !this.teacherSelectTextViewWithValue.value.equals("") && !this.teacherSelectTextViewWithValue.value.equals("0")  &&
                        !this.timeSelectTextViewWithValue.value.equals("") && !this.timeSelectTextViewWithValue.value.equals("0")
                ) {
                    this.doneMenuItem.setEnabled(true);
                }
                break;
            case "student":
                // A student editing their own booking can always save. A new booking needs a
                // teacher, a parent or typed name, and a time.
                if (this.parentsEveningAppointment != null && this.parentsEveningAppointment.booked_by.equals("s")) {
                    this.doneMenuItem.setEnabled(true);
                } else if (
                            this.parentsEveningAppointment == null &&
                            !this.teacherSelectTextViewWithValue.value.equals("") && !this.teacherSelectTextViewWithValue.value.equals("0")  &&
                            ((!this.parentSelectTextViewWithValue.value.equals("") && !this.parentSelectTextViewWithValue.value.equals("0")) || this.parentNameEditText.getText().toString().length() > 0) &&
                            !this.timeSelectTextViewWithValue.value.equals("") && !this.timeSelectTextViewWithValue.value.equals("0")
                ) {
                    this.doneMenuItem.setEnabled(true);
                }
                break;
        }
    }

     /**
      * Applies the segment's colours and clears the picks, because a student, parent or note
      * chosen for one type does not apply to the other.
      */
     void segmentChanged(){
        if (this.breakSegmentOption.isChecked()) {
            this.appointmentType =  ParentsEveningAppointmentActivity.AppointmentType.BREAK;
            this.breakSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_break);
            this.breakSegmentOption.setTextColor(getResources().getColor(R.color.color_white));
            this.appointmentSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
            this.appointmentSegmentOption.setTextColor(getResources().getColor(R.color.color_green));
        } else {
            this.appointmentType =  ParentsEveningAppointmentActivity.AppointmentType.APPOINTMENT;
            this.breakSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_inactive);
            this.breakSegmentOption.setTextColor(getResources().getColor(R.color.color_blue));
            this.appointmentSegmentOption.setBackgroundResource(R.drawable.segment_control_button_background_active);
            this.appointmentSegmentOption.setTextColor(getResources().getColor(R.color.color_white));
        }

        this.studentSelectTextViewWithValue.setText("");
        this.studentSelectTextViewWithValue.value = "";
        this.parentSelectTextViewWithValue.setText("");
        this.parentSelectTextViewWithValue.value = "";
        this.parentNameEditText.setText("");
        // An existing appointment keeps its time, since its slot stays the same when the type
        // changes.
        if (this.parentsEveningAppointment == null) {
            this.timeSelectTextViewWithValue.setText("");
            this.timeSelectTextViewWithValue.value = "";
        }
        this.teacherNoteEditText.setText("");
    }

     /**
      * Each picker opens TableSelectActivity with a request name and parameters. Its request code
      * (1 student, 2 parent, 3 teacher, 4 time) decides which field onActivityResult fills.
      */
     void setTextViewListeners(){
        // The student, parent and teacher pickers are attached only for new bookings. Those fields
        // are fixed on an existing appointment.
        if (this.parentsEveningAppointment == null) {
            this.studentSelectTextViewWithValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), TableSelectActivity.class);
                    HashMap<String, String> data = new HashMap<String, String>();
                    // Year groups are sent as one comma-joined string, for example "7,8,9".
                    // Teacher-created classes are flagged as "1" or "0".
                    data.put("year_groups", TextUtils.join(",", parentsEvening.year_groups));
                    data.put("include_teacher_created_classes", (parentsEvening.include_teacher_created_classes ? "1" : "0"));
                    intent.putExtra("dataSourceRequest", EpraiseApp.user.type.equals("parent") ? "get_parents_children_for_select" : "get_students_for_select");
                    intent.putExtra("dataSourceRequestData", data);
                    intent.putExtra("activeContentType", ContentType.students);
                    startActivityForResult(intent, 1);
                }
            });

            this.parentSelectTextViewWithValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), TableSelectActivity.class);
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("student_id", studentSelectTextViewWithValue.dottedElementAt(0));
                    intent.putExtra("dataSourceRequest", "get_parents_for_student_for_select");
                    intent.putExtra("dataSourceRequestData", data);
                    intent.putExtra("activeContentType", ContentType.parents);
                    startActivityForResult(intent, 2);
                }
            });

            this.teacherSelectTextViewWithValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), TableSelectActivity.class);
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("parents_evening", String.valueOf(parentsEvening.id));
                    // Teachers are filtered by the child for parents and by the chosen parent for
                    // students. Teachers send only the evening id.
                    if (EpraiseApp.user.type.equals("parent")) {
                        data.put("student_id", studentSelectTextViewWithValue.value);
                    } else if (EpraiseApp.user.type.equals("student")){
                        data.put("parent_id", parentSelectTextViewWithValue.value);
                    }
                    intent.putExtra("dataSourceRequest", "get_teachers_for_parents_evening_for_select");
                    intent.putExtra("dataSourceRequestData", data);
                    intent.putExtra("activeContentType", ContentType.teachers);
                    startActivityForResult(intent, 3);
                }
            });
        }

        // The time picker is attached in every case so an existing appointment's slot can be
        // moved. The role layouts disable it where moving is not allowed.
        this.timeSelectTextViewWithValue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getBaseContext(), TableSelectActivity.class);
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("parents_evening", String.valueOf(parentsEvening.id));
                // The time slot query sends the ids of the other two parties and leaves out the
                // field for the user's own role.
                if (!EpraiseApp.user.type.equals("student")) {
                    data.put("student_id", studentSelectTextViewWithValue.dottedElementAt(0));
                }
                if (!EpraiseApp.user.type.equals("parent")) {
                    data.put("parent_id", parentSelectTextViewWithValue.value);
                }
                if (!EpraiseApp.user.type.equals("teacher")) {
                    data.put("teacher_id", teacherSelectTextViewWithValue.dottedElementAt(0));
                }
                intent.putExtra("dataSourceRequest", "get_parents_evening_time_slots_for_select");
                intent.putExtra("dataSourceRequestData", data);
                intent.putExtra("activeContentType", ContentType.parentsEveningAppointments);
                startActivityForResult(intent, 4);
            }
        });

        if (this.parentsEveningAppointment == null) {
            this.parentNameEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Each keystroke in the parent name reruns reloadData, so the time row, teacher
                // row and Done state react as soon as a name is typed.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    reloadData();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done_top_menu, menu);
        // The Done item is the first menu item. Its enabled state is set here, because reloadData
        // may have run before the menu existed.
        this.doneMenuItem =  menu.getItem(0);
        if (this.parentsEveningAppointment != null) {
            if (parentsEvening.allowBookingsForUser()) {
                this.doneMenuItem.setTitle("Save");
            } else {
                // When an existing appointment can no longer be changed, the item keeps its place
                // but shows no title.
                this.doneMenuItem.setTitle("");
            }
        } else {
            this.doneMenuItem.setTitle("Done");
        }
        setDoneMenuItemEnabledStatus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() ==  R.id.action_add_new)
        {
            // Done switches to saveAppointment and forces updateData. updateData then chooses a
            // booking or an update depending on whether an appointment exists.
            this.currentState = ParentsEveningAppointmentActivity.CurrentState.saveAppointment;
            this.updateData(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every pick clears the fields that depend on it. A new student clears the parent and
        // time, and a new parent or teacher clears the time. Slots fetched for the old choice
        // would no longer be valid.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                // The extras are read only on RESULT_OK. A cancelled picker leaves the fields
                // unchanged but still redraws below.
                SelectOption selectedOption = (SelectOption) data.getExtras().get("selectedOption");
                this.studentSelectTextViewWithValue.setText(selectedOption.label);
                this.studentSelectTextViewWithValue.value = selectedOption.value;
                this.parentSelectTextViewWithValue.setText("");
                this.parentSelectTextViewWithValue.value = "";
                this.timeSelectTextViewWithValue.setText("");
                this.timeSelectTextViewWithValue.value = "";
            }
        } else if (requestCode == 2) {
            if(resultCode == RESULT_OK){
                SelectOption selectedOption = (SelectOption) data.getExtras().get("selectedOption");
                this.parentSelectTextViewWithValue.setText(selectedOption.label);
                this.parentSelectTextViewWithValue.value = selectedOption.value;
                this.timeSelectTextViewWithValue.setText("");
                this.timeSelectTextViewWithValue.value = "";
            }
        } else if (requestCode == 3) {
            if(resultCode == RESULT_OK){
                SelectOption selectedOption = (SelectOption) data.getExtras().get("selectedOption");
                this.teacherSelectTextViewWithValue.setText(selectedOption.label);
                this.teacherSelectTextViewWithValue.value = selectedOption.value;
                this.timeSelectTextViewWithValue.setText("");
                this.timeSelectTextViewWithValue.value = "";
            }
        } else if (requestCode == 4) {
            if(resultCode == RESULT_OK){
                SelectOption selectedOption = (SelectOption) data.getExtras().get("selectedOption");
                // The slot value is an integer start time. It is shown as HH:mm and stored raw for
                // sending.
                this.timeSelectTextViewWithValue.setText(Util.formatDateInt(Integer.parseInt(selectedOption.value), "HH:mm"));
                this.timeSelectTextViewWithValue.value = selectedOption.value;
                if (this.parentsEveningAppointment !=  null) {
                    // Writes the new time into the model, because reloadData copies the time field
                    // back from the model and would otherwise undo the pick.
                    this.parentsEveningAppointment.start_time = Integer.parseInt(selectedOption.value);
                }
            }
        }

        // Redraws the form with the new pick. force is false, so no save request is sent just from
        // picking.
        this.updateData(false);
    }

    /**
     * A parent counts as set when a real parent id is picked, or when any parent name is typed.
     * The "Other" value "0" alone does not count.
     */
    private boolean parentIsSet()
    {
        return ((!this.parentSelectTextViewWithValue.value.equals("")) && (!this.parentSelectTextViewWithValue.value.equals("0")))  || ((this.parentNameEditText.getText().toString().length() > 0));
    }
}
