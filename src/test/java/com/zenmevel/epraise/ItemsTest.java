/*
 * Walks the item screens, such as activities, charitable causes, draws, the shop, school
 * information and badges, from the More menu or the dashboard into their detail screens. It checks
 * both what is shown and what the seeded school server records afterwards. Navigation is driven by
 * text: tap() waits for a visible text view with the label, climbs to its nearest clickable
 * ancestor and clicks it, and next() takes the activity that click started. Actions that close a
 * detail screen go through answered(), which compares toast counts so each action must raise
 * exactly one toast. Server effects are checked by counting matching rows in the school's JSON
 * lists with rows().
 */
package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenmevel.epraise.model.ImageCache;
import com.zenmevel.epraise.model.Student;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;
import schoolserver.State;

/** Activities, charity, draws, shop, school information and badges, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ItemsTest extends AppHost {

    @Test
    public void studentSignsUpToActivityAndCancels() {
        ItemsActivity activities = fromMenu(signIn("Green", "abrown", "student1", false), "Activities", ItemsActivity.class);
        // All these rows must have loaded before any is opened. They cover a schedule, signup
        // counts, a price and a full activity.
        waitUntil(() -> shownTexts(activities).containsAll(List.of("Every Wednesday at 15:30", "1/10 signed up", "2pp", "Full", "2/2 signed up")));
        // The expected label ends with a space, and the comparison is exact, so that space is
        // checked too.
        assertEquals("Parent signup only ", button(detail(activities, "Oak house art trip")));
        ItemDetailActivity football = detail(activities, "Football club");
        assertEquals("Open", status(football));
        assertEquals("Sign up", button(football));
        // For a student the button signs up directly with no confirm dialog, so answered() gets
        // the button's id rather than 0.
        answered(football, R.id.itemDetailRewardButton, "Amy is signed up to Football club");
        // The detail screen's result is handed back to the list before the same row is opened
        // again.
        shadowOf(activities).receiveResult(football.getIntent(), Activity.RESULT_OK, shadowOf(football).getResultIntent());

        football = detail(activities, "Football club");
        assertEquals("Signed up", status(football));
        answered(football, R.id.itemDetailRewardButton, "Amy is no longer signed up to Football club");
        // Besides the toast, the server's signups for activity 1001 must no longer hold student
        // 201.
        assertEquals(0, rows("activities", "id", "1001", "signups", "201"));
    }

    @Test
    public void parentSignsUpAndRemovesEligibleChildFromBottomSheet() {
        ItemDetailActivity trip = detail(fromMenu(signIn("Green", "sarah.brown@example.com", "parent1", true), "Activities", ItemsActivity.class), "Oak house art trip");
        trip.findViewById(R.id.itemDetailRewardButton).performClick();
        // For a parent the button opens a dialog with one action per child. A child who cannot
        // join gets no sign-up action in it.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertFalse(shownIn(sheet).contains("Sign up Daniel"));
        tap(sheet, "Sign up Amy");
        // Here the detail screen stays open and its status badge changes in place, which is why
        // the status is waited for rather than the screen finishing.
        waitUntil(() -> status(trip).equals("Signed up"));
        // The signups for activity 1003 now hold student 201 once.
        assertEquals(1, rows("activities", "id", "1003", "signups", "201"));

        trip.findViewById(R.id.itemDetailRewardButton).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove Amy");
        waitUntil(() -> status(trip).equals("Open"));
        assertEquals("Amy is no longer signed up to Oak house art trip", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherViewsSignupsOfActivityTheyLead() {
        ItemsActivity activities = fromMenu(signIn("Green", "jsmith", "teacher1", false), "Activities", ItemsActivity.class);
        // The Leading filter must drop a club this teacher does not lead from the list.
        tap(activities, "Leading");
        waitUntil(() -> !shownTexts(activities).contains("Football club"));
        ItemDetailActivity chess = detail(activities, "Chess club");
        assertEquals("View signups", button(chess));
        // For the leader the button opens the signed-up students as a group screen titled after
        // the activity.
        chess.findViewById(R.id.itemDetailRewardButton).performClick();
        GroupActivity group = next(chess, GroupActivity.class);
        assertEquals("Chess club", group.getTitle().toString());
        // First and last names are separate texts, so each is checked on its own.
        waitUntil(() -> shownTexts(group).containsAll(List.of("Ella", "Fisher", "Finn", "Green")));
    }

    @Test
    public void activitySessionsListFixturesAndOpenPlainSessionDetail() {
        ItemDetailActivity football = detail(fromMenu(signIn("Green", "abrown", "student1", false), "Activities", ItemsActivity.class), "Football club");
        // The sessions button opens the fixtures list. Only the Training tap is followed by
        // next(), which takes the DetailsActivity it starts.
        football.findViewById(R.id.itemDetailSessionsButton).performClick();
        ListSummaryActivity fixtures = next(football, ListSummaryActivity.class);
        assertEquals("Fixtures", fixtures.getTitle().toString());
        tap(fixtures, "Hillside School (Home)");
        tap(fixtures, "Training");
        assertTrue(shownTexts(next(fixtures, DetailsActivity.class)).contains("Training"));
    }

    @Test
    public void studentDonatesToCause() {
        ItemsActivity causes = fromMenu(signIn("Green", "abrown", "student1", false), "Charitable causes", ItemsActivity.class);
        ItemDetailActivity foodBank = detail(causes, "Local food bank");
        assertEquals("Donate - 5pp", button(foodBank));
        // donated is read from the app's in-memory student, so the check proves the app's own copy
        // gained the 5pp and not only the server.
        int donated = EpraiseApp.user.student.donated;
        confirm(foodBank, "Thank you for your donation");
        assertEquals(donated + 5, EpraiseApp.user.student.donated);
        // The count includes matching rows already in the seed, so it is 2 here and 1 for the draw
        // below.
        assertEquals(2, rows("purchases", "item", "1101", "type", "DONATION"));
    }

    @Test
    public void studentEntersBuyInDrawOnly() {
        ItemsActivity draws = fromMenu(signIn("Green", "abrown", "student1", false), "Draws", ItemsActivity.class);
        // A free draw shows a no-purchase label instead of a priced button.
        assertEquals("No purchase necessary", button(detail(draws, "Lunch with the head teacher")));
        ItemDetailActivity cinema = detail(draws, "Cinema tickets");
        assertEquals("Enter - 5pp", button(cinema));
        confirm(cinema, "You have entered the draw");
        assertEquals(1, rows("purchases", "item", "1201", "type", "DRAW"));
    }

    @Test
    public void studentBuysFromShopOnceConfirmedAndSeesOutOfStockAndNotEnoughPoints() {
        ItemsActivity shop = fromMenu(signIn("Green", "abrown", "student1", false), "Shop", ItemsActivity.class);
        // Items that cannot be bought show the reason in place of a purchase label: out of stock,
        // or too few points.
        assertEquals("Out of stock", button(detail(shop, "Sticker pack")));
        assertEquals("Not enough points", button(detail(shop, "School hoodie")));

        ItemDetailActivity pencilCase = detail(shop, "Pencil case");
        assertEquals("Purchase - 2pp", button(pencilCase));
        // spent must rise by the 2pp price: the value before plus 2.
        int spent = EpraiseApp.user.student.spent;
        confirm(pencilCase, "Thank you for your purchase");
        assertEquals(spent + 2, EpraiseApp.user.student.spent);
        assertEquals(2, rows("purchases", "item", "1302", "type", "SHOP"));
    }

    @Test
    public void studentSeesSchoolInformationForTheirYearAndVisitsPage() {
        ItemsActivity information = fromMenu(signIn("Green", "abrown", "student1", false), "School information", ItemsActivity.class);
        ItemDetailActivity termDates = detail(information, "Term dates");
        // These two rows must not appear in the student's list.
        assertFalse(shownTexts(information).contains("Year 8 options evening"));
        assertFalse(shownTexts(information).contains("Staff handbook"));
        // For a page item the button fires an ACTION_VIEW intent for the page URL instead of a
        // screen of the app.
        termDates.findViewById(R.id.itemDetailRewardButton).performClick();
        Intent visit = shadowOf(termDates).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("http://127.0.0.1:8780/info/term-dates", visit.getDataString());
    }

    @Test
    public void studentOfMilestonesOnlySchoolSeesMilestones() {
        JsonObject settings = SchoolServer.state.school("greenfield").getAsJsonObject("site_settings");
        // Both flags are set to "0" in the server's site settings before sign-in, leaving
        // milestones as the only badge kind. The badges screen must still load and show one.
        settings.addProperty("enable_accolades", "0");
        settings.addProperty("enable_achievements", "0");
        BadgesActivity badges = fromMenu(signIn("Green", "abrown", "student1", false), "Badges", BadgesActivity.class);
        waitUntil(() -> shownTexts(badges).contains("25 points"));
    }

    @Test
    public void studentOpensAchievementsFromDashboardImage() {
        MainActivity main = signIn("Green", "abrown", "student1", false);
        // The achievement name on the dashboard can be tapped and opens the badges screen.
        tap(main, "Star reader");
        BadgesActivity badges = next(main, BadgesActivity.class);
        waitUntil(() -> shownTexts(badges).contains("Star reader"));
        // The memory cache is keyed by the image's full URL built from the server's base URL, so a
        // hit proves the image was fetched.
        waitUntil(() -> ImageCache.getBitmapFromMemoryCache(SchoolServer.state.baseUrl + "images/achievement-reader.png") != null);
    }

    @Test
    public void parentSeesChildsBadgesAndEmptyList() {
        BadgesActivity badges = fromMenu(signIn("Green", "sarah.brown@example.com", "parent1", true), "Badges", BadgesActivity.class);
        // tap() takes the last Badges text in the menu, which sits in the second child's section,
        // hence this child.
        assertEquals("Daniel", ((Student) badges.getIntent().getSerializableExtra("student")).first_name);
        // This child has no accolades, so the empty message shows. The Achievements tab then lists
        // the child's achievements.
        waitUntil(() -> shownTexts(badges).contains("No accolades found"));
        tap(badges, "Achievements");
        waitUntil(() -> shownTexts(badges).contains("Science whizz"));
    }

    /** Taps the list row with this title and opens the detail screen it starts. */
    private static ItemDetailActivity detail(ItemsActivity items, String title) {
        tap(items, title);
        return next(items, ItemDetailActivity.class);
    }

    /** Selects the More tab, taps the menu item and opens the screen it starts. */
    static <T extends Activity> T fromMenu(MainActivity main, String item, Class<T> expected) {
        // More is tapped by its tab text, and the item is then looked for among the texts on
        // screen.
        tap(main, "More");
        tap(main, item);
        return next(main, expected);
    }

    /** The detail screen's action button text. */
    private static String button(ItemDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.itemDetailRewardButton)).getText().toString();
    }

    private static String status(ItemDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.itemDetailStatusBadgeTextView)).getText().toString();
    }

    /** Taps the action button and says Yes, then waits as answered() does. */
    private static void confirm(ItemDetailActivity detail, String message) {
        detail.findViewById(R.id.itemDetailRewardButton).performClick();
        // 0 tells answered() to press the dialog's positive button rather than a view of the
        // screen.
        answered(detail, 0, message);
    }

    /** Taps the view (or the confirm dialog's Yes for 0); the screen closes on the answer, toasted once. */
    private static void answered(ItemDetailActivity detail, int view, String message) {
        int toasts = ShadowToast.shownToastCount();
        (view == 0 ? ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) : detail.findViewById(view)).performClick();
        // The screen finishing marks the action as done, and only then is the toast count checked.
        waitUntil(detail::isFinishing);
        // Exactly one toast more than before, so no toast or a second one fails.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** How many rows of a seed list have the key's value, and the second key's value (or list item). */
    private static int rows(String list, String key, String value, String key2, String value2) {
        int count = 0;
        for (JsonElement element : State.list(SchoolServer.state.school("greenfield"), list)) {
            JsonObject row = element.getAsJsonObject();
            JsonElement second = row.get(key2);
            // Adds 1 for each row whose key equals value and whose key2 either is an array holding
            // value2 as a JSON string, or is a single value equal to value2 as a string.
            count += State.str(row, key).equals(value) && (second.isJsonArray() ? second.getAsJsonArray().contains(new JsonPrimitive(value2))
                    : second.getAsString().equals(value2)) ? 1 : 0;
        }
        return count;
    }

    private static List<String> shownIn(View root) {
        List<String> texts = new ArrayList<>();
        // Passing null asks find for every shown text view, whatever its text.
        for (View view : find(root, null, new ArrayList<>())) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** Waits until the activity shows the text, then taps the clickable view that holds it. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Waits until the text shows under root, then taps the clickable view that holds its last showing. */
    static void tap(View root, String text) {
        List<View> found = new ArrayList<>();
        // found grows only on the pass that succeeds, because earlier passes find nothing to add.
        waitUntil(() -> !find(root, text, found).isEmpty());
        // The last match in view order is tapped when a text appears more than once, such as the
        // second child's Badges row in a parent's menu.
        View view = found.get(found.size() - 1);
        // Climbs to the nearest clickable ancestor, since a label usually sits inside a row that
        // takes the click.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Adds the shown text views (with this text, unless null) under the view to found. */
    private static List<View> find(View view, String text, List<View> found) {
        // A view that is not VISIBLE skips its whole subtree. Empty text views still count here
        // when text is null.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && (text == null || ((TextView) view).getText().toString().equals(text))) {
                found.add(view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
        return found;
    }
}
