/*
 * Exercises messaging against the in-process SchoolServer, whose stored state the tests edit
 * before signing in and read back afterwards. It covers listing conversations, marking one
 * complete, reading and replying, composing a conversation through the recipients and category
 * pickers, downloading an attachment, opening a conversation from a push notification, and
 * recycling rows in the recipients search adapter. The helpers follow the UI: messages selects the
 * Messages tab and waits for its fragment's adapter, compose opens the new-conversation screen,
 * pick and done run a recipients picker, send picks a category and posts the first message, and
 * result hands a finished picker's result back to its caller.
 */
package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zenmevel.epraise.adapters.ConversationRecipientsSearchAdapter;
import com.zenmevel.epraise.fragments.ConversationsFragment;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.ConversationMember;
import com.zenmevel.epraise.model.EpraiseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import schoolserver.SchoolServer;
import schoolserver.State;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppHost {

    @Test
    public void teacherSeesConversationsAndMarksOneComplete() {
        MainActivity main = signIn("Greenf", "jsmith", "teacher1", false);
        ConversationsFragment messages = messages(main);
        assertTrue(shownTexts(main).containsAll(List.of("Active", "Completed", "Maths homework", "Sarah Brown", "Amy Brown",
                "Chess club", "Ella Fisher")));
        // Exactly one conversation is counted in the teacher's notification counts after sign-in.
        assertEquals(1, (int) EpraiseApp.user.teacher.notification_counts.get(ContentType.conversations));

        // The swipe's "Mark complete" button; the list is laid out again before the server answers.
        RecyclerView list = messages.getView().findViewById(R.id.messagesRecycler);
        // Calls the fragment directly with adapter position 0 instead of performing the swipe
        // gesture.
        messages.sendConversationUpdateRequest(0, "complete");
        // Measuring and laying out at the current size makes the RecyclerView rebind its children
        // now, so the check below sees the rows as they stand right after the request.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals(List.of("Maths homework", "Chess club"), subjects(list));
        waitUntil(() -> "Conversation marked as complete".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the completion as a string; any positive number passes.
        assertTrue(Long.parseLong(State.str(conversation("801"), "completed")) > 0);

        tap(main, "Completed");
        // The Completed tab's list is read through the same RecyclerView and must end up holding
        // only the completed conversation.
        waitUntil(() -> subjects(list).equals(List.of("Maths homework")));
    }

    @Test
    public void teacherBackFromAConversationSeesUnreadOnesFirst() {
        // Edits the server state before sign-in so the list is built from it: removing the t101
        // entry from conversation 804's last_read.
        conversation("804").getAsJsonObject("last_read").remove("t101");
        MainActivity main = signIn("Greenf", "jsmith", "teacher1", false);
        RecyclerView list = messages(main).getView().findViewById(R.id.messagesRecycler);
        assertEquals(List.of("Maths homework", "Chess club"), subjects(list));
        tap(main, "Maths homework");
        ConversationActivity thread = next(main, ConversationActivity.class);
        waitUntil(() -> shownTexts(thread).contains("Thank you, she enjoyed it."));
        thread.onBackPressed();
        // Robolectric does not deliver activity results on its own, so the thread's result code
        // and intent are handed to the main screen by hand.
        shadowOf(main).receiveResult(thread.getIntent(), shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
        // Idling the main looper runs the work posted by the result, so the list has been
        // reordered before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Chess club", "Maths homework"), subjects(list));
    }

    @Test
    public void parentReadsConversationAndReplies() {
        MainActivity main = signIn("Greenf", "sarah.brown@example.com", "parent1", true);
        messages(main);
        tap(main, "Maths homework");
        ConversationActivity thread = next(main, ConversationActivity.class);
        waitUntil(() -> shownTexts(thread).contains("Thank you, she enjoyed it."));
        assertTrue(shownTexts(thread).contains("Amy did very well on today's worksheet."));

        ((EditText) thread.findViewById(R.id.replyTextView)).setText("See you at parents' evening.");
        // A pull-to-refresh leaves the draft unsent.
        thread.onRefresh();
        // Waits for the refresh spinner to stop so the server's count below is read after the
        // refresh finished.
        waitUntil(() -> !((SwipeRefreshLayout) thread.findViewById(R.id.conversationSwipeRefresh)).isRefreshing());
        // Still two messages on the server, so the refresh did not send the typed draft.
        assertEquals(2, conversation("801").getAsJsonArray("messages").size());
        thread.findViewById(R.id.sendReplyButton).performClick();
        waitUntil(() -> shownTexts(thread).contains("See you at parents' evening."));
        // After sending, the reply box is emptied.
        assertEquals("", ((EditText) thread.findViewById(R.id.replyTextView)).getText().toString());
        assertEquals(3, conversation("801").getAsJsonArray("messages").size());
        JsonObject last = conversation("801").getAsJsonArray("messages").get(2).getAsJsonObject();
        // The new third message is stored as sent from p401.
        assertEquals("p401", State.str(last, "from"));
    }

    @Test
    public void teacherStartsConversationThatStudentSeesAfterSigningIn() {
        ConversationNewActivity compose = compose(signIn("Greenf", "jsmith", "teacher1", false));
        ConversationSelectRecipientsActivity picker = pick(compose, R.id.conversationRecipientsListSelectTextView);
        ((SearchView) picker.findViewById(R.id.appSearchView)).setQuery("Amy", false);
        // The search text was set without submitting it, and done picks the matching row shown in
        // the filtered picker.
        done(compose, picker, "Amy Brown");
        assertEquals("Amy Brown", ((TextView) compose.findViewById(R.id.conversationRecipientsListSelectTextView)).getText().toString());
        send(compose, "Fractions", "Please see me about the worksheet.");

        // Logging out and clearing EpraiseApp.user makes the next signIn start a fresh session as
        // the student.
        EpraiseApp.user.logout();
        EpraiseApp.user = null;
        MainActivity student = signIn("Greenf", "abrown", "student1", false);
        messages(student);
        assertTrue(shownTexts(student).containsAll(List.of("Fractions", "Mr J Smith")));
    }

    @Test
    public void parentTagsChildThenWritesToOneOfHerTeachers() {
        ConversationNewActivity compose = compose(signIn("Greenf", "sarah.brown@example.com", "parent1", true));
        // The About picker is run first; the recipients picker then offers a heading for the
        // tagged child's teachers, which is awaited below.
        done(compose, pick(compose, R.id.conversationAboutSelectTextView), "Daniel Brown");
        ConversationSelectRecipientsActivity picker = pick(compose, R.id.conversationRecipientsListSelectTextView);
        waitUntil(() -> shownTexts(picker).contains("Teachers of Daniel Brown"));
        done(compose, picker, "Mrs K Patel");
        send(compose, "Late on Monday", "Daniel will be late on Monday.");

        // The new conversation is expected under id 805 in the server state; conversation fails
        // the test if it is absent.
        JsonObject started = conversation("805");
        // Members and about are compared as their stored JSON text, so order and quoting must
        // match.
        assertEquals("[\"p401\",\"t102\"]", started.get("members").toString());
        assertEquals("[\"204\"]", started.get("about").toString());
    }

    @Test
    public void attachmentIsOfferedToViewerThroughFileProvider() throws IOException {
        MainActivity main = signIn("Greenf", "abrown", "student1", false);
        messages(main);
        tap(main, "Reading list");
        ConversationActivity thread = next(main, ConversationActivity.class);
        tap(thread, "Download");
        FileDownloadActivity download = next(thread, FileDownloadActivity.class);

        // The download starts a chooser whose EXTRA_INTENT is the view intent for the saved file.
        Intent chooser = waitForStart(download);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.zenmevel.epraise.fileprovider/downloads/reading-list.txt", view.getData().toString());
        assertEquals("text/plain", view.getType());
        assertEquals("reading-list.txt", download.getTitle().toString());
        // The file must be saved under the app's external Downloads directory with its own name,
        // and its contents are read as UTF-8.
        File file = new File(download.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "reading-list.txt");
        assertEquals("Year 7 reading list\n- The Hobbit\n- Holes\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pushNotificationTapOpensItsConversation() {
        signIn("Greenf", "jsmith", "teacher1", false);
        EpraiseMessagingService service = Robolectric.setupService(EpraiseMessagingService.class);
        // A message without an id or a target is shown under id 0.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Epraise", "body", "You have new points.")));
        // The first message has neither a notificationId nor a target, and it is found under id 0.
        assertNotNull(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(0));
        service.onMessageReceived(new RemoteMessage(Map.of("targetContentType", "conversation", "targetContentId", "801",
                "notificationId", "8", "title", "Sarah Brown", "body", "Thank you, she enjoyed it.")));
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(8);
        // The notification's content intent is launched as a LoadingActivity, which goes on to the
        // main screen and from there to the target conversation.
        MainActivity main = next(launch(LoadingActivity.class, shadowOf(notification.contentIntent).getSavedIntent()), MainActivity.class);
        ConversationActivity thread = next(main, ConversationActivity.class);
        assertEquals("Maths homework", thread.getTitle().toString());
        waitUntil(() -> shownTexts(thread).contains("Thank you, she enjoyed it."));
    }

    @Test
    public void recipientRowRecycledFromHiddenHeadingIsShownFullSize() {
        // One heading entry marked DATA and one student, so a single row can be bound to each kind
        // in turn.
        ConversationRecipientsSearchAdapter adapter = new ConversationRecipientsSearchAdapter(new ArrayList<>(List.of(
                new ConversationMember("DATA", "DATA", "Students", 0, null, null),
                new ConversationMember("201", "s", "student", 1, "Amy Brown", "7A"))), new ArrayList<>(), false);
        // A FrameLayout serves only as the parent for inflating the row, with view type 0.
        ConversationRecipientsSearchAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        // A bound heading row is collapsed to zero height.
        assertEquals(0, row.itemView.getLayoutParams().height);
        adapter.onBindViewHolder(row, 1);
        // Binding a member to the same row restores its wrapped height, so a recycled heading row
        // is not left hidden.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.itemView.getLayoutParams().height);
        // Recycled back to the heading, the row no longer selects the member.
        adapter.onBindViewHolder(row, 0);
        assertFalse(row.itemView.hasOnClickListeners());
    }

    /** The compose screen, from the Messages tab's add button. */
    private static ConversationNewActivity compose(MainActivity main) {
        messages(main);
        // On the main screen the action_add_new menu item opens the compose screen.
        shadowOf(main).clickMenuItem(R.id.action_add_new);
        return next(main, ConversationNewActivity.class);
    }

    /** The recipients picker that a tap on the compose screen's To or About field opens. */
    private static ConversationSelectRecipientsActivity pick(ConversationNewActivity compose, int field) {
        compose.findViewById(field).performClick();
        return next(compose, ConversationSelectRecipientsActivity.class);
    }

    /** Picks a person in the picker and goes back to the compose screen with Done. */
    private static void done(ConversationNewActivity compose, ConversationSelectRecipientsActivity picker, String name) {
        // The same action_add_new id serves as the picker's Done item.
        tap(picker, name);
        shadowOf(picker).clickMenuItem(R.id.action_add_new);
        result(compose, picker);
    }

    /** Picks the Homework category, gives the subject, and sends the first message with Next and Send. */
    private static void send(ConversationNewActivity compose, String subject, String content) {
        compose.findViewById(R.id.conversationCategorySelectTextView).performClick();
        TableSelectActivity categories = next(compose, TableSelectActivity.class);
        tap(categories, "Homework");
        result(compose, categories);
        ((EditText) compose.findViewById(R.id.conversationSubjectEditText)).setText(subject);
        // On the compose screen action_add_new works as Next, which opens the thread where the
        // first message is typed.
        shadowOf(compose).clickMenuItem(R.id.action_add_new);
        ConversationActivity thread = next(compose, ConversationActivity.class);
        ((EditText) thread.findViewById(R.id.replyTextView)).setText(content);
        thread.findViewById(R.id.sendReplyButton).performClick();
        waitUntil(() -> shownTexts(thread).contains(content));
    }

    /** Opens the Messages tab and waits for its list. */
    private static ConversationsFragment messages(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.mainActivityTabLayout);
        // The Messages tab is found by its tag rather than its title, and the code waits for it to
        // exist before selecting it.
        waitUntil(() -> tab(tabs) != null);
        tab(tabs).select();
        // Waits until a ConversationsFragment has a view and its RecyclerView has an adapter, so
        // callers can read or tap rows.
        waitUntil(() -> list(main) != null && list(main).getView().<RecyclerView>findViewById(R.id.messagesRecycler).getAdapter() != null);
        return list(main);
    }

    private static TabLayout.Tab tab(TabLayout tabs) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Messages".equals(tabs.getTabAt(i).getTag())) {
                return tabs.getTabAt(i);
            }
        }
        return null;
    }

    private static ConversationsFragment list(MainActivity main) {
        for (Object fragment : main.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, so only a created conversations list is
            // returned.
            if (fragment instanceof ConversationsFragment && ((ConversationsFragment) fragment).getView() != null) {
                return (ConversationsFragment) fragment;
            }
        }
        return null;
    }

    private static List<String> subjects(RecyclerView list) {
        List<String> subjects = new ArrayList<>();
        // Only the children the layout manager currently holds are read, in its child order, so
        // rows that are not laid out are not counted.
        for (int i = 0; i < list.getLayoutManager().getChildCount(); i++) {
            subjects.add(((TextView) list.getLayoutManager().getChildAt(i).findViewById(R.id.subject_label)).getText().toString());
        }
        return subjects;
    }


    /** Hands a finished picker's result to its caller, which pauses and resumes around it as on a device. */
    private static void result(Activity caller, Activity picker) {
        // A picker that did not call finish fails here, before any result is delivered.
        assertTrue(picker.isFinishing());
        // The caller is paused and resumed around the result, as on a device, so code that runs on
        // resume sees the new choice.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller);
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
        waitUntil(() -> true);
    }

    private static Intent waitForStart(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Consumes the started intent, so a second call waits for another start.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static JsonObject conversation(String id) {
        // Looks up the conversation by its id field in the greenfield school's conversations list
        // in the live server state, so edits made here reach the app's next request.
        JsonObject c = State.find(State.list(SchoolServer.state.school("greenfield"), "conversations"), "id", id);
        assertNotNull(c);
        return c;
    }
}
