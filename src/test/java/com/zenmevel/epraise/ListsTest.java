package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zenmevel.epraise.fragments.MenuFragment;
import com.zenmevel.epraise.model.ChartData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A tall screen, so that every menu entry and list row is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class ListsTest extends AppHost {

    static MainActivity student() {
        return signIn("Green", "abrown", "student1", false);
    }

    /** Taps the More tab's entry with this title under the header (a section, or a parent's child) and opens its list. */
    static ListSummaryActivity fromMenu(MainActivity main, String header, String title) {
        TabLayout tabs = main.findViewById(R.id.mainActivityTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("More".equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        View[] menu = new View[1];
        waitUntil(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                menu[0] = fragment instanceof MenuFragment ? fragment.getView() : menu[0];
            }
            return menu[0] != null && tap(menu[0], header, title);
        });
        return next(main, ListSummaryActivity.class);
    }

    /** Clicks the list row showing this text (after the text `after`, when given); false while there is none. */
    static boolean tap(View root, String after, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        boolean seen = after == null;
        for (TextView view : views) {
            if (seen && view.getText().toString().equals(text)) {
                View row = view;
                while (!(row.getParent() instanceof RecyclerView)) {
                    row = (View) row.getParent();
                }
                row.performClick();
                return true;
            }
            seen |= view.getText().toString().equals(after);
        }
        return false;
    }

    static void collect(View view, List<TextView> views) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            views.add((TextView) view);
        }
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** Waits for the screen to show the text, then taps its row. */
    static void tapShown(android.app.Activity screen, String text) {
        waitUntil(() -> tap(screen.getWindow().getDecorView(), null, text));
    }

    static List<String> shownOnceLoaded(android.app.Activity screen, String text) {
        waitUntil(() -> shownTexts(screen).contains(text));
        return shownTexts(screen);
    }

    static void showSummary(ListSummaryActivity list) {
        list.findViewById(R.id.segment_two).performClick();
        waitUntil(() -> shownTexts(list).contains("By category") || shownTexts(list).contains("Breakdown"));
    }

    static String chart(List<ChartData> data) {
        return data.stream().map(c -> c.label + " " + Math.round(c.value)).collect(Collectors.joining(", "));
    }

    static void assertInOrder(List<String> texts, String... expected) {
        for (int i = 1; i < expected.length; i++) {
            assertTrue(expected[i - 1] + " before " + expected[i] + " in " + texts, texts.indexOf(expected[i - 1]) >= 0 && texts.indexOf(expected[i - 1]) < texts.indexOf(expected[i]));
        }
    }

    @Test
    public void studentSeesOwnPointsNewestFirstWithDetailsAndSummary() {
        ListSummaryActivity points = fromMenu(student(), "Me", "Points");
        assertInOrder(shownOnceLoaded(points, "+20"), "+3", "+2", "+20");

        tapShown(points, "Effort");
        List<String> details = shownOnceLoaded(next(points, DetailsActivity.class), "Mr J Smith");
        assertInOrder(details, "Staff member", "Mr J Smith", "Category", "Effort", "Subject", "Maths", "Value", "2", "Comments", "Great effort in class");

        showSummary(points);
        assertEquals("Excellent work 23, Effort 2", chart(EpraiseApp.user.student.points_by_category));
        assertEquals("English 23, Maths 2", chart(EpraiseApp.user.student.points_by_subject));
    }

    @Test
    public void teacherSeesDemeritsTheyGaveWithDetailsAndSummary() {
        ListSummaryActivity demerits = fromMenu(signIn("Green", "jsmith", "teacher1", false), "Me", "Demerits");
        assertTrue(shownOnceLoaded(demerits, "Disruption").contains("-1"));

        tapShown(demerits, "Disruption");
        List<String> details = shownOnceLoaded(next(demerits, DetailsActivity.class), "Finn Green 8B");
        assertInOrder(details, "Student", "Finn Green 8B", "Category", "Disruption", "Sub-category", "Talking", "Subject", "Science");

        showSummary(demerits);
        assertEquals("Disruption 1", chart(EpraiseApp.user.teacher.demerits_by_category));
        assertEquals("Year 8 1", chart(EpraiseApp.user.teacher.demerits_by_year_group));
    }

    @Test
    public void parentSeesChildsInterventionsWithDetailsAndSummary() {
        ListSummaryActivity interventions = fromMenu(signIn("Green", "sarah.brown@example.com", "parent1", true), "Daniel", "Interventions");
        tapShown(interventions, "Lunchtime detention");
        List<String> details = shownOnceLoaded(next(interventions, DetailsActivity.class), "Lunchtime detention");
        assertInOrder(details, "Staff member", "Mrs K Patel", "Type", "Lunchtime detention", "Comments", "Late to registration");

        showSummary(interventions);
        assertTrue(shownTexts(interventions).contains("By category"));
    }

    @Test
    public void attendanceShowsMarksAndSummaryFromHistory() {
        ListSummaryActivity attendance = fromMenu(student(), "Me", "Attendance");
        assertInOrder(shownOnceLoaded(attendance, "Late"), "Present", "PM", "Late", "AM");

        showSummary(attendance);
        assertInOrder(shownTexts(attendance), "Attendance", "100%", "Breakdown");
        assertEquals("Present 75, Late 25", chart(EpraiseApp.user.student.attendance_breakdown));
    }

    @Test
    public void parentOpensChildsSubjectMarksAndMarkDetails() {
        ListSummaryActivity subjects = fromMenu(signIn("Green", "sarah.brown@example.com", "parent1", true), "Amy", "Assessment");
        assertInOrder(shownOnceLoaded(subjects, "Maths"), "1", "English", "2", "Maths");

        tapShown(subjects, "Maths");
        ListSummaryActivity marks = next(subjects, ListSummaryActivity.class);
        assertEquals("Maths", marks.getTitle().toString());
        assertInOrder(shownOnceLoaded(marks, "Algebra quiz"), "18/20", "Fractions test", "7/10", "Algebra quiz");

        tapShown(marks, "Fractions test");
        DetailsActivity details = next(marks, DetailsActivity.class);
        assertEquals("Fractions test", details.getTitle().toString());
        assertInOrder(shownOnceLoaded(details, "18/20"), "Staff member", "Mr J Smith", "Last updated", "Mark", "18/20");
    }

    @Test
    public void studentSeesDocumentExpiryAndDownloadsIt() {
        ListSummaryActivity documents = fromMenu(student(), "Me", "Documents");
        assertInOrder(shownOnceLoaded(documents, "Autumn report"), "Autumn report", "Expires in 5 days");

        tapShown(documents, "Autumn report");
        FileDownloadActivity download = next(documents, FileDownloadActivity.class);
        assertEquals(703, download.getIntent().getIntExtra("fileId", 0));
    }

    @Test
    public void teacherSeesLiveStreamNewestFirst() {
        ListSummaryActivity stream = fromMenu(signIn("Green", "jsmith", "teacher1", false), "School", "Live stream");
        assertInOrder(shownOnceLoaded(stream, "7A won the inter-house quiz"), "7A won the inter-house quiz", "The football team beat Hillside School 3-1");
    }

    @Test
    public void studentLeaderboardRanksByPoints() {
        ListSummaryActivity leaderboard = fromMenu(student(), "Community", "Student leaderboard");
        assertInOrder(shownOnceLoaded(leaderboard, "Amy Brown (7A)"), "1", "Amy Brown (7A)", "25pp", "2", "Daniel Brown (8B)", "12pp");
    }

    @Test
    public void studentSeesPurchasesAndDonationsNewestFirst() {
        List<String> texts = shownOnceLoaded(fromMenu(student(), "Rewards", "Purchases"), "Pencil case");
        assertInOrder(texts, "5pp", "Local food bank", "2pp", "Pencil case");
        assertTrue(texts.get(texts.indexOf("Local food bank") + 1).startsWith("Donated "));
        assertTrue(texts.get(texts.indexOf("Pencil case") + 1).startsWith("Purchased "));
    }
}
