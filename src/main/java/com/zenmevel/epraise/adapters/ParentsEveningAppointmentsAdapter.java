/*
 * Supplies ListView rows for a list of parents' evening appointments plus one extra trailing row
 * that shows a fixed message string. For each row, getView first captures that row's child views
 * into fields, then toggles visibility, then fills text, and the later steps depend on the fields
 * set by the first. How the labels are filled depends on EpraiseApp.user.type. Parent and student
 * users see the teacher and the other family member, while teachers see the student or a break
 * marker.
 */
package com.zenmevel.epraise.adapters;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.ParentsEveningAppointment;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class ParentsEveningAppointmentsAdapter extends BaseAdapter {
    private final ArrayList<ParentsEveningAppointment> parentsEveningAppointments;

    /**
     * Text for the trailing row, shown in appointmentMessageTextView.
     */
    private final String messageToDisplay;

    /**
     * These fields hold the views of whichever row was last passed to setLayoutViews. They are
     * overwritten on every getView, so setLayoutViews must run before setVisibleViews and
     * setViewDetails.
     */
    private TextView appointmentTimeTextView;
    private TextView appointmentTopLabelTextView;
    private TextView appointmentBottomLabelTextView;
    private TextView appointmentMessageTextView;
    private ImageView detailAvailableIndicator;

    public ParentsEveningAppointmentsAdapter(ArrayList<ParentsEveningAppointment> parentsEveningAppointments, String messageToDisplay) {
        this.parentsEveningAppointments = parentsEveningAppointments;
        this.messageToDisplay = messageToDisplay;
    }

    @Override
    public int getCount() {
        // One more than the appointments, for the message row. For example, 3 appointments give 4
        // rows, and index 3 is the message.
        return parentsEveningAppointments.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Only indices below the appointment count have a backing item; the trailing message row
        // has none.
        return parentsEveningAppointments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflate view if not recycled
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.parents_evening_appointment_cell, viewGroup, false);
        }

        // Get Views, set visibility and values; the extra last row shows the message
        setLayoutViews(view);
        // The comparison is true for appointment rows and false only for the final index, which
        // equals size.
        setVisibleViews(parentsEveningAppointments.size() > i);
        setViewDetails(i, parentsEveningAppointments.size() > i);

        if (parentsEveningAppointments.size() > i) {
            // Appointment rows get the rounded card background, while the message row is left
            // transparent so it reads as plain text.
            view.setBackground(view.getResources().getDrawable(R.drawable.bg_white_rounded));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }

    /**
     * UI Functions
     */
    // Read Layout Views
    void setLayoutViews(View view) {
        this.appointmentTimeTextView = (TextView) view.findViewById(R.id.appointmentTime);
        this.appointmentTopLabelTextView = (TextView) view.findViewById(R.id.appointmentTopLabel);
        this.appointmentBottomLabelTextView = (TextView) view.findViewById(R.id.appointmentBottomLabel);
        this.appointmentMessageTextView = (TextView) view.findViewById(R.id.appointments_message);
        this.detailAvailableIndicator = (ImageView) view.findViewById(R.id.detailAvailableIndicator);
    }

    // Set Visibility
    void setVisibleViews(boolean displayDetails) {
        this.appointmentTimeTextView.setVisibility((displayDetails) ? View.VISIBLE : View.GONE);
        this.appointmentTopLabelTextView.setVisibility((displayDetails) ? View.VISIBLE : View.GONE);
        this.appointmentBottomLabelTextView.setVisibility((displayDetails) ? View.VISIBLE : View.GONE);
        this.appointmentMessageTextView.setVisibility((displayDetails) ? View.GONE : View.VISIBLE);
        this.detailAvailableIndicator.setVisibility((displayDetails) ? View.VISIBLE : View.GONE);

    }

    // Set View Details
    void setViewDetails(int position, boolean displayDetails) {
        if (displayDetails) {
            // Get Appointment
            ParentsEveningAppointment parentsEveningAppointment = parentsEveningAppointments.get(position);

            // Set Appointment Time
            this.appointmentTimeTextView.setText(Util.formatDateInt(parentsEveningAppointment.start_time, "HH:mm"));

            // Set Class Name
            String className = (!parentsEveningAppointment.class_subject.equals("")) ? " - " + parentsEveningAppointment.class_subject : "";

            // User types other than these three leave both labels unchanged, so they keep whatever
            // text the recycled view held.
            switch (EpraiseApp.user.type) {
                case "parent":
                case "student":
                    this.appointmentTopLabelTextView.setText(parentsEveningAppointment.teacher_name + className);
                    // A student sees the parent's name on the bottom line, and a parent sees the
                    // student's name.
                    this.appointmentBottomLabelTextView.setText((EpraiseApp.user.type.equals("student")) ? parentsEveningAppointment.parent_name : parentsEveningAppointment.student_name);
                    break;

                case "teacher":
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) this.appointmentTopLabelTextView.getLayoutParams();
                    // For teachers, an empty student_name marks a break slot rather than a booked
                    // appointment.
                    if (!parentsEveningAppointment.student_name.equals("")) {
                        // Passing 0 as the subject removes CENTER_VERTICAL, undoing what a
                        // recycled break row may have added.
                        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                        this.appointmentTopLabelTextView.setLayoutParams(relativeLayoutParams);
                        this.appointmentTopLabelTextView.setText(parentsEveningAppointment.student_name + className);
                        // This visibility change is needed because a break row previously bound to
                        // this recycled view hides the bottom label.
                        this.appointmentBottomLabelTextView.setVisibility(View.VISIBLE);
                        this.appointmentTopLabelTextView.setGravity(Gravity.NO_GRAVITY);
                        this.appointmentBottomLabelTextView.setText(parentsEveningAppointment.parent_name);
                    } else {
                        this.appointmentBottomLabelTextView.setVisibility(View.GONE);
                        this.appointmentTopLabelTextView.setText("Break");
                        // Centres the lone "Break" text vertically, since the bottom label is
                        // gone.
                        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        this.appointmentTopLabelTextView.setLayoutParams(relativeLayoutParams);
                    }
                    break;
            }
        } else {
            this.appointmentMessageTextView.setText(messageToDisplay);
        }
    }
}
