/*
 * Walks through a teacher's work as jsmith: groups, awards and demerits, search and class notes.
 * Each test starts from signIn and the Groups tab. Grid and screen texts are read through
 * AppHost's cells and shownTexts, and SchoolServer's state is read afterwards with last and fields
 * to check the stored records. groupsTab sets the main field, which openGroup and the search test
 * use as the screen that starts the next activity, so it must run first in each test. Results of
 * the award and pick screens are passed back by hand with returnResult.
 */
package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenmevel.epraise.fragments.GroupsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;
import schoolserver.State;
import schoolserver.TeacherApi;

/** The teacher's jobs from the app's start, signed in as the seeded jsmith at Greenfield. */
@RunWith(RobolectricTestRunner.class)
public class TeacherTest extends AppHost {

    /**
     * Set by groupsTab and null until then; openGroup and groupsFragment read it.
     */
    private MainActivity main;

    @Test
    public void groupsTabListsClassesAndTutorGroupsAndOpensAClassWithTotals() {
        View groups = groupsTab();
        // The classes segment shows the teacher's two classes, and index 1 is 8B/Sc.
        assertEquals(List.of("7A/Ma Maths", "8B/Sc Science"), cells(groups.findViewById(R.id.groupGridView)));
        GroupActivity group = openGroup(groups, 1);
        assertEquals("8B/Sc", group.getTitle().toString());
        // Each cell reads as the student's name followed by their point total.
        assertEquals(List.of("Daniel Brown 11", "Ella Fisher 3", "Finn Green 0"), students(group));

        // The second segment lists tutor groups, which replace the grid after a reply, so the grid
        // is polled.
        groups.findViewById(R.id.segment_two).performClick();
        waitUntil(() -> cells(groups.findViewById(R.id.groupGridView)).equals(List.of("7A")));
        assertEquals(List.of("Amy Brown 25", "Ben Carter 1", "Chloe Davies 2"), students(openGroup(groups, 0)));
    }

    @Test
    public void pointAwardedToOneStudentRaisesTheirTotal() {
        GroupActivity group = openGroup(groupsTab(), 0);
        AwardStudentActivity award = award(group, 0);
        assertEquals("Amy Brown", award.getTitle().toString());
        // One tap of + takes the award from 1 to 2 points.
        tap(award, "+");
        assertTrue(shownTexts(award).contains("2 points"));
        ((EditText) award.findViewById(R.id.demeritCommentEditText)).setText("Well done");
        // Tapping the reason submits the award, and the screen then finishes.
        tap(award, "Effort");
        returnResult(award, group);
        // Amy's total goes from 25 to 27 with the 2 points.
        assertEquals("Amy Brown 27", students(group).get(0));

        JsonObject point = last("points");
        assertEquals("201 101 301 Maths Effort 2 Well done", fields(point, "student", "teacher", "class_id", "subject", "reason", "value", "comments"));
        // The server's computed remaining quota and the copy held on the app's user agree at 90.
        assertEquals(90, TeacherApi.quotaRemaining(school(), State.find(State.list(school(), "teachers"), "id", "101")));
        assertEquals(90, EpraiseApp.user.teacher.quota_remaining);
    }

    @Test
    public void bulkAwardGivesEachSelectedStudentThePoint() {
        GroupActivity group = openGroup(groupsTab(), 0);
        // Bulk mode makes grid taps select students instead of opening an award.
        shadowOf(group).clickMenuItem(R.id.action_bulkAward);
        GridView grid = group.findViewById(R.id.groupViewGroupGridView);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        group.findViewById(R.id.groupViewBulkAwardButton).performClick();
        AwardStudentActivity award = next(group, AwardStudentActivity.class);
        // The title counts the selected students.
        assertEquals("2 students", award.getTitle().toString());
        // A category and then its subcategory, stored together as "Helping others - Teamwork".
        tap(award, "Helping others");
        tap(award, "Teamwork");
        returnResult(award, group);
        // Amy goes from 25 to 26 and Ben from 1 to 2, one point each; Chloe was not selected and
        // stays at 2.
        assertEquals(List.of("Amy Brown 26", "Ben Carter 2", "Chloe Davies 2"), students(group));
        // The last stored point is Ben's (202), the second student selected.
        assertEquals("202 Helping others - Teamwork 1", fields(last("points"), "student", "reason", "value"));
    }

    @Test
    public void teacherWithAchievementPermissionAwardsFromTheAdminAmounts() {
        // The settings and permission are changed in the server state before signing in, so the
        // app gets them at login.
        school().getAsJsonObject("site_settings").addProperty("admin_points_award_amounts", "1, 2, 5, 10");
        school().getAsJsonObject("site_settings").addProperty("point_categories_admin", "Outstanding achievement");
        State.find(State.list(school(), "teachers"), "id", "101").addProperty("permissions", "achievement");
        AwardStudentActivity award = award(openGroup(groupsTab(), 0), 0);
        tap(award, "+");
        tap(award, "+");
        // Starting from 1, two taps of + step through the admin amounts 1 → 2 → 5.
        assertTrue(shownTexts(award).contains("5 points"));
    }

