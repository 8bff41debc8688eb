/*
 * Drives the parents' evening screens under Robolectric: a signed-in user opens the evenings list,
 * taps an evening into its appointments grid, and from there opens a booking or edit form whose
 * fields each start a TableSelectActivity picker. Each tap starts the next activity, which next()
 * takes. When an activity finishes, returnResult passes its result back to the activity that
 * started it through the shadow's receiveResult. Grid rows are compared as their joined cell
 * texts, so assertions name whole rows. One test switches the signed-in user part way through and
 * checks the other side of the same booking.
 */
package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Switch;

import com.zenmevel.epraise.model.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EveningsTest extends AppHost {

    /**
     * Sign-in name of the parent account shared by the three parent-side tests, so each starts
     * from the same family and bookings.
     */
    private static final String PARENT = "sarah.brown@example.com";

    @Test
    public void parentSeesEveningsWithCountsAndNotAttending() {
        ParentsEveningActivity list = evenings(signIn("Green", PARENT, "parent1", true));
        GridView grid = list.findViewById(R.id.parentsEveningsListGridView);
        List<String> rows = cells(grid);
        // Only the start and end of each row are pinned, so whatever sits between them in the row
        // text is left unchecked.
        assertTrue(rows.get(0), rows.get(0).startsWith("Year 7 parents' evening") && rows.get(0).endsWith("- 19:00 1 appointment booked"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Year 8 parents' evening") && rows.get(1).endsWith("Not attending"));
        // Tapping the not-attending evening must start nothing, so peekNextStartedActivity stays
        // null, unlike the row 0 tap used by the other tests.
        grid.performItemClick(null, 1, 0);
        assertNull(shadowOf(list).peekNextStartedActivity());
        // The grid recycles the not-attending row for the other evening: its chevron shows again.
        View row = grid.getAdapter().getView(1, null, grid);
        // A fresh view for row 1 hides the chevron. Passing that same view back as convertView for
        // row 0 must make it visible again, so the adapter has to set the indicator both ways.
        assertEquals(View.GONE, row.findViewById(R.id.detailAvailableIndicator).getVisibility());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, row, grid).findViewById(R.id.detailAvailableIndicator).getVisibility());
    }

    @Test
    public void parentBooksThroughThePickersAndTheTeacherSeesIt() {
        // The parent's existing 16:00 booking must already show before the form opens, and that
        // slot is why 16:00 is missing from the time picker below.
        ParentsEveningAppointmentsActivity evening = evening(evenings(signIn("Green", PARENT, "parent1", true)), 0, "16:00 Mrs Patel - English Amy Brown");
        ParentsEveningAppointmentActivity form = book(evening);
        assertEquals("Book appointment", form.getTitle().toString());
        pick(form, R.id.parentsEveningAppointmentStudentSelectTextView, "Amy Brown");
        pick(form, R.id.parentsEveningAppointmentTeacherEditText, "Mr Smith (Maths)");
        // picker() is used instead of pick() so the offered times can be checked before one is
        // chosen.
        TableSelectActivity times = picker(form, R.id.parentsEveningAppointmentTimeEditText, "16:10");
        assertFalse("Sarah's 16:00 is taken", shownTexts(times).contains("16:00"));
        choose(times, form, "16:10");
        ((EditText) form.findViewById(R.id.parentsEveningAppointmentParentNoteEditText)).setText("Fractions, please");
        ((Switch) form.findViewById(R.id.onlineAppointmentSwitch)).setChecked(true);
        // The toast count is taken just before Done, so the check below proves exactly one new
        // toast rather than one left from sign-in.
        int toasts = ShadowToast.shownToastCount();
        done(form, evening);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Appointment booked", ShadowToast.getTextOfLatestToast());
        // The grid is refilled after the result arrives, so the new row is waited for rather than
        // asserted at once.
        waitUntil(() -> cells(grid(evening)).contains("16:10 Mr Smith - Maths Amy Brown"));

        // MainActivity's log-out button, then the teacher signs in.
        EpraiseApp.user.logout();
        // Clearing the static user means the following signIn does not reuse the parent's session
        // object.
        EpraiseApp.user = null;
        // On the teacher's side the same 16:10 booking reads time, student, subject, then parent.
        ParentsEveningAppointmentsActivity teacher = evening(evenings(signIn("Green", "jsmith", "teacher1", false)), 0, "16:10 Amy Brown - Maths Sarah Brown");
        List<String> details = shownTexts(appointment(teacher, 0));
        // Both the note typed by the parent and the link that comes with the online switch must
        // reach the teacher's detail screen. The failure message lists everything shown.
        assertTrue(details.toString(), details.contains("Fractions, please") && details.contains("http://127.0.0.1:8780/meet/901"));
    }

    @Test
    public void parentChangesTheTimeAndNoteOfAnAppointment() {
        ParentsEveningActivity list = evenings(signIn("Green", PARENT, "parent1", true));
        ParentsEveningAppointmentsActivity evening = evening(list, 0, "16:00 Mrs Patel - English Amy Brown");
        // Opening an existing row gives the form in edit mode, as its title shows, instead of the
        // booking title seen after book().
        ParentsEveningAppointmentActivity form = appointment(evening, 0);
        assertEquals("Edit appointment", form.getTitle().toString());
        pick(form, R.id.parentsEveningAppointmentTimeEditText, "16:30");
        ((EditText) form.findViewById(R.id.parentsEveningAppointmentParentNoteEditText)).setText("Running late");
        done(form, evening);
        // The evening is reopened from the list, so the new time and note are read from a fresh
        // appointments screen rather than the one the form returned to.
        ParentsEveningAppointmentsActivity again = evening(list, 0, "16:30 Mrs Patel - English Amy Brown");
        assertTrue(shownTexts(appointment(again, 0)).contains("Running late"));
    }

    @Test
    public void studentBooksForAParentTypedByName() {
        ParentsEveningAppointmentsActivity evening = evening(evenings(signIn("Green", "abrown", "student1", false)), 0, "16:00 Mrs Patel - English Sarah Brown");
        ParentsEveningAppointmentActivity form = book(evening);
        // Choosing Other in the parent picker brings up a free-text name field, and the booked row
        // then shows that typed name in place of a listed parent.
        pick(form, R.id.parentSelect, "Other");
        ((EditText) form.findViewById(R.id.parentsEveningAppointmentParentNameEditText)).setText("Grandma Brown");
        pick(form, R.id.parentsEveningAppointmentTeacherEditText, "Mr Smith (Maths)");
        pick(form, R.id.parentsEveningAppointmentTimeEditText, "16:10");
        done(form, evening);
        waitUntil(() -> cells(grid(evening)).contains("16:10 Mr Smith - Maths Grandma Brown"));
    }

    @Test
    public void teacherBooksAStudentAndParent() {
        // A teacher with no bookings on this evening sees only the hint row, which is what the
        // wait looks for.
        ParentsEveningAppointmentsActivity evening = evening(evenings(signIn("Green", "jsmith", "teacher1", false)), 0, "Tap the plus symbol to book an appointment");
        ParentsEveningAppointmentActivity form = book(evening);
        // The teacher comes from the sign-in, so this form asks only for the student, one of that
        // student's parents and a time. The row then shows the teacher's own subject.
        pick(form, R.id.parentsEveningAppointmentStudentSelectTextView, "Ben Carter");
        pick(form, R.id.parentSelect, "Tom Carter");
        pick(form, R.id.parentsEveningAppointmentTimeEditText, "16:00");
        ((EditText) form.findViewById(R.id.parentsEveningAppointmentTeacherNoteEditText)).setText("Bring his book");
        done(form, evening);
        waitUntil(() -> cells(grid(evening)).contains("16:00 Ben Carter - Maths Tom Carter"));
    }

    @Test
    public void teacherBooksABreakUpToTheEveningsMaximumAndCancelsIt() {
        // The Year 8 evening allows one break.
        ParentsEveningAppointmentsActivity evening = evening(evenings(signIn("Green", "jsmith", "teacher1", false)), 1, "Tap the plus symbol to book an appointment");
        ParentsEveningAppointmentActivity form = book(evening);
        RadioButton breakOption = form.findViewById(R.id.parentsEveningAppointmentBookBreakSegmentOption);
        // Choosing the break segment hides the student fields.
        breakOption.performClick();
        assertFalse(form.findViewById(R.id.parentsEveningAppointmentStudentSelectLinearLayout).isShown());
        form.didReceiveSiteSettingsUpdate(); // a login re-check rebuilds the segments
        // The rebuild must keep the chosen segment. If it fell back to the appointment option, the
        // saved entry would be an appointment and the break row below would never appear.
        assertTrue(breakOption.isChecked());
        pick(form, R.id.parentsEveningAppointmentTimeEditText, "16:00");
        done(form, evening);
        // The break is row 0 and reads only its time and the word Break.
        waitUntil(() -> cells(grid(evening)).get(0).equals("16:00 Break"));
        // With the evening's one allowed break used up, a new form no longer offers the segment
        // control.
        assertFalse(book(evening).findViewById(R.id.parentsEveningAppointmentSegmentControlLayout).isShown());

        ParentsEveningAppointmentActivity details = appointment(evening, 0);
        Button cancel = details.findViewById(R.id.parentsEveningAppointmentDeleteAppointmentButton);
        assertEquals("Cancel break", cancel.getText().toString());
        // Cancelling finishes the detail screen, and its result is handed back like a saved form
        // so the grid shows the change.
        cancel.performClick();
        returnResult(details, evening);
        // One row again, and the segment control comes back because the break count is below the
        // evening's maximum once more.
        waitUntil(() -> cells(grid(evening)).size() == 1);
        assertTrue(book(evening).findViewById(R.id.parentsEveningAppointmentSegmentControlLayout).isShown());
    }

    /** Opens the parents' evenings as the More menu's row does and waits for them. */
    private static ParentsEveningActivity evenings(MainActivity main) {
        main.loadFragmentOrActivity(ContentType.parentsEvenings, null, null, false);
        ParentsEveningActivity list = next(main, ParentsEveningActivity.class);
        // The list is returned only once the grid has at least one cell, so callers can index rows
        // straight away.
        waitUntil(() -> !cells(list.findViewById(R.id.parentsEveningsListGridView)).isEmpty());
        return list;
    }

    /** Taps the evening at this row and waits for its appointments to show this row. */
    private static ParentsEveningAppointmentsActivity evening(ParentsEveningActivity list, int row, String shown) {
        ((GridView) list.findViewById(R.id.parentsEveningsListGridView)).performItemClick(null, row, 0);
        ParentsEveningAppointmentsActivity evening = next(list, ParentsEveningAppointmentsActivity.class);
        // Waiting for a named row rather than any content means a grid still holding earlier rows
        // does not end the wait.
        waitUntil(() -> cells(grid(evening)).contains(shown));
        return evening;
    }

    private static ParentsEveningAppointmentActivity book(ParentsEveningAppointmentsActivity evening) {
        // The plus item on the appointments screen opens an empty booking form.
        shadowOf(evening).clickMenuItem(R.id.action_add_new);
        return next(evening, ParentsEveningAppointmentActivity.class);
    }

    private static ParentsEveningAppointmentActivity appointment(ParentsEveningAppointmentsActivity evening, int row) {
        grid(evening).performItemClick(null, row, 0);
        return next(evening, ParentsEveningAppointmentActivity.class);
    }

    /** Taps Done (Save) and hands the form's result to the appointments. */
    private static void done(ParentsEveningAppointmentActivity form, ParentsEveningAppointmentsActivity evening) {
        // The form's Done item has the same action_add_new id as the appointments screen's plus
        // item, so the same click works on both.
        shadowOf(form).clickMenuItem(R.id.action_add_new);
        returnResult(form, evening);
    }

    /**
     * Opens a field's picker and chooses the label in one step, for when the offered list itself
     * is not checked.
     */
    private static void pick(Activity form, int field, String label) {
        choose(picker(form, field, label), form, label);
    }

    /** Taps a shown field of the form and waits for its picker to offer this label. */
    private static TableSelectActivity picker(Activity form, int field, String label) {
        // Fails at once if the field is hidden, so a test cannot set a field the user could not
        // reach.
        assertTrue(form.findViewById(field).isShown());
        form.findViewById(field).performClick();
        TableSelectActivity select = next(form, TableSelectActivity.class);
        waitUntil(() -> shownTexts(select).contains(label));
        return select;
    }

    private static void choose(TableSelectActivity select, Activity form, String label) {
        ((View) find(select.getWindow().getDecorView(), label).getParent()).performClick();
        returnResult(select, form);
    }

    private static void returnResult(Activity from, Activity to) {
        // The result code and intent are read only after the activity is finishing, when its
        // result has been set.
        waitUntil(from::isFinishing);
        // Feeds the finished activity's result into the caller's onActivityResult, with the intent
        // the finished activity was started with as the request.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // The condition is always true, so this call adds no check of its own and only lets
        // waitUntil run once before returning.
        waitUntil(() -> true);
    }

    private static GridView grid(ParentsEveningAppointmentsActivity evening) {
        return evening.findViewById(R.id.parentsEveningAppointmentsGridView);
    }
}
