/*
 * Covers a student's point-code claims and concern report as abrown, then reads SchoolServer's
 * state to check what was stored. The point-code tests pass through AddPointCodeActivity and its
 * second stage, whose GridView is filled from the server and tapped by text with pick. The concern
 * report is a Compose screen, driven through semantics nodes. node polls the Compose roots of
 * every window, gathered by nodes, addRoots and addNodes, while click, type and choose call the
 * nodes' semantics actions directly.
 */
package com.zenmevel.epraise;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import schoolserver.SchoolServer;
import schoolserver.State;

@RunWith(RobolectricTestRunner.class)
public class StudentCodeTest extends AppHost {

    @Test
    public void studentClaimsPointWithCode() {
        AddPointCodeActivity add = addPointCode();
        ((EditText) add.findViewById(R.id.inputCodeEditText)).setText("MATH42");
        AddPointCodeStage2Activity stage2 = next(add, AddPointCodeStage2Activity.class);
        GridView grid = stage2.findViewById(R.id.pointCodeStageTwoGridView);
        // Teacher, subject and reason are picked in turn, and stage two finishes after the reason.
        pick(grid, "Mr J Smith (Maths)");
        pick(grid, "Maths");
        pick(grid, "Helping others - Kindness");
        assertTrue(stage2.isFinishing());
        // Stage two's result is delivered to the first screen by hand, taken from the finished
        // activity's shadow.
        shadowOf(add).receiveResult(stage2.getIntent(), Activity.RESULT_OK, shadowOf(stage2).getResultIntent());
        TextView banner = add.findViewById(R.id.pointStatusMessageTextView);
        waitUntil(() -> banner.getText().toString().equals("Point claimed"));
        assertEquals(0, EpraiseApp.user.last_profile_update);
        JsonObject point = last(school().getAsJsonArray("points"));
        // The stored point is compared as one joined list, so a mismatch shows every field at
        // once.
        assertEquals("[201, 101, Maths, Helping others - Kindness, 2]", List.of(State.str(point, "student"),
                State.str(point, "teacher"), State.str(point, "subject"), State.str(point, "reason"), State.str(point, "value")).toString());
        // The code is marked with the claiming student's id, the same 201 as on the point.
        assertEquals("201", State.str(State.find(school().getAsJsonArray("point_codes"), "code", "MATH42"), "claimed_by"));
    }

