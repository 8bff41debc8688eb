/*
 * Drives the app's list screens under Robolectric by signing in as a student, teacher or parent,
 * opening a list from a main-screen tab, and checking what it shows. The helpers chain together:
 * open selects the tab and taps the n-th matching row, tap and shownOnceLoaded wait for a text
 * before acting or reading, showSummary switches a list to its summary segment, and next returns
 * the activity that the last action started. Row order is checked with assertInOrder over the
 * screen's visible texts. Charts are compared as "label value" strings built by chart from the
 * signed-in user's model.
 */
package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.zenmevel.epraise.HomeTest.page;
import static com.zenmevel.epraise.HomeTest.row;
import static com.zenmevel.epraise.HomeTest.texts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.google.android.material.tabs.TabLayout;
import com.zenmevel.epraise.model.ChartData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** A tall screen, so that every menu entry and list row is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class ListsTest extends AppHost {

    /**
     * Signs in with the student account used by most tests here; parent() uses another account and
     * passes true as the last argument.
     */
    static MainActivity student() {
        return signIn("Green", "abrown", "student1", false);
    }

    static MainActivity parent() {
        return signIn("Green", "sarah.brown@example.com", "parent1", true);
    }

    /** Selects the main screen's tab with this title, taps the n-th (from 0) row there showing the text, and returns the list it opens. */
    static ListSummaryActivity open(MainActivity main, String tab, String text, int n) {
        // Every tab whose title equals the given text is selected; if none matches, the current
        // tab stays and the wait below relies on that page showing the text.
        TabLayout tabs = main.findViewById(R.id.mainActivityTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getText().toString().equals(tab)) {
                tabs.getTabAt(i).select();
            }
        }
        // Waits for more than n rows with the text so that row(..., n) has an n-th match; for
        // example n = 0 needs at least one.
        waitUntil(() -> Collections.frequency(texts(page(main)), text) > n);
        row(page(main), text, n).performClick();
        return next(main, ListSummaryActivity.class);
    }

    /** Waits for the screen to show the text, then taps its row. */
    static void tap(Activity screen, String text) {
        // Waiting first keeps the tap from landing before the list has loaded; the first row with
        // the text is always the one clicked.
        shownOnceLoaded(screen, text);
        row(screen.getWindow().getDecorView(), text, 0).performClick();
    }

    /**
     * Reads the texts again after the wait, so callers get the screen as it stood once the text
     * appeared.
     */
    static List<String> shownOnceLoaded(Activity screen, String text) {
        waitUntil(() -> shownTexts(screen).contains(text));
        return shownTexts(screen);
    }

    static void showSummary(ListSummaryActivity list) {
        list.findViewById(R.id.segment_two).performClick();
        // Either heading counts, since the attendance summary shows "Breakdown" while the other
        // summaries tested here show "By category".
        waitUntil(() -> shownTexts(list).contains("By category") || shownTexts(list).contains("Breakdown"));
    }

    /** What the download offers to a viewer app once it has the file. */
    static String viewed(FileDownloadActivity download) {
        // The started activity is a wrapper whose EXTRA_INTENT holds the real view intent;
        // getNextStartedActivity consumes it, so viewed can be called once per started activity.
        waitUntil(() -> shadowOf(download).peekNextStartedActivity() != null);
        return shadowOf(download).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData().toString();
    }

    static String chart(List<ChartData> data) {
        // Values are rounded so fractional values compare as whole numbers; for example labels
        // Present 75.0 and Late 25.0 give "Present 75, Late 25".
        return data.stream().map(c -> c.label + " " + Math.round(c.value)).collect(Collectors.joining(", "));
    }

    static void assertInOrder(List<String> texts, String... expected) {
        for (int i = 1; i < expected.length; i++) {
            // Checks each adjacent pair by first occurrence: a missing earlier text fails the
            // indexOf >= 0 test, and a missing later text gives -1, which is never greater. With
            // fewer than two expected texts nothing is checked.
            assertTrue(expected[i - 1] + " before " + expected[i] + " in " + texts, texts.indexOf(expected[i - 1]) >= 0 && texts.indexOf(expected[i - 1]) < texts.indexOf(expected[i]));
        }
    }

    @Test
    public void studentSeesOwnPointsNewestFirstWithDetailsAndSummary() {
        ListSummaryActivity points = open(student(), "More", "Points", 0);
        // The three point values must appear in this order, which the test name calls newest
        // first.
        assertInOrder(shownOnceLoaded(points, "+20"), "+3", "+2", "+20");

        tap(points, "Effort");
        List<String> details = shownOnceLoaded(next(points, DetailsActivity.class), "Mr J Smith");
        // Each label on the details screen must be followed by its value.
        assertInOrder(details, "Staff member", "Mr J Smith", "Category", "Effort", "Subject", "Maths", "Value", "2", "Comments", "Great effort in class");

        showSummary(points);
        // The charts are read from the signed-in user's student model rather than from the drawn
        // pie.
        assertEquals("Excellent work 23, Effort 2", chart(EpraiseApp.user.student.points_by_category));
        assertEquals("English 23, Maths 2", chart(EpraiseApp.user.student.points_by_subject));
        // Each chart draws its key below the pie, with the app's font, in about 0.9 of its width.
        View pie = points.findViewById(R.id.profileChartCellChart);
        assertTrue(pie.getHeight() >= 0.9 * pie.getWidth());
        View screen = points.getWindow().getDecorView();
        // Drawing the whole window into an offscreen bitmap runs every view's drawing code, so an
        // exception while rendering the chart or its key fails the test; no pixels are checked.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void teacherOpensOwnDemeritsSummaryFromDashboardThenListAndDetails() {
        ListSummaryActivity demerits = open(signIn("Green", "jsmith", "teacher1", false), "Profile", "Demerits breakdown", 0);
        // All three charts are read only after the year-group breakdown is no longer null.
        waitUntil(() -> EpraiseApp.user.teacher.demerits_by_year_group != null);
        assertEquals("Disruption 1", chart(EpraiseApp.user.teacher.demerits_by_category));
        assertEquals("Year 8 1", chart(EpraiseApp.user.teacher.demerits_by_year_group));
        assertEquals("Science 1", chart(EpraiseApp.user.teacher.demerits_by_subject));

        // The dashboard row opened the summary, so segment_one is clicked to reach the list before
        // a row is tapped.
        demerits.findViewById(R.id.segment_one).performClick();
        tap(demerits, "Disruption");
        // The tapped row's list shows the demerit as a negative value.
        assertTrue(shownTexts(demerits).contains("-1"));
        List<String> details = shownOnceLoaded(next(demerits, DetailsActivity.class), "Finn Green 8B");
        assertInOrder(details, "Student", "Finn Green 8B", "Category", "Disruption", "Sub-category", "Talking", "Subject", "Science");
    }

    @Test
    public void parentOpensChildsInterventionsFromDashboardWithDetailsAndSummary() {
        ListSummaryActivity interventions = open(parent(), "Daniel", "Interventions", 0);
        tap(interventions, "Lunchtime detention");
        List<String> details = shownOnceLoaded(next(interventions, DetailsActivity.class), "Lunchtime detention");
        assertInOrder(details, "Staff member", "Mrs K Patel", "Type", "Lunchtime detention", "Comments", "Late to registration");

        showSummary(interventions);
        assertTrue(shownTexts(interventions).contains("By category"));
    }

    @Test
    public void attendanceShowsMarksAndSummaryFromHistory() {
        ListSummaryActivity attendance = open(student(), "More", "Attendance", 0);
        // Each attendance mark appears before its session label.
        assertInOrder(shownOnceLoaded(attendance, "Late"), "Present", "PM", "Late", "AM");

        showSummary(attendance);
        // The overall percentage sits between the heading and the breakdown.
        assertInOrder(shownTexts(attendance), "Attendance", "100%", "Breakdown");
        assertEquals("Present 75, Late 25", chart(EpraiseApp.user.student.attendance_breakdown));
    }

    @Test
    public void parentOpensChildsSubjectMarksAndMarkDetails() {
        ListSummaryActivity subjects = open(parent(), "More", "Assessment", 0);
        // Each subject's value appears before its name in the visible texts.
        assertInOrder(shownOnceLoaded(subjects, "Maths"), "1", "English", "2", "Maths");

        tap(subjects, "Maths");
        // Tapping a subject opens a second list screen titled with that subject.
        ListSummaryActivity marks = next(subjects, ListSummaryActivity.class);
        assertEquals("Maths", marks.getTitle().toString());
        assertInOrder(shownOnceLoaded(marks, "Algebra quiz"), "18/20", "Fractions test", "7/10", "Algebra quiz");

        tap(marks, "Fractions test");
        DetailsActivity details = next(marks, DetailsActivity.class);
        assertEquals("Fractions test", details.getTitle().toString());
        assertInOrder(shownOnceLoaded(details, "18/20"), "Staff member", "Mr J Smith", "Last updated", "Mark", "18/20");
    }

    @Test
    public void studentSeesDocumentExpiryAndDownloadsIt() {
        ListSummaryActivity documents = open(student(), "More", "Documents", 0);
        assertInOrder(shownOnceLoaded(documents, "Autumn report"), "Autumn report", "Expires in 5 days");

        tap(documents, "Autumn report");
        // The file is offered through the app's file provider under its downloads path.
        assertEquals("content://com.zenmevel.epraise.fileprovider/downloads/autumn-report-amy-brown.txt", viewed(next(documents, FileDownloadActivity.class)));
    }

    @Test
    public void studentOpensNoteAttachmentsFromPlannerAndDownloadsOne() {
        MainActivity main = student();
        // Reuses ClassnotesTest's planner helpers and clicks the row's attachment area rather than
        // the row itself.
        ClassnotesTest.row(ClassnotesTest.planner(main), "English - Reading").findViewById(R.id.fileAttachmentLinearLayout).performClick();
        ListSummaryActivity attachments = next(main, ListSummaryActivity.class);
        assertEquals("Attachments", attachments.getTitle().toString());
        List<String> texts = shownOnceLoaded(attachments, "reading-list.txt");
        assertInOrder(texts, "worksheet-3.txt", "reading-list.txt");
        // The text right after the file name is its subtitle, giving when it was added and its
        // size.
        assertEquals("Added yesterday | 0.1 KB", texts.get(texts.indexOf("reading-list.txt") + 1));

        tap(attachments, "reading-list.txt");
        assertEquals("content://com.zenmevel.epraise.fileprovider/downloads/reading-list.txt", viewed(next(attachments, FileDownloadActivity.class)));
    }

    @Test
    public void teacherSeesLiveStreamNewestFirst() {
        ListSummaryActivity stream = open(signIn("Green", "jsmith", "teacher1", false), "More", "Live stream", 0);
        assertInOrder(shownOnceLoaded(stream, "7A won the inter-house quiz"), "7A won the inter-house quiz", "The football team beat Hillside School 3-1");
    }

    @Test
    public void studentLeaderboardRanksByPoints() {
        ListSummaryActivity leaderboard = open(student(), "More", "Student leaderboard", 0);
        // Each row reads rank, name with form, then points.
        assertInOrder(shownOnceLoaded(leaderboard, "Amy Brown (7A)"), "1", "Amy Brown (7A)", "25pp", "2", "Daniel Brown (8B)", "12pp");
    }

    @Test
    public void studentSeesPurchasesAndDonationsNewestFirst() {
        List<String> texts = shownOnceLoaded(open(student(), "More", "Purchases", 0), "Pencil case");
        assertInOrder(texts, "5pp", "Local food bank", "2pp", "Pencil case");
        // Only the prefix of the line after each item is checked.
        assertTrue(texts.get(texts.indexOf("Local food bank") + 1).startsWith("Donated "));
        assertTrue(texts.get(texts.indexOf("Pencil case") + 1).startsWith("Purchased "));
    }
}
