/*
 * Signs each kind of user in and checks what the main screen builds from the server's replies: tab
 * titles with their badge counts, the dashboards for each role, the timetable cards, the More
 * menu, and where push messages lead. Screen content is read by walking the visible text views of
 * the shown tab's fragment in view order. This lets assertShows require a contiguous run of texts,
 * which pins both the values and their order in the layout. row() climbs from a matching text to
 * its RecyclerView item so tests can tap it as a user would. The push tests call the messaging
 * service directly and then read the posted notification or the server's stored student record.
 */
package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zenmevel.epraise.fragments.ConversationsFragment;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.EpraiseMessagingService;
import com.zenmevel.epraise.model.Student;
import com.zenmevel.epraise.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import schoolserver.SchoolServer;
import schoolserver.State;

/** The home screens from the app's start: tabs and badges, dashboards, timetable, the More menu and push notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp") // tall enough that every dashboard cell and timetable card is laid out
public class HomeTest extends AppHost {

    @Test
    public void teacherGetsStaffTabsAndAllowanceDashboard() {
        MainActivity main = signIn("Green", "jsmith", "teacher1", false);
        // Tabs read as title or title:count. For the teacher, only Messages carries a badge, with
        // a count of 1.
        assertEquals(List.of("Profile", "Timetable", "Groups", "Messages:1", "More"), tabs(main));
        assertEquals("Mr Smith", main.getTitle().toString());
        waitUntil(() -> texts(page(main)).contains("Points breakdown")); // charts come with get_profile only
        // Each assertShows needs these texts next to each other in view order, so a label and its
        // value must be adjacent in the tree.
        assertShows(page(main), "Allowance used", "8%", "Points to award", "92");
        assertShows(page(main), "Points awarded", "20");
        assertShows(page(main), "Points breakdown");
        assertShows(page(main), "Demerits", "1");
        assertShows(page(main), "Demerits breakdown");
        assertShows(page(main), "Interventions", "0");
    }

    @Test
    public void studentGetsPlannerBadgeAndDashboardWithBadgeImages() {
        MainActivity main = signIn("Green", "abrown", "student1", false);
        waitUntil(() -> texts(page(main)).contains("Accolades")); // badges come with get_profile only
        // Tabs are read only after the dashboard loads. The Planner badge of 3 matches the 3 due
        // homework shown below.
        assertEquals(List.of("Profile", "Timetable", "Planner:3", "Messages", "More"), tabs(main));
        assertShows(page(main), "Points", "25");
        // The amount left to spend is points minus spent: 25 - 7 = 18.
        assertShows(page(main), "Spent", "7", "18 points to spend");
        assertShows(page(main), "Milestones");
        assertShows(page(main), "25 points", "Achievements");
        assertShows(page(main), "Star reader", "Accolades");
        assertShows(page(main), "Student of the week", "Homework", "3 due", "in the next 7 days", "Attendance", "100%");
        // The first Milestones row's image arrives after the row is laid out, so its drawable is
        // waited for rather than checked at once.
        ImageView milestone = row(page(main), "Milestones", 0).findViewById(R.id.profileImageCellImage);
        waitUntil(() -> milestone.getDrawable() != null);
    }

    @Test
    public void parentGetsATabPerChildWithTheChildsDashboard() {
        MainActivity main = signIn("Green", "sarah.brown@example.com", "parent1", true);
        // A parent gets one tab per child, named by first name, then the shared Messages and More
        // tabs, with no Profile or Timetable tab.
        assertEquals(List.of("Daniel", "Amy", "Messages:1", "More"), tabs(main));
        assertEquals("Daniel", main.getTitle().toString());
        waitUntil(() -> texts(page(main)).contains("Lunchtime detention")); // interventions come with get_profile only
        assertShows(page(main), "Points", "11");
        // The expected date is formatted from the server's own seed with the app's
        // Util.formatDate, so the check does not depend on which date the seed holds.
        assertShows(page(main), "Interventions", Util.formatDate(SchoolServer.state.school("greenfield").getAsJsonArray("interventions")
                .get(0).getAsJsonObject().get("date").getAsLong(), "d MMM"), "Lunchtime detention");
        assertShows(page(main), "Attendance", "25%");
        // Spent appears only on a student's own dashboard, so a parent's view of a child must
        // leave it out.
        assertFalse(texts(page(main)).contains("Spent"));

        ((TabLayout) main.findViewById(R.id.mainActivityTabLayout)).getTabAt(1).select();
        waitUntil(() -> texts(page(main)).contains("Accolades"));
        assertShows(page(main), "Points", "25");
        // The first Homework row must start FragmentHolderActivity for class notes, carrying the
        // child as a serialized Student with id 201.
        row(page(main), "Homework", 0).performClick();
        Intent homework = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentHolderActivity.class.getName(), homework.getComponent().getClassName());
        assertEquals(ContentType.classnotes, homework.getSerializableExtra("activeContentType"));
        assertEquals(201, ((Student) homework.getSerializableExtra("student")).id);
    }

    @Test
    public void timetableTabShowsACardPerDay() {
        MainActivity main = signIn("Green", "abrown", "student1", false);
        ((TabLayout) main.findViewById(R.id.mainActivityTabLayout)).getTabAt(1).select();
        waitUntil(() -> texts(page(main)).contains("Friday"));
        // The whole list is compared, so a day with no lessons, Tuesday here, must produce no
        // card. Each lesson shows its time, class code, and then subject with teacher.
        assertEquals(List.of("Monday", "09:00", "M1", "Maths - Mr Smith", "10:00", "E1", "English - Mrs Patel",
                "Wednesday", "10:00", "M1", "Maths - Mr Smith", "Thursday", "09:00", "E1", "English - Mrs Patel",
                "Friday", "11:15", "M2", "Maths - Mr Smith"), texts(page(main)));
    }

    @Test
    public void parentsMoreMenuHasASectionPerChildAndOpensTheChildsTimetable() {
        MainActivity main = signIn("Green", "sarah.brown@example.com", "parent1", true);
        // both child tabs' get_profile give the children their homework counts, the Planner items' badges
        waitUntil(() -> EpraiseApp.user.parent.children.stream().allMatch(child -> child.notification_counts.containsKey(ContentType.classnotes)));
        ((TabLayout) main.findViewById(R.id.mainActivityTabLayout)).getTabAt(3).select();
        waitUntil(() -> texts(page(main)).contains("Settings"));
        assertEquals("Menu", ((Toolbar) main.findViewById(R.id.mainActivityToolbar)).getTitle().toString());
        // These are the rows each child's section starts with. Each section then shows its Planner
        // badge count, and the counts 3 and 1 tell the two sections apart.
        List<String> child = List.of("Points", "Demerits", "Interventions", "Badges", "Timetable");
        assertShows(page(main), "School", "School information", "Amy");
        // The first child's section runs straight into the next child's heading, which proves the
        // order of the sections. The second child's section is followed by the Community and App
        // sections.
        assertShows(page(main), concat(child, "3", "Planner", "Attendance", "Documents", "Assessment", "Daniel"));
        assertShows(page(main), concat(child, "1", "Planner", "Attendance", "Documents", "Assessment", "Community",
                "Activities", "Parents' evenings", "App", "Settings"));

        // Index 1 picks the Timetable row in the second child's section.
        row(page(main), "Timetable", 1).performClick();
        FragmentHolderActivity holder = next(main, FragmentHolderActivity.class);
        assertEquals("Timetable", holder.getTitle().toString());
        waitUntil(() -> shownTexts(holder).contains("Thursday"));
        // These lessons differ from those in timetableTabShowsACardPerDay, so the holder shows the
        // second child's timetable and not the other child's.
        assertEquals(List.of("Tuesday", "09:00", "S1", "Science - Mr Smith", "Thursday", "11:15", "S1", "Science - Mr Smith",
                "Timetable"), shownTexts(holder));
    }

    @Test
    public void pushShowsANotificationWhoseTapOpensTheConversationForTheChild() {
        signIn("Green", "sarah.brown@example.com", "parent1", true);
        EpraiseMessagingService service = Robolectric.setupService(EpraiseMessagingService.class);
        // Only data keys are sent, so the service builds the notification itself from title and
        // body and posts it under the given notificationId.
        service.onMessageReceived(new RemoteMessage(Map.of("targetContentType", "conversation", "targetChildId", "201",
                "targetContentId", "802", "notificationId", "7", "title", "Mrs Patel", "body", "Please fill in the consent form")));

        // Looked up by 7, the notificationId carried in the message.
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("EPRAISE_NOTIFICATIONS", notification.getChannelId());
        assertEquals("Mrs Patel", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Please fill in the consent form", notification.extras.getString(Notification.EXTRA_TEXT));

        // The notification's tap intent is replayed into LoadingActivity, which must go on to
        // MainActivity with the message's target.
        LoadingActivity loading = launch(LoadingActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        MainActivity main = next(loading, MainActivity.class);
        // Position 2 is Messages in the parent's tab order: first child, second child, Messages,
        // More.
        assertEquals(2, ((TabLayout) main.findViewById(R.id.mainActivityTabLayout)).getSelectedTabPosition());
        Fragment messages = fragment(main);
        assertTrue(messages instanceof ConversationsFragment);
        // The conversations fragment must be for the child named by targetChildId 201.
        assertEquals(201, ((Student) messages.getArguments().getSerializable("student")).id);
    }

    @Test
    public void pushTokenReachesTheServerAndIsCheckedAgainstItOnRestore() {
        signIn("Green", "abrown", "student1", false);
        // Keeps a reference into the server's own state, so later reads see what the app's
        // requests wrote into it.
        JsonObject amy = State.find(SchoolServer.state.school("greenfield").getAsJsonArray("students"), "id", "201");
        // A new push token given to the service must be uploaded for the signed-in student.
        Robolectric.setupService(EpraiseMessagingService.class).onNewToken("token-from-the-push-service");
        waitUntil(() -> State.str(amy, "device_notification_token").equals("token-from-the-push-service"));

        amy.addProperty("app_version", "3000.54.00"); // as the app's previous version left it
        // With the user cleared, LoadingActivity has to start from scratch, as on a fresh launch.
        EpraiseApp.user = null;
        next(launch(LoadingActivity.class, null), MainActivity.class);
        String version = Util.getVersionNumber(RuntimeEnvironment.getApplication());
        // The restore writes the running app version over the stale one, and the stored token is
        // left as uploaded.
        waitUntil(() -> State.str(amy, "app_version").equals(version));
        assertEquals("token-from-the-push-service", State.str(amy, "device_notification_token"));
    }

    /** Each tab's title, with ":count" when it shows a red badge. */
    static List<String> tabs(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.mainActivityTabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab strip is the TabLayout's first child. A tab view there may hold a badge text
            // view found by its tag, and a tab without one gets no suffix.
            TextView badge = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).findViewWithTag("notificationBadge");
            titles.add(tabs.getTabAt(i).getText() + (badge == null ? "" : ":" + badge.getText()));
        }
        return titles;
    }

    /** The fragment of the tab shown (the pager's primary page). */
    static Fragment fragment(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // getFragments also returns fragments kept for other tabs, so the menu-visible flag is
            // what marks the one on screen.
            if (fragment.isMenuVisible()) {
                return fragment;
            }
        }
        // Fails the test when no fragment has its menu visible.
        throw new AssertionError("no tab shown");
    }

    static View page(MainActivity main) {
        return fragment(main).getView();
    }

    /** The visible text views under the view, in the order of its views. */
    static List<TextView> textViews(View view, List<TextView> found) {
        // A view that is not VISIBLE skips its whole subtree, so texts under a hidden parent never
        // count even if they are visible themselves.
        if (view.getVisibility() == View.VISIBLE) {
            // Empty text views are left out, so blank placeholders cannot split the runs that
            // assertShows looks for.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                found.add((TextView) view);
            }
            // Depth first in child order, so the list follows the order of views in the tree.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static List<String> texts(View view) {
        return textViews(view, new ArrayList<>()).stream().map(t -> t.getText().toString()).toList();
    }

    /** The list row holding the n-th (from 0) text view with this text. */
    static View row(View page, String text, int n) {
        // get(n) throws when there are fewer than n + 1 matches, which fails the test at the
        // lookup.
        View view = textViews(page, new ArrayList<>()).stream().filter(t -> t.getText().toString().equals(text)).toList().get(n);
        // Climbs until the parent is a RecyclerView, so the returned view is the list item that
        // holds the text.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    static void assertShows(View page, String... run) {
        assertShows(page, List.of(run));
    }

    static void assertShows(View page, List<String> run) {
        // indexOfSubList matches only consecutive entries, so any extra text between two expected
        // ones fails the check. The message lists everything shown.
        assertTrue("shows " + texts(page), Collections.indexOfSubList(texts(page), run) >= 0);
    }

    static List<String> concat(List<String> first, String... rest) {
        // Copies first because lists made by List.of cannot be added to.
        List<String> all = new ArrayList<>(first);
        all.addAll(List.of(rest));
        return all;
    }
}