    @Test
    public void unknownOrClaimedCodeIsRefused() {
        AddPointCodeActivity add = addPointCode();
        TextView status = add.findViewById(R.id.codeStatusTextView);
        ((EditText) add.findViewById(R.id.inputCodeEditText)).setText("USED01");
        // The status text is set after the server's check, so it is polled; USED01 is a code that
        // has already been claimed.
        waitUntil(() -> status.getText().toString().equals("This code has already been claimed"));
        ((EditText) add.findViewById(R.id.inputCodeEditText)).setText("ABC123");
        // ABC123 is not known to the server at all.
        waitUntil(() -> status.getText().toString().equals("This code is not valid"));
        // Neither refused code opens stage two.
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void doneAfterSixthCharacterOpensOneSecondScreen() throws InterruptedException {
        AddPointCodeActivity add = addPointCode();
        EditText input = add.findViewById(R.id.inputCodeEditText);
        input.setText("PT4K9Q");
        // Done is pressed after the sixth character, when typing the code has already started
        // stage two.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        next(add, AddPointCodeStage2Activity.class);
        // Runs the main looper for about half a second of real time (25 × 20 ms) so a second start
        // would have time to happen.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Only the one stage-two start, taken by next above, ever happened.
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void subjectsAreListedOnceAfterResume() {
        AddPointCodeActivity add = addPointCode();
        ((EditText) add.findViewById(R.id.inputCodeEditText)).setText("PT4K9Q");
        // peek leaves the intent queued so it can be taken below.
        waitUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        // Building stage two with an ActivityController lets the test drive pause and resume.
        ActivityController<AddPointCodeStage2Activity> stage2 = Robolectric.buildActivity(AddPointCodeStage2Activity.class,
                shadowOf(add).getNextStartedActivity()).setup();
        GridView grid = stage2.get().findViewById(R.id.pointCodeStageTwoGridView);
        pick(grid, "Mr J Smith (Maths)");
        waitUntil(() -> grid.getAdapter().getCount() > 0);
        // Pausing and resuming makes the screen ask for the subjects again.
        stage2.pause().resume();
        ListAdapter beforeReply = grid.getAdapter();
        // The reply after resume installs a new adapter, so a different adapter object marks its
        // arrival.
        waitUntil(() -> grid.getAdapter() != beforeReply);
        // The count is six, not doubled, because the second reply replaces the list instead of
        // adding to it.
        assertEquals(6, grid.getAdapter().getCount());
    }

    @Test
    public void studentReportsConcern() {
        MainActivity main = signIn("Green", "abrown", "student1", false);
        openMenuItem(main, "Report a concern");
        IncidentReportActivity report = next(main, IncidentReportActivity.class);
        assertEquals("Report a concern", report.getTitle().toString());
        // Frames only as the clock moves: an open dropdown's popup asks for a new frame in every frame.
        ShadowChoreographer.setPaused(true);
        // The submit button starts disabled while the form is empty.
        assertTrue(node("Submit Report").getConfig().contains(SemanticsProperties.INSTANCE.getDisabled()));
        choose("Type", "Verbal");
        choose("Where did this happen?", "Playground");
        choose("When did this happen?", "Lunch");
        type("Involving", "Two year 8 boys");
        type("Details", "They took my bag");
        // Waits for the anonymous option's label; the switch itself is found next by its
        // toggleable state, not by text.
        node("Report anonymously");
        // Takes the first node that has a toggleable state, in the window and tree order that
        // nodes gives.
        click(node(n -> n.getConfig().contains(SemanticsProperties.INSTANCE.getToggleableState())));
        SemanticsNode submit = node("Submit Report");
        // With every field filled and the switch on, submit is enabled.
        assertFalse(submit.getConfig().contains(SemanticsProperties.INSTANCE.getDisabled()));
        click(submit);
        // The OK of the confirmation that follows submitting closes the screen.
        click(node("OK"));
        assertTrue(report.isFinishing());
        JsonObject stored = last(school().getAsJsonArray("incident_reports"));
        // is_anonymous is stored as 1 for the toggled switch.
        assertEquals("[201, Verbal, Playground, Lunch, Two year 8 boys, They took my bag, 1]", List.of(State.str(stored, "student"),
                State.str(stored, "type"), State.str(stored, "location"), State.str(stored, "time"), State.str(stored, "involving"),
                State.str(stored, "comments"), State.str(stored, "is_anonymous")).toString());
    }

    /**
     * Signs in as the student abrown through the "Green" school search and opens the point-code
     * screen from the More tab.
     */
    private static AddPointCodeActivity addPointCode() {
        MainActivity main = signIn("Green", "abrown", "student1", false);
        openMenuItem(main, "Add point code");
        return next(main, AddPointCodeActivity.class);
    }

    /** The More tab, then the item with this title. */
    private static void openMenuItem(MainActivity main, String title) {
        TabLayout tabs = main.findViewById(R.id.mainActivityTabLayout);
        // The More tab is the last tab.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(getMainLooper()).idle();
        RecyclerView menu = main.findViewById(R.id.itemsRecyclerView);
        // Measuring and laying out by hand gives the RecyclerView child views to search. Only
        // items that fit within the 10000-pixel height are found, since only attached children are
        // checked.
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 10000);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView itemTitle = menu.getChildAt(i).findViewById(R.id.itemTitle);
            if (itemTitle != null && itemTitle.getText().toString().equals(title)) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        // A title missing from the laid-out items fails the test here.
        fail("no menu item " + title);
    }

    /** Waits for the grid to list this text, then taps it. */
    private static void pick(GridView grid, String text) {
        // A one-element array, because the lambda can only write through an effectively final
        // holder.
        int[] position = {-1};
        waitUntil(() -> {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                // Each row is built fresh from the adapter to read its text, so rows the grid has
                // not laid out are still checked.
                View row = grid.getAdapter().getView(i, null, grid);
                // The text is trimmed before comparing, so padded labels still match.
                if (((TextView) row.findViewById(R.id.point_code_row)).getText().toString().trim().equals(text)) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Clicks by position with no view, using the index the wait recorded.
        grid.performItemClick(null, position[0], 0);
    }

    private static JsonObject school() {
        return SchoolServer.state.school("greenfield");
    }

    private static JsonObject last(JsonArray list) {
        // Takes the most recent record; an empty array throws here.
        return list.get(list.size() - 1).getAsJsonObject();
    }

    // The Compose screens, read through the semantics tree of every Compose root in the app's windows
    // (the form, a dropdown's popup, a dialog).

    private static void choose(String label, String option) {
        // The label opens the dropdown, and the option is then found in the popup it opens.
        click(node(label));
        click(node(option));
    }

    private static void type(String label, String text) {
        // The SetText action takes an AnnotatedString; empty span and paragraph style lists make
        // it plain text.
        node(label).getConfig().get(SemanticsActions.INSTANCE.getSetText()).getAction()
                .invoke(new AnnotatedString(text, Collections.emptyList(), Collections.emptyList()));
    }

    private static void click(SemanticsNode node) {
        // Invokes the node's onClick action directly, with no touch events or hit testing.
        node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
    }

    /** Waits for the merged node that shows this text. */
    private static SemanticsNode node(String text) {
        return node(n -> {
            // Matches whole strings exactly against each of the node's text entries; part of a
            // text does not match.
            List<AnnotatedString> texts = SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsProperties.INSTANCE.getText());
            return texts != null && texts.stream().anyMatch(t -> t.getText().equals(text));
        });
    }

    private static SemanticsNode node(Predicate<SemanticsNode> test) {
        SemanticsNode[] found = {null};
        waitUntil(() -> {
            // Each poll moves the main looper's clock on 100 ms, which the paused choreographer
            // needs before it draws frames. The nodes are then gathered afresh, since new ones
            // appear only after recomposition.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // The first match in window order, then depth-first tree order, wins.
            found[0] = nodes().stream().filter(test).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    private static List<SemanticsNode> nodes() {
        List<SemanticsNode> nodes = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Every window root is searched, so popups and dialogs in windows of their own are
        // included.
        for (String name : windows.getViewRootNames()) {
            addRoots(windows.getRootView(name), nodes);
        }
        return nodes;
    }

    private static void addRoots(View view, List<SemanticsNode> nodes) {
        // A RootForTest view is a Compose root: its whole semantics tree is collected and the walk
        // stops there, not descending into its child views.
        if (view instanceof RootForTest) {
            addNodes(((RootForTest) view).getSemanticsOwner().getRootSemanticsNode(), nodes);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addRoots(((ViewGroup) view).getChildAt(i), nodes);
            }
        }
    }

    private static void addNodes(SemanticsNode node, List<SemanticsNode> nodes) {
        // Pre-order: each node is added before its children.
        nodes.add(node);
        for (SemanticsNode child : node.getChildren()) {
            addNodes(child, nodes);
        }
    }
}