    @Test
    public void randomStudentOpensTheirAward() {
        // A class without students has no one to pick.
        State.find(State.list(school(), "classes"), "id", "302").add("students", new JsonArray());
        View groups = groupsTab();
        ((GridView) groups.findViewById(R.id.groupGridView)).performItemClick(null, 1, 0);
        GroupActivity empty = next(main, GroupActivity.class);
        shadowOf(empty).clickMenuItem(R.id.action_randomStudent);
        // An empty class shows no random-pick dialog.
        assertNull(ShadowDialog.getLatestDialog());

        GroupActivity group = openGroup(groups, 0);
        shadowOf(group).clickMenuItem(R.id.action_randomStudent);
        // The pick is random, so only membership of the class is checked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String name = ((TextView) dialog.findViewById(R.id.selectedStudent)).getText().toString();
        assertTrue(List.of("Amy Brown", "Ben Carter", "Chloe Davies").contains(name));
        dialog.findViewById(R.id.btnAwardStudent).performClick();
        assertEquals(name, next(group, AwardStudentActivity.class).getTitle().toString());
    }

    @Test
    public void photosToggleLoadsThePlaceholderPhotos() {
        GroupActivity group = openGroup(groupsTab(), 0);
        shadowOf(group).clickMenuItem(R.id.action_showPhotos);
        GridView grid = group.findViewById(R.id.groupViewGroupGridView);
        // A fresh first cell is built after photos are turned on, and its image loads later, so it
        // is polled.
        ImageView photo = grid.getAdapter().getView(0, null, grid).findViewById(R.id.groupMemberImageView);
        waitUntil(() -> photo.getDrawable() != null);
    }

    @Test
    public void demeritWithInterventionSlotFromTutorGroup() {
        View groups = groupsTab();
        groups.findViewById(R.id.segment_two).performClick();
        waitUntil(() -> cells(groups.findViewById(R.id.groupGridView)).equals(List.of("7A")));
        GroupActivity group = openGroup(groups, 0);
        AwardStudentActivity award = award(group, 1);
        tap(award, "Demerits");
        // The demerit starts at "Record only", which means a value of 0.
        assertTrue(shownTexts(award).contains("Record only"));
        // One tap of - makes it a demerit of 1, which lowers Ben's total from 1 to 0.
        tap(award, "-");
        tap(award, "Late");
        tap(award, "History");
        tap(award, "Lunchtime detention");
        // Choosing the intervention brings up five slot buttons; the first is taken.
        waitUntil(() -> ((ViewGroup) award.findViewById(R.id.buttonListLinearLayout)).getChildCount() == 5);
        View slot = ((ViewGroup) award.findViewById(R.id.buttonListLinearLayout)).getChildAt(0);
        slot.performClick();
        returnResult(award, group);
        assertEquals("Ben Carter 0", students(group).get(1));

        assertEquals("202 History Late 1", fields(last("demerits"), "student", "subject", "reason", "value"));
        // The stored intervention's date equals the tapped slot button's view id.
        assertEquals("202 1 " + slot.getId(), fields(last("interventions"), "student", "type", "date"));
    }

    @Test
    public void recordOnlyDemeritWithSubcategoryIsRecordedAsZero() {
        GroupActivity group = openGroup(groupsTab(), 0);
        AwardStudentActivity award = award(group, 2);
        tap(award, "Demerits");
        tap(award, "Disruption");
        tap(award, "Talking");
        // With no tap of -, the demerit stays record only. It is stored with value 0 and leaves
        // Chloe's total at 2.
        tap(award, "No intervention");
        returnResult(award, group);
        assertEquals("Chloe Davies 2", students(group).get(2));
        assertEquals("203 Disruption - Talking 0", fields(last("demerits"), "student", "reason", "value"));
    }

