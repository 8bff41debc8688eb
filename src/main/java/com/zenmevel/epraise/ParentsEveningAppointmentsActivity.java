/*
 * Lists the appointments for one parents evening, which is passed in through the intent, in a grid
 * with pull-to-refresh. updateData sends a "get_parents_evening_appointments" request and
 * didReceiveAPIResponse replaces the list. reloadData then builds a fresh adapter over that list
 * and stops the spinner. The add button and each tapped appointment open
 * ParentsEveningAppointmentActivity under request code 1. Its result comes back to
 * onActivityResult, which patches the local list or the evening's break count and, for updates and
 * adds, also forces a refetch.
 */
package com.zenmevel.epraise;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevel.epraise.adapters.ParentsEveningAppointmentsAdapter;
import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.ParentsEvening;
import com.zenmevel.epraise.model.ParentsEveningAppointment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ParentsEveningAppointmentsActivity extends LoggedInActivity implements APIResponseInterface, SwipeRefreshLayout.OnRefreshListener {
    private ContentType activeContentType;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ParentsEvening parentsEvening;
    private GridView appointmentsGridView;
    private ParentsEveningAppointmentsAdapter parentsEveningAppointmentsAdapter;
    private ArrayList<ParentsEveningAppointment> parentsEveningAppointments = new ArrayList<>();

    /**
     * parentsEvening is only assigned when the "parents_evening" extra is present, yet the title
     * and the later menu, request and adapter code all read it, so the activity must be started
     * with that extra.
     */
    public void setupView() {
        Intent intent = getIntent();
        if (intent.hasExtra("parents_evening")) {
            parentsEvening = (ParentsEvening) intent.getSerializableExtra("parents_evening");
        }
        activeContentType = ContentType.parentsEveningAppointments;
        setContentView(R.layout.parents_evening_appointments_list);
        swipeRefreshLayout = findViewById(R.id.parentsEveningAppointmentsSwipeRefreshLayout);
        appointmentsGridView = findViewById(R.id.parentsEveningAppointmentsGridView);
        setTitle(parentsEvening.title);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The layout and listeners are in place before the inherited setup runs, since this
        // class's updateData and reloadData use these views.
        super.setupView();
    }
    public void updateView () {
        super.updateView();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_top_menu, menu);
        // Item 0 of the shared menu is reused as the add button. It gets the add icon and stays
        // hidden unless the evening allows bookings for this user.
        MenuItem addButton = menu.getItem(0);
        addButton.setIcon(R.drawable.bb_add);
        addButton.setVisible(false);
        if (parentsEvening.allowBookingsForUser()) {
            addButton.setVisible(true);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_add_new:
                // Unlike a grid tap, this passes no "appointment" extra. Request code 1 sends the
                // result back to onActivityResult.
                Intent intent = new Intent(this, ParentsEveningAppointmentActivity.class);
                intent.putExtra("parents_evening", parentsEvening);
                startActivityForResult(intent, 1);
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    void updateData (boolean forceUpdate){
        // reloadData stops the spinner, so it is started after it.
        reloadData();
        swipeRefreshLayout.setRefreshing(true);
        // The request goes out when the inherited check reports that this content type needs data,
        // or when forced. Otherwise the spinner started just above is stopped at once.
        if (requiresDataUpdateFor(activeContentType) || forceUpdate) {
            HashMap<String, String> apiParameters = new HashMap<>();
            // The evening id is sent as a string, so an id of 42 becomes "42".
            apiParameters.put("parents_evening", String.valueOf(parentsEvening.id));
            api.request("get_parents_evening_appointments", apiParameters, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
            dataUpdateRequestedFor(activeContentType);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
        super.updateData(forceUpdate);
    }
    public void didReceiveAPIResponse(String request, APIResponse response){
        // The spinner stops on any response, but the list is replaced only when the status is
        // true. A failed response leaves the previous appointments on screen.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (response.status) {
            parentsEveningAppointments = ParentsEveningAppointment.parentsEveningAppointmentsWithAPIResponse(response);
            dataUpdateReceivedFor(activeContentType);
            reloadData();
        }
        super.didReceiveAPIResponse(request, response);
    }
    void reloadData () {
        // A new adapter is built on every reload. Its empty-list text depends on whether the user
        // may book.
        appointmentsGridView.setAdapter(null);
        String emptyMessage = "Appointments will appear here once made";
        if (parentsEvening.allowBookingsForUser()) {
            emptyMessage = "Tap the plus symbol to book an appointment";
        }
        parentsEveningAppointmentsAdapter = new ParentsEveningAppointmentsAdapter(parentsEveningAppointments, emptyMessage);
        appointmentsGridView.setAdapter(parentsEveningAppointmentsAdapter);
        appointmentsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps at positions past the end of the list are ignored. With no appointments,
                // for example, position 0 opens nothing.
                if (position < parentsEveningAppointments.size()) {
                    Intent intent = new Intent(getBaseContext(), ParentsEveningAppointmentActivity.class);
                    intent.putExtra("appointment", parentsEveningAppointments.get(position));
                    intent.putExtra("parents_evening", parentsEvening);
                    startActivityForResult(intent, 1);
                }
            }
        });
        swipeRefreshLayout.setRefreshing(false);
    }
    public void onRefresh() {
        updateData(true);
    }

    /**
     * Handles results only for request code 1 with RESULT_OK. The "update_type" extra selects
     * "update", "delete" or "add", and any other value does nothing.
     */
    @Override
    public void onActivityResult(int  requestCode, int resultCode,  Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (requestCode == 1){
            if (resultCode == RESULT_OK){
                String updateType = (String) resultIntent.getExtras().get("update_type");
                switch (updateType) {
                    case "update":
                        // The forced refetch comes first. The local patch below then shows the
                        // edited appointment at once, and a successful response later replaces the
                        // whole list.
                        updateData(true);
                        ParentsEveningAppointment appointment = (ParentsEveningAppointment) resultIntent.getExtras().get("appointment");
                        for(int i = 0; i < parentsEveningAppointments.size(); i++){
                            if(appointment.id == parentsEveningAppointments.get(i).id){
                                parentsEveningAppointments.set(i, appointment);
                            }
                        }
                        // Sorts ascending by start_time: for 900 and 1000 the compare returns
                        // -100, so 900 comes first.
                        Collections.sort(parentsEveningAppointments, new Comparator<ParentsEveningAppointment>() {
                            public int compare(ParentsEveningAppointment p1, ParentsEveningAppointment p2) {
                                return p1.start_time - p2.start_time;
                            }
                        });
                        parentsEveningAppointmentsAdapter.notifyDataSetChanged();
                        break;
                    case "delete":
                        // For a delete, the "appointment" extra holds the id as an int rather than
                        // the appointment object, and no refetch is made.
                        int appointmentId = (int) resultIntent.getExtras().get("appointment");
                        for(int i = 0; i < parentsEveningAppointments.size(); i++){
                            if(parentsEveningAppointments.get(i).id == appointmentId){
                                parentsEveningAppointments.remove(i);
                            }
                        }
                        parentsEveningAppointmentsAdapter.notifyDataSetChanged();
                        // Deleting a break lowers the evening's local breaks_booked by one. Adding
                        // a break below raises it by one, so the count is kept without a new
                        // fetch.
                        if (resultIntent.getExtras().get("currentType").equals("break")) {
                            parentsEvening.breaks_booked = parentsEvening.breaks_booked -1;
                        }
                        break;
                    case "add":
                        updateData(true);
                        if (resultIntent.getExtras().get("currentType").equals("break")) {
                            parentsEvening.breaks_booked = parentsEvening.breaks_booked + 1;
                        }
                        break;
                }
            }
        }
    }
}
