/*
 * Drives the app under Robolectric from its start against the school server that AppHost runs,
 * then checks both what the screens show and what the server's state holds afterwards. Each test
 * signs in and moves between screens with next(), which takes the intent the last screen started
 * and launches it, because Robolectric only records started activities. Results go back to the
 * starter through returnResult, since Robolectric does not deliver them either. The helpers at the
 * end find views by text or class, select tabs, read planner rows, and look up server records by
 * two field values, returning an empty object when none match.
 */
package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.List;

import schoolserver.SchoolServer;
import schoolserver.State;

/** Class notes, the student planner, handing in homework, and quizzes, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ClassnotesTest extends AppHost {

    @Test
    public void teacherAddsFileUploadHomeworkToAClassWhichItsStudentsSee() {
        // groupNotes opens whichever group is first in the teacher's grid and waits for its notes,
        // so the title checked next is that first group's.
        GroupActivity group = groupNotes(signIn("Greenf", "jsmith", "teacher1", false));
        assertEquals("7A/Ma", group.getTitle().toString());
        // The add-note menu item starts a ClassnoteActivity; next() waits for that intent and
        // launches it.
        shadowOf(group).clickMenuItem(R.id.action_addNote);
        ClassnoteActivity note = next(group, ClassnoteActivity.class);
        assertTrue(note.findViewById(R.id.classnoteTopicEditText) instanceof AppCompatEditText);
        ((EditText) note.findViewById(R.id.classnoteTopicEditText)).setText("Decimals");
        ((EditText) note.findViewById(R.id.classnoteContentEditText)).setText("Exercise 4 on page 12.");
        // The picked date is kept so the expected due_date below can be computed from the same
        // day.
        LocalDate due = pickDate(note, R.id.classnoteDueTextView, 2);
        // The submission type is chosen on a separate table screen, and returnResult passes its
        // choice back to the note screen once that screen finishes.
        note.findViewById(R.id.classnoteSubmissionTextView).performClick();
        TableSelectActivity submission = next(note, TableSelectActivity.class);
        tap(submission, "File upload");
        returnResult(submission, note);
        // Saving with action_add_new finishes the note screen, whose result the group screen then
        // receives.
        shadowOf(note).clickMenuItem(R.id.action_add_new);
        returnResult(note, group);
        // The group's list shows each note as subject and topic joined by a dash.
        waitUntil(() -> shownTexts(group).contains("Maths - Decimals"));

        // The new record is looked up by its topic and its class id.
        JsonObject added = server("classnotes", "topic", "Decimals", "class_id", "301");
        assertEquals("HW Maths 101 file_upload", String.join(" ", State.str(added, "type"), State.str(added, "subject"),
                State.str(added, "teacher"), State.str(added, "online_submission_type")));
        // The expected value is the picked day at 12:00 in the device's time zone, as epoch
        // seconds, so a date two days ahead becomes noon of that day.
        assertEquals(due.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond(), Long.parseLong(State.str(added, "due_date")));

        // MainActivity's log-out button, then a student of the class signs in.
        EpraiseApp.user.logout();
        // The static user is cleared after logout so the next signIn starts without a signed-in
        // user.
        EpraiseApp.user = null;
        // The student's planner must list the teacher's note under the same title, with the
        // file-upload control shown and the due date counted in days.
        View row = row(planner(signIn("Greenf", "abrown", "student1", false)), "Maths - Decimals");
        assertEquals(View.VISIBLE, row.findViewById(R.id.fileUploadLinearLayout).getVisibility());
        assertEquals("Due in 2 days", ((TextView) row.findViewById(R.id.classnoteDueDateTextView)).getText().toString());
    }

    @Test
    public void teacherEditsAGroupNoteAndDeletesAnother() {
        // A classwork note at a school without cover keeps its type, and may be set on its due day.
        SchoolServer.state.school("greenfield").getAsJsonObject("site_settings").addProperty("enable_cover", "0");
        // The server's record of note 501 is changed in place before sign-in, so the app loads it
        // as classwork.
        server("classnotes", "id", "501", "class_id", "301").addProperty("type", "CW");
        GroupActivity group = groupNotes(signIn("Greenf", "jsmith", "teacher1", false));
        openNote(group, "Maths - Fractions");
        ClassnoteActivity note = next(group, ClassnoteActivity.class);
        ((EditText) note.findViewById(R.id.classnoteContentEditText)).setText("Complete worksheets 3 and 4.");
        // The set date is moved three days ahead, and the expected set_date below is that day at
        // noon local time.
        LocalDate set = pickDate(note, R.id.classnoteSetTextView, 3);
        shadowOf(note).clickMenuItem(R.id.action_add_new);
        returnResult(note, group);
        // The save reaches the server asynchronously, so the test waits on the stored content
        // before checking the other fields.
        waitUntil(() -> State.str(server("classnotes", "id", "501", "class_id", "301"), "content").equals("Complete worksheets 3 and 4."));
        assertEquals("CW", State.str(server("classnotes", "id", "501", "class_id", "301"), "type"));
        assertEquals(set.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond(), Long.parseLong(State.str(server("classnotes", "id", "501", "class_id", "301"), "set_date")));
        assertTrue(shownTexts(group).contains("Complete worksheets 3 and 4."));

        openNote(group, "Maths - Fractions quiz");
        ClassnoteActivity quiz = next(group, ClassnoteActivity.class);
        // Deleting asks for confirmation, and the positive button of the latest AlertDialog
        // confirms it.
        quiz.findViewById(R.id.classnoteDeleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(quiz, group);
        assertFalse(shownTexts(group).contains("Maths - Fractions quiz"));
        // server() returns an empty object once no record of note 502 in this class remains, so a
        // size of 0 means the delete reached the server.
        waitUntil(() -> server("classnotes", "id", "502", "class_id", "301").size() == 0);
    }

    @Test
    public void studentOpensANotesOneAttachmentFromThePlanner() {
        MainActivity main = signIn("Greenf", "abrown", "student1", false);
        // The row's attachment control starts FileDownloadActivity from MainActivity, which next()
        // then launches.
        row(planner(main), "Maths - Fractions").findViewById(R.id.fileAttachmentLinearLayout).performClick();
        FileDownloadActivity download = next(main, FileDownloadActivity.class);
        // The download screen starts an intent that carries the viewing intent in EXTRA_INTENT, as
        // a chooser intent does, and that inner intent is what gets checked.
        waitUntil(() -> shadowOf(download).peekNextStartedActivity() != null);
        Intent view = shadowOf(download).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is served through the app's FileProvider under its downloads path, which is why
        // AppHost clears that provider's cached roots between tests.
        assertEquals("content://com.zenmevel.epraise.fileprovider/downloads/worksheet-3.txt", view.getData().toString());
        assertEquals("text/plain", view.getType());
        assertEquals("worksheet-3.txt", download.getTitle().toString());
    }

    @Test
    public void studentAddsAPersonalNoteWhichOnlyTheyCanReopenAndDelete() {
        MainActivity main = signIn("Greenf", "abrown", "student1", false);
        View planner = planner(main);
        // The add item of MainActivity's menu opens an empty note screen for the student.
        shadowOf(main).clickMenuItem(R.id.action_add_new);
        ClassnoteActivity note = next(main, ClassnoteActivity.class);
        ((EditText) note.findViewById(R.id.classnoteTopicEditText)).setText("French");
        ((EditText) note.findViewById(R.id.classnoteContentEditText)).setText("Learn the days of the week.");
        pickDate(note, R.id.classnoteDueTextView, 1);
        shadowOf(note).clickMenuItem(R.id.action_add_new);
        returnResult(note, main);
        waitUntil(() -> row(planner, "French") != null);
        // A note the student creates is stored with the student's id instead of a class id, and
        // the test expects its type to be PE.
        JsonObject added = server("classnotes", "topic", "French", "student", "201");
        assertEquals("PE", State.str(added, "type"));

        open(planner, "French");
        ClassnoteActivity reopened = next(main, ClassnoteActivity.class);
        assertEquals("Learn the days of the week.", ((EditText) reopened.findViewById(R.id.classnoteContentEditText)).getText().toString());

        // Deleted, it stays gone when marking another note done splits the planner's notes again.
        reopened.findViewById(R.id.classnoteDeleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(reopened, main);
        waitUntil(() -> server("classnotes", "topic", "French", "student", "201").size() == 0);
        // Marking another note done starts the re-split, and the 500 ms of looper time lets the
        // delayed move run before the planner is searched again.
        status(row(planner, "Maths - Fractions")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(row(planner, "French"));
        // segment_two switches the planner to its second list, which is checked as well, so the
        // deleted note is absent from both.
        planner.findViewById(R.id.segment_two).performClick();
        assertNull(row(planner, "French"));
    }

    @Test
    public void studentMarksHomeworkDoneAndNotDoneInPlanner() {
        View planner = planner(signIn("Greenf", "abrown", "student1", false));
        View row = row(planner, "Maths - Fractions");
        assertEquals("Not done", status(row).getText().toString());
        // Tapping the status badge toggles the homework; the server's homework_status record for
        // note 501 and this student should reach complete_status 1.
        status(row).performClick();
        waitUntil(() -> State.str(server("homework_status", "classnote", "501", "student", "201"), "complete_status").equals("1"));
        // The note moves to Completed half a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(row(planner, "Maths - Fractions"));
        // The rows moved up; the badges of notes that can't be toggled change no other note.
        status(row(planner, "Maths - Fractions quiz")).performClick();
        status(row(planner, "English - Book review")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Once the 500 ms have passed, this row must still read Not done after the two taps above.
        assertEquals("Not done", status(row(planner, "History - Revision")).getText().toString());
        // On the second segment the completed note reads Done, and tapping it sets complete_status
        // back to 0 on the server.
        planner.findViewById(R.id.segment_two).performClick();
        assertEquals("Done", status(row(planner, "Maths - Fractions")).getText().toString());
        status(row(planner, "Maths - Fractions")).performClick();
        waitUntil(() -> State.str(server("homework_status", "classnote", "501", "student", "201"), "complete_status").equals("0"));
    }

    @Test
    public void studentHandsInAFileForFileUploadHomework() {
        // The picked URI carries PickedFile's authority, and the provider is built under that
        // authority so display-name queries for the URI reach PickedFile.query.
        Uri picked = Uri.parse("content://" + PickedFile.AUTHORITY + "/review.txt");
        Robolectric.buildContentProvider(PickedFile.class).create(PickedFile.AUTHORITY);
        MainActivity main = signIn("Greenf", "abrown", "student1", false);
        // Robolectric's content resolver serves this registered stream for the URI, which gives
        // the upload the bytes of PickedFile.CONTENT.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PickedFile.CONTENT));
        View planner = planner(main);
        // A file that can't be read can't be uploaded.
        Uri unreadable = Uri.parse("content://" + PickedFile.AUTHORITY + "/locked.txt");
        // This stream throws on the first read, so any attempt to read the file's content fails.
        shadowOf(main.getContentResolver()).registerInputStream(unreadable, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("locked");
            }
        });
        // The upload control opens a dialog whose select-file option starts FileUploadActivity
        // from MainActivity.
        row(planner, "English - Book review").findViewById(R.id.fileUploadLinearLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectFileLinearLayout).performClick();
        FileUploadActivity locked = next(main, FileUploadActivity.class);
        // The file chooser's answer is delivered with receiveResult against the intent the upload
        // screen started, and it carries the unreadable URI.
        shadowOf(locked).receiveResult(shadowOf(locked).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(unreadable));
        assertEquals("Error reading file content", ShadowToast.getTextOfLatestToast());
        // After the read error the upload button stays disabled, and cancel leaves the screen.
        assertFalse(locked.findViewById(R.id.uploadButton).isEnabled());
        locked.findViewById(R.id.cancelButton).performClick();

        row(planner, "English - Book review").findViewById(R.id.fileUploadLinearLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectFileLinearLayout).performClick();
        FileUploadActivity upload = next(main, FileUploadActivity.class);
        // The picker's part: the file chooser answers with the picked file.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        // The title begins with the display name from PickedFile.query followed by an opening
        // bracket; the rest of the text is not checked.
        assertTrue(((TextView) upload.findViewById(R.id.fileTitle)).getText().toString().startsWith("review.txt ("));
        upload.findViewById(R.id.uploadButton).performClick();
        returnResult(upload, main);
        assertEquals("Handed in", ShadowToast.getTextOfLatestToast());

        // Note 503's status record for the student shows the hand-in, and its file field holds the
        // id of the stored file.
        JsonObject handedIn = server("homework_status", "classnote", "503", "student", "201");
        assertEquals("1", State.str(handedIn, "handed_in_status"));
        JsonObject file = server("files", "id", State.str(handedIn, "file"), "name", "review.txt");
        // The stored content is Base64, and decoding it as UTF-8 must give back exactly the bytes
        // in PickedFile.CONTENT.
        assertEquals("My book review", new String(Base64.getDecoder().decode(State.str(file, "content")), StandardCharsets.UTF_8));
        planner.findViewById(R.id.segment_two).performClick();
        assertEquals("Handed in", status(row(planner, "English - Book review")).getText().toString());
    }

    @Test
    public void studentAnswersQuizWhichHandsItsHomeworkIn() {
        MainActivity main = signIn("Greenf", "abrown", "student1", false);
        // The row's quiz control starts FormActivity from MainActivity.
        row(planner(main), "Maths - Fractions quiz").findViewById(R.id.quizLinearLayout).performClick();
        FormActivity form = next(main, FormActivity.class);
        // The form loads from the server, and waiting for the Done text means its questions are
        // shown.
        waitUntil(() -> shownTexts(form).contains("Done"));
        assertTrue(shownTexts(form).containsAll(List.of("Fractions quiz", "Answer every question, then press Done.",
                "What is 1/2 + 1/4?*", "1/2 is bigger than 1/3.*", "Write 0.25 as a fraction.")));
        // Only the first required question is answered here, so Done opens the incomplete dialog
        // instead of sending.
        tap(form, "3/4");
        tap(form, "Done");
        assertEquals("Quiz incomplete", dialogTitle());
        tap(form, "True");
        ((EditText) find(form.findViewById(R.id.formRecyclerView), EditText.class)).setText("1/4");
        tap(form, "Done");
        // Sending is asynchronous, so the dialog title is polled until it reads Quiz completed.
        waitUntil(() -> "Quiz completed".equals(dialogTitle()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_center).performClick();
        returnResult(form, main);
        assertEquals("Handed in", ShadowToast.getTextOfLatestToast());

        JsonObject answers = server("form_responses", "form", "601", "user", "s201").getAsJsonObject("answers");
        // Answers are stored under each question's number, in question order, and hold the three
        // choices made above.
        assertEquals("{\"1\":\"3/4\",\"2\":\"True\",\"3\":\"1/4\"}", answers.toString());
        // Completing the quiz also hands in the homework of note 502 for this student.
        assertEquals("1", State.str(server("homework_status", "classnote", "502", "student", "201"), "handed_in_status"));
    }

    @Test
    public void parentSeesAChildsPlannerFromTheMoreMenu() {
        MainActivity main = signIn("Greenf", "sarah.brown@example.com", "parent1", true);
        // tab() selects the More page and returns its view, and the Planner entry is awaited there
        // before it is tapped.
        View more = tab(main, "More");
        waitUntil(() -> find(more, "Planner") != null);
        tap(more, "Planner");
        // The planner opens inside FragmentHolderActivity, whose title reads Homework.
        FragmentHolderActivity holder = next(main, FragmentHolderActivity.class);
        assertEquals("Homework", holder.getTitle().toString());
        waitUntil(() -> shownTexts(holder).contains("Maths - Fractions"));
        assertTrue(shownTexts(holder).containsAll(List.of("English - Book review", "History - Revision", "Not done")));
        // A note from the other child's class must not appear in this planner.
        assertFalse("Daniel's class", shownTexts(holder).contains("Science - Plants"));
    }

    @Test
    public void parentAnswersAChildSelectFormFromAMessageForEachChild() {
        MainActivity main = signIn("Greenf", "sarah.brown@example.com", "parent1", true);
        // The message thread is opened from the Messages tab by its subject text.
        tap(tab(main, "Messages"), "Science museum trip");
        ConversationActivity thread = next(main, ConversationActivity.class);
        // The thread's Open link starts the form screen.
        tap(thread, "Open");
        FormActivity form = next(thread, FormActivity.class);
        // The child-select question lists the parent's children, and waiting for one name means
        // the choices are loaded.
        waitUntil(() -> shownTexts(form).contains("Daniel Brown"));
        assertTrue(shownTexts(form).containsAll(List.of("Science museum trip", "Which child is this form about?*", "Amy Brown", "May your child attend?*")));
        tap(form, "Amy Brown");
        tap(form, "Yes");
        tap(form, "School packed lunch");
        tap(form, "Done");
        waitUntil(() -> "Form sent".equals(dialogTitle()));
        // btn_left of the sent dialog is the choice that goes on with the form for the next child.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        // The next child's turn: Amy's form is in, so only Daniel is left, and he is chosen already.
        waitUntil(() -> !find(form.getWindow().getDecorView(), "Amy Brown").isEnabled());
        tap(form, "No");
        tap(form, "Packed lunch from home");
        tap(form, "Done");
        // The dialog's center button is waited for before both children's responses are checked.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_center).getVisibility() == View.VISIBLE);
        // Each child's response is a separate record keyed by about_child, with answer 1 holding
        // that child's attendance choice.
        assertEquals("Yes", State.str(server("form_responses", "form", "602", "about_child", "201").getAsJsonObject("answers"), "1"));
        assertEquals("No", State.str(server("form_responses", "form", "602", "about_child", "204").getAsJsonObject("answers"), "1"));
    }

    @Test
    public void editedPersonalNoteKeepsItsNewTextWhenThePlannerResplits() {
        MainActivity main = signIn("Greenf", "abrown", "student1", false);
        View planner = planner(main);
        open(planner, "History - Revision");
        // The started intent is taken instead of being launched through next(), so that it can be
        // parcelled first.
        Intent started = shadowOf(main).getNextStartedActivity();
        // The system hands the started screen its own copy of the note, as between processes.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start instead
        // of from the end of the written data.
        parcel.setDataPosition(0);
        ClassnoteActivity edit = launch(ClassnoteActivity.class, Intent.CREATOR.createFromParcel(parcel));
        ((EditText) edit.findViewById(R.id.classnoteContentEditText)).setText("Revise the Normans and the Saxons.");
        // A personal note needs no due date.
        edit.findViewById(R.id.classnoteClearDueDateButton).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_add_new);
        // The result is delivered against the intent the planner started, not against the
        // parcelled copy the edit screen holds.
        shadowOf(main).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitUntil(() -> State.str(server("classnotes", "id", "506", "student", "201"), "content").equals("Revise the Normans and the Saxons."));

        // Marking another note done splits the planner's notes into Todo and Completed again.
        status(row(planner, "Maths - Fractions")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The row is looked up again after the re-split, and its content text must be the edited
        // text, not the text the planner first loaded.
        assertEquals("Revise the Normans and the Saxons.", ((TextView) row(planner, "History - Revision").findViewById(R.id.classnoteContentTextView)).getText().toString());
    }

    /** Stands in for the document picker's provider: one text file. */
    public static class PickedFile extends ContentProvider {
        static final String AUTHORITY = "picker.documents";
        /**
         * The same bytes are registered as the readable file's stream and compared with the
         * server's stored content.
         */
        static final byte[] CONTENT = "My book review".getBytes(StandardCharsets.UTF_8);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // query answers every URI with one row holding only the display name, taken from the
            // URI's last path segment, so .../review.txt is reported as review.txt.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as plain text.
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no URI, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Opens the teacher's first group (7A/Ma) on its Classnotes segment, once its notes are shown. */
    static GroupActivity groupNotes(MainActivity main) {
        // The Groups tab's grid is awaited until its adapter holds at least one group, and then
        // position 0 is clicked.
        GridView groups = tab(main, "Groups").findViewById(R.id.groupGridView);
        waitUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 0);
        groups.performItemClick(null, 0, 0);
        GroupActivity group = next(main, GroupActivity.class);
        // segment_two shows the group's notes, and waiting for the quiz title means the list has
        // loaded.
        group.findViewById(R.id.segment_two).performClick();
        waitUntil(() -> shownTexts(group).contains("Maths - Fractions quiz"));
        return group;
    }

    /** Taps the group's note with this title. */
    static void openNote(GroupActivity group, String title) {
        GridView list = group.findViewById(R.id.groupViewGroupGridView);
        // find() returns the TextView that holds the title, and getPositionForView maps a view
        // inside a row to that row's adapter position.
        list.performItemClick(null, list.getPositionForView(find(list, title)), 0);
    }

    /** The Planner tab's view, once its notes are shown. */
    static View planner(MainActivity main) {
        View planner = tab(main, "Planner");
        // Only a planner with laid-out rows is returned, because row() searches the GridView's
        // current children.
        waitUntil(() -> ((GridView) planner.findViewById(R.id.homeworkList)).getChildCount() > 0);
        return planner;
    }

    /** Selects the tab with this title; returns its page. */
    static View tab(MainActivity main, String title) {
        TabLayout tabs = main.findViewById(R.id.mainActivityTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by their tag, not by their shown text, and every tab is scanned.
            if (title.equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        // The selected page is taken to be a fragment whose menu is visible; waiting until it also
        // has a view means its page has been created.
        waitUntil(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.isMenuVisible() && f.getView() != null));
        // The first fragment with a visible menu is returned, and get() throws if none exists.
        return main.getSupportFragmentManager().getFragments().stream().filter(Fragment::isMenuVisible).findFirst().get().getView();
    }

    /** Picks a date this many days ahead in the picker of the note's due or set date field; returns it. */
    static LocalDate pickDate(ClassnoteActivity note, int field, int days) {
        note.findViewById(field).performClick();
        // The date is counted from today, so days = 2 gives the day after tomorrow.
        LocalDate due = LocalDate.now().plusDays(days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so LocalDate's month value from 1 to 12 is
        // lowered by one; March is passed as 2.
        picker.updateDate(due.getYear(), due.getMonthValue() - 1, due.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date-set callback update the note's field before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return due;
    }

    /** Waits for the screen to finish and hands its result to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        // The screen finishes after its save, so the wait holds until isFinishing turns true.
        waitUntil(from::isFinishing);
        // Robolectric does not deliver results by itself; receiveResult hands the finished
        // screen's result code and data to the starter, against the intent that screen was
        // launched with.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The shown row of the note with this title, or null. */
    static View row(View planner, String title) {
        // Idling first applies pending list updates and layout. Only the GridView's laid-out
        // children are checked, so a note whose row is not laid out gives null; the class runs at
        // a screen height of 1200dp.
        shadowOf(Looper.getMainLooper()).idle();
        GridView list = planner.findViewById(R.id.homeworkList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Titles must match exactly, so Maths - Fractions does not match the row of Maths -
            // Fractions quiz.
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.classnoteTitleTextView)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row of the note with this title. */
    static void open(View planner, String title) {
        GridView list = planner.findViewById(R.id.homeworkList);
        // row() is called twice, and each call idles the looper; the row view is passed along with
        // its position.
        list.performItemClick(row(planner, title), list.getPositionForView(row(planner, title)), 0);
    }

    static TextView status(View row) {
        // The row's status badge, whose text the tests compare with Not done, Done or Handed in.
        return row.findViewById(R.id.classnoteStatusTextView);
    }

    /** Taps the shown view with this text (or the clickable view holding it). */
    static void tap(Activity activity, String text) {
        // This method hides AppHost's tap(Activity, String) and searches the window's decor view
        // through the View overload below.
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        // Two seconds of looper time pass first, so work posted with a delay of up to that long
        // has run before the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> find(root, text) != null);
        View view = find(root, text);
        // A matching label is often not clickable itself, so the search climbs to the nearest
        // clickable parent.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling after the click runs the work the click posted before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view in the tree that is a TextView with this text, or an instance of this class. */
    static View find(View view, Object textOrClass) {
        // Calls with a String argument resolve to the inherited find(View, String), which matches
        // text in the same way, so this overload is reached with a Class. Views that are not
        // visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // && binds tighter than ||, so the view matches either as an instance of the class or as a
        // TextView with exactly this text; children are searched depth-first in their order.
        if (textOrClass instanceof Class && ((Class<?>) textOrClass).isInstance(view) || view instanceof TextView && textOrClass.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), textOrClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This is null when no dialog has been shown yet; otherwise it is the text of the dialog's
        // dialog_title view.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    /** The first object of the server's list with these two key values, or an empty one. */
    static JsonObject server(String list, String key1, String value1, String key2, String value2) {
        // Only the greenfield school's list is scanned, in stored order, and the first object
        // whose two fields both equal the given values is returned.
        for (JsonElement element : State.list(SchoolServer.state.school("greenfield"), list)) {
            JsonObject object = element.getAsJsonObject();
            if (State.str(object, key1).equals(value1) && State.str(object, key2).equals(value2)) {
                return object;
            }
        }
        // An empty object instead of null lets callers check for a deletion with size() == 0.
        return new JsonObject();
    }
}
