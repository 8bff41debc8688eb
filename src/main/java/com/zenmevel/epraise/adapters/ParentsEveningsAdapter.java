/*
 * Feeds a ListView with one row per parents' evening, showing its title, start date and time, end
 * time, appointment summary and a detail indicator. Recycled row views are reused, and every field
 * is rewritten on each call, so no text or visibility carries over from an earlier row.
 */
package com.zenmevel.epraise.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.ParentsEvening;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class ParentsEveningsAdapter extends BaseAdapter {
    private final ArrayList<ParentsEvening> parentsEvenings;

    public ParentsEveningsAdapter(ArrayList<ParentsEvening> parentsEvenings) {
        this.parentsEvenings = parentsEvenings;
    }

    @Override
    public int getCount() {
        return parentsEvenings.size();
    }

    @Override
    public Object getItem(int i) {
        return parentsEvenings.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Get Parents Evening
        ParentsEvening parentsEvening = parentsEvenings.get(i);

        // Inflate view if not recycled
        if (view == null) {
            // Passes the parent without attaching, so the row's layout params come from the
            // parent's type.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.parents_evening_cell, viewGroup, false);
        }

        // Get Views
        final TextView titleTextView = (TextView) view.findViewById(R.id.parentsEveningTitle);
        final TextView startTextView = (TextView) view.findViewById(R.id.parentsEveningStart);
        final TextView endTextView = (TextView) view.findViewById(R.id.parentsEveningEnd);
        final TextView appointmentTextView = (TextView) view.findViewById(R.id.parentsEveningAppointments);
        final View detailAvailableIndicator = view.findViewById(R.id.detailAvailableIndicator);

        // Set Values and Labels
        titleTextView.setText(parentsEvening.title);
        // start_time is converted to a long for the date formatter. The start shows a short
        // ordinal date plus the time, while the end shows only the time, because it is taken as
        // the same evening.
        startTextView.setText(Util.dateWithOrdinalShort(Long.parseLong(String.valueOf(parentsEvening.start_time))) + " " +
                Util.formatDateInt(parentsEvening.start_time, "H:mm"));
        // Uses "H:mm" without a leading zero, so a start time of 7pm shows as "19:00" and 9am
        // shows as "9:00".
        endTextView.setText("- " + Util.formatDateInt(parentsEvening.end_time, "H:mm"));
        // The appointmentCount() result is passed straight to setText as the row's appointment
        // summary.
        appointmentTextView.setText(parentsEvening.appointmentCount());
        // The indicator is hidden for not-attending rows and shown again on rows recycled for others.
        if (parentsEvening.not_attending) {
            detailAvailableIndicator.setVisibility(View.GONE);
        } else {
            detailAvailableIndicator.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