    @Test
    public void searchOpensAStudentsAwardAndAClassListingRecentPicks() {
        // Called to sign in and set main; the Groups tab's view is not needed.
        groupsTab();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = next(main, SearchActivity.class);
        SearchView query = search.findViewById(R.id.searchTextInputSearchView);
        GridView results = search.findViewById(R.id.studentSearchResultsGridView);
        query.setQuery("br", false);
        // "br" matches both Browns, and the results arrive asynchronously.
        waitUntil(() -> cells(results).equals(List.of("Amy Brown Year 7 7A", "Daniel Brown Year 8 8B")));
        pick(results, 1);
        AwardStudentActivity award = next(search, AwardStudentActivity.class);
        assertEquals("Daniel Brown", award.getTitle().toString());
        tap(award, "Homework");
        tap(award, "Science");
        returnResult(award, search);
        // After the award returns, the list shows only the picked student as a recent pick.
        assertEquals(List.of("Daniel Brown Year 8 8B"), cells(results));
        // An award made from search carries class_id 0, with no class involved.
        assertEquals("204 0 Science Homework", fields(last("points"), "student", "class_id", "subject", "reason"));

        // The second segment searches classes, and the same query box and grid are reused.
        search.findViewById(R.id.segment_two).performClick();
        query.setQuery("sc", false);
        waitUntil(() -> cells(results).equals(List.of("8B/Sc Science Mr J Smith")));
        pick(results, 0);
        assertEquals("8B/Sc", next(search, GroupActivity.class).getTitle().toString());
        // The picked class likewise remains as the only listed result.
        assertEquals(List.of("8B/Sc Science Mr J Smith"), cells(results));
    }

    @Test
    public void subjectPickedInTableSelectIsReturnedToATutorGroupsClassnote() {
        View groups = groupsTab();
        groups.findViewById(R.id.segment_two).performClick();
        waitUntil(() -> cells(groups.findViewById(R.id.groupGridView)).equals(List.of("7A")));
        GroupActivity group = openGroup(groups, 0);
        // The tutor group's second segment is chosen before the Add note menu item opens the class
        // note.
        group.findViewById(R.id.segment_two).performClick();
        shadowOf(group).clickMenuItem(R.id.action_addNote);
        ClassnoteActivity note = next(group, ClassnoteActivity.class);
        note.findViewById(R.id.classnoteSubjectTextView).performClick();
        TableSelectActivity select = next(note, TableSelectActivity.class);
        assertEquals("Choose one", select.getTitle().toString());
        RecyclerView list = select.findViewById(R.id.tableSelectResultsRecyclerView);
        // Waits until the single subject is both in the adapter and on screen.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && shownTexts(select).contains("History"));
        tap(select, "History");
        returnResult(select, note);
        // The picked subject is written back into the note's subject field.
        assertEquals("History", ((TextView) note.findViewById(R.id.classnoteSubjectTextView)).getText().toString());
    }

    /** Signs in as the seeded teacher and opens the Groups tab; returns the tab's view once its classes are shown. */
    private View groupsTab() {
        main = signIn("Green", "jsmith", "teacher1", false);
        TabLayout tabs = main.findViewById(R.id.mainActivityTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals is used because tab text is a CharSequence. Every tab is checked, and
            // any titled Groups is selected.
            if ("Groups".contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        // The fragment has a view only once the tab is shown, and its two classes load later, so
        // both are polled together.
        waitUntil(() -> groupsFragment() != null && cells(groupsFragment().getView().findViewById(R.id.groupGridView)).size() == 2);
        return groupsFragment().getView();
    }

    private Fragment groupsFragment() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only a GroupsFragment whose view has been created counts.
            if (fragment instanceof GroupsFragment && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    private GroupActivity openGroup(View groups, int index) {
        ((GridView) groups.findViewById(R.id.groupGridView)).performItemClick(null, index, 0);
        GroupActivity group = next(main, GroupActivity.class);
        // Waits for the group's students to load before handing the screen back.
        waitUntil(() -> !students(group).isEmpty());
        return group;
    }

    private static AwardStudentActivity award(GroupActivity group, int index) {
        ((GridView) group.findViewById(R.id.groupViewGroupGridView)).performItemClick(null, index, 0);
        return next(group, AwardStudentActivity.class);
    }

    /** Waits for the screen to finish and hands its result to the one that started it. */
    private static void returnResult(Activity from, Activity to) {
        waitUntil(from::isFinishing);
        // The result code and data are taken from the finishing screen's shadow and delivered to
        // the screen that started it.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // A wait with an always-true condition gives the work the delivered result starts a chance
        // to run before the assertions that follow.
        waitUntil(() -> true);
    }


    /** Taps a search result (its listener colours the tapped cell). */
    private static void pick(GridView results, int index) {
        // A real row view is passed, unlike the other grid taps here that pass null, because the
        // listener colours the view it is given.
        results.performItemClick(results.getAdapter().getView(index, null, results), index, 0);
    }

    private static List<String> students(GroupActivity group) {
        return cells(group.findViewById(R.id.groupViewGroupGridView));
    }

    private static JsonObject school() {
        return SchoolServer.state.school("greenfield");
    }

    private static JsonObject last(String list) {
        // The most recent record in the named list of the school's state; an empty list throws.
        return State.list(school(), list).get(State.list(school(), list).size() - 1).getAsJsonObject();
    }

    private static String fields(JsonObject object, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            values.add(State.str(object, key));
        }
        // Values are joined by single spaces in key order: student 202 and value 1 give "202 1".
        return String.join(" ", values);
    }
}
