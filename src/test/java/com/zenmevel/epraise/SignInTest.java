/*
 * Drives the app's sign-in flows end to end under Robolectric against SchoolServer, whose state
 * each test reads directly to check what the app sent. Each test starts from a helper inherited
 * from AppHost, such as signIn, submitLogin or launch. It then uses next to step to the screen of
 * the given class that a tap or launch opens. Results are checked on the static EpraiseApp.user,
 * on toasts, and on the sessions and school records in SchoolServer.state. The private helpers
 * chain together: logOut and the back-key test both end in wentToStart, which expects no user and
 * an empty session map, then the school list opening a login.
 */
package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import schoolserver.SchoolServer;
import schoolserver.State;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppHost {

    @Test
    public void teacherLogsInWithUsernameAndPassword() {
        // "Greenf" narrows the school search to Greenfield Academy alone, as StartTest checks. A
        // title equal to the teacher's display name shows the main screen was built from the
        // logged-in user.
        MainActivity main = signIn("Greenf", "jsmith", "teacher1", false);
        assertEquals("Mr Smith", main.getTitle().toString());
        assertEquals("teacher", EpraiseApp.user.type);
        assertEquals(100, EpraiseApp.user.teacher.quota);
    }

    @Test
    public void parentLogsInWithEmailThroughParentsSegment() {
        // Compared with the teacher sign-in, the call differs in the final true and in naming the
        // parent by e-mail instead of a username.
        signIn("Greenf", "sarah.brown@example.com", "parent1", true);
        assertEquals("parent", EpraiseApp.user.type);
        // The parent's children come back as a list of two, and the second entry is Daniel.
        assertEquals(2, EpraiseApp.user.parent.children.size());
        assertEquals("Daniel", EpraiseApp.user.parent.children.get(1).first_name);
    }

    @Test
    public void wrongPasswordIsRefusedWithServerMessage() {
        // submitLogin hands back the login screen itself rather than following on, so the screen
        // can be checked before the reply is dealt with.
        LoginActivity login = submitLogin("Greenf", "jsmith", "wrong", false);
        // An AppCompatButton here shows the layout went through AppCompat's view factory, which
        // swaps plain Button tags for its own class.
        assertTrue(login.findViewById(R.id.loginButton) instanceof AppCompatButton);
        // A refused login ends on a login screen again, not on MainActivity, and the toast carries
        // the server's own wording.
        next(login, LoginActivity.class);
        assertEquals("Incorrect username or password", ShadowToast.getTextOfLatestToast());
        assertNull(EpraiseApp.user);
        // Opened without a school, the login screen closes.
        assertTrue(launch(LoginActivity.class, null).isFinishing());
        // Without a school the screen finishes at once and says why.
        assertEquals("Could not find school", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parentLogsInWithOneTimeCode() {
        LoginActivity login = openLogin("Greenf");
        // The parents segment is chosen first, and the e-mail is typed before the register link is
        // tapped.
        login.findViewById(R.id.loginParentSegmentOption).performClick();
        ((EditText) login.findViewById(R.id.usernameInputEditText)).setText("tom.carter@example.com");
        login.findViewById(R.id.loginRegisterLink).performClick();
        // The code request screen uses one button and one input for both steps: first the e-mail
        // request, then the code entry.
        LoginCodeRequestActivity codes = next(login, LoginCodeRequestActivity.class);
        TextView button = codes.findViewById(R.id.loginButton);
        EditText email = codes.findViewById(R.id.usernameInputEditText);
        // A refused address can be corrected.
        email.setText("tom.carter@example.org");
        button.performClick();
        // The server's refusal arrives asynchronously, so the toast is polled for.
        waitUntil(() -> "No parent account at this school uses that e-mail address".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(email.isEnabled());
        email.setText("tom.carter@example.com");
        button.performClick();
        // The button's label turning to "Log in" marks the switch from asking for a code to
        // entering it.
        waitUntil(() -> button.getText().toString().equals("Log in"));
        assertEquals("A login code has been sent to tom.carter@example.com", ShadowToast.getTextOfLatestToast());
        // The code the server printed to its log, kept on the parent until it is used.
        String code = State.str(State.find(State.list(SchoolServer.state.school("greenfield"), "parents"), "email",
                "tom.carter@example.com"), "login_token");
        ((EditText) codes.findViewById(R.id.passwordInputEditText)).setText(code);
        // The same button now submits the code.
        button.performClick();
        next(codes, MainActivity.class);
        assertEquals("Ben", EpraiseApp.user.parent.children.get(0).first_name);
    }

    @Test
    public void studentSignsInWithSsoButton1() {
        // signInWithSso taps the button, checks the web screen's title, then completes the sign-in
        // by fetching the server's form and result pages itself.
        signInWithSso(R.id.loginSSOButton1, "Log in with Google", "amy.brown@greenfield.example");
        assertEquals("student", EpraiseApp.user.type);
    }

    @Test
    public void teacherSignsInWithSsoButton2() {
        signInWithSso(R.id.loginSSOButton2, "Log in with Microsoft", "john.smith@greenfield.example");
        assertEquals("Mr Smith", EpraiseApp.user.name);
    }

    @Test
    public void helpLinkShowsSchoolsHelpPage() {
        LoginActivity login = openLogin("Greenf");
        // On the login screen this id belongs to the help link; the help screen it opens reuses
        // the same id for its WebView.
        login.findViewById(R.id.loginHelpWebView).performClick();
        LoginHelpActivity help = next(login, LoginHelpActivity.class);
        assertEquals("Login help", help.getTitle().toString());
        // The help HTML is handed to the WebView with loadDataWithBaseURL, so the shadow's record
        // of that call holds the page text.
        String page = shadowOf((WebView) help.findViewById(R.id.loginHelpWebView)).getLastLoadDataWithBaseURL().data;
        // Both SSO options are described, matching the two SSO buttons tested above.
        assertTrue(page.contains("Please login to the app by clicking the Google button"));
        assertTrue(page.contains("Please login to the app by clicking the Microsoft button"));
    }

    @Test
    public void sessionIsRestoredOnLaunch() {
        signIn("Greenf", "kpatel", "teacher2", false);
        String token = EpraiseApp.user.auth_token;
        // With the in-memory user cleared, only what the app stored remains, so LoadingActivity
        // must rebuild the session from that and the server.
        EpraiseApp.user = null;
        // A fresh launch goes straight to MainActivity while the stored token is still known to
        // the server.
        next(launch(LoadingActivity.class, null), MainActivity.class);
        assertEquals("Mrs Patel", EpraiseApp.user.name);
        // The same token is kept, not a newly issued one.
        assertEquals(token, EpraiseApp.user.auth_token);
        assertEquals(200, EpraiseApp.user.teacher.quota);
        // check_login gave back no push token for this device, so the app sent its own.
        JsonObject teacher = State.find(State.list(SchoolServer.state.school("greenfield"), "teachers"), "username", "kpatel");
        // The push token reaches the server after the main screen is up, so its record is polled
        // until the field is filled.
        waitUntil(() -> !State.str(teacher, "device_notification_token").isEmpty());
    }

    @Test
    public void unknownTokenOnLaunchGoesToSchoolList() {
        signIn("Greenf", "kpatel", "teacher2", false);
        EpraiseApp.user = null;
        // Emptying the server's session map makes the stored token unknown.
        SchoolServer.state.sessions.clear();
        // With an unknown token the launcher falls back to the school list.
        next(launch(LoadingActivity.class, null), SchoolSelectActivity.class);
        assertNull(EpraiseApp.user);
    }

    @Test
    public void recheckAfter26MinutesWithUnknownTokenGoesToStart() {
        MainActivity main = signIn("Greenf", "jsmith", "teacher1", false);
        // The session is removed on the server first, so the recheck below finds the token
        // unknown.
        SchoolServer.state.sessions.clear();
        // last_login_check is in seconds: 26 * 60 = 1560 seconds makes the last check 26 minutes
        // older.
        EpraiseApp.user.last_login_check -= 26 * 60;
        // Moving the main looper's clock on 30 minutes lets the scheduled recheck run. Finding the
        // token unknown, it sends the app to LoadingActivity and drops the user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        next(main, LoadingActivity.class);
        assertNull(EpraiseApp.user);
    }

    @Test
    public void withoutSecureLockScreenTheAppLogsOutInTheBackground() {
        // The student fgreen is logged in, but the reply is not followed to MainActivity yet.
        LoginActivity login = submitLogin("Greenf", "fgreen", "student6", false);
        // The lock screen is looked at when the login's answer arrives.
        shadowOf((KeyguardManager) login.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
        next(login, MainActivity.class);
        // The login still succeeds and only warns.
        assertEquals("Please set a PIN, pattern or password on your device to stay logged in", ShadowToast.getTextOfLatestToast());
        String token = EpraiseApp.user.auth_token;
        // Going to the background clears the user at once. The server session ends later, so its
        // removal is polled.
        toBackground();
        assertNull(EpraiseApp.user);
        waitUntil(() -> !SchoolServer.state.sessions.containsKey(token));

        // Signing in again in the same test, then backgrounding, must keep the new session on the
        // server, the opposite of the first round.
        signIn("Greenf", "fgreen", "student6", false);
        toBackground();
        assertTrue(SchoolServer.state.sessions.containsKey(EpraiseApp.user.auth_token));
    }

    @Test
    public void settingsShowVersionAndLogOut() {
        SettingsActivity settings = openSettings(signIn("Greenf", "jsmith", "teacher1", false));
        TextView version = settings.findViewById(R.id.settingsAppVersionTextView);
        // Only the start of the version line is fixed; the text after the space is not checked.
        assertTrue(version.getText().toString().startsWith("App version 3000.55.00 "));
        settings.findViewById(R.id.settingsLinks).performClick();
        // The links control starts an external ACTION_VIEW intent, not an in-app screen, and
        // getNextStartedActivity takes it off the queue.
        Intent eula = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, eula.getAction());
        assertTrue(eula.getDataString().contains("end-user-license-agreement"));
        logOut(settings);
    }

    @Test
    public void backKeyDialogLogsOut() {
        MainActivity main = signIn("Greenf", "jsmith", "teacher1", false);
        // Back on the main screen opens a dialog, and its left button confirms the logout.
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        SchoolSelectActivity schools = wentToStart(next(main, LoadingActivity.class));
        // Back from the login it opened by itself, a pull-to-refresh shows the school list.
        schools.updateData();
        ListView list = schools.findViewById(R.id.schoolSelectSchoolsListView);
        waitUntil(() -> list.getAdapter() != null);
        // The list reloads without starting another activity, so refreshing does not reopen the
        // login.
        assertNull(shadowOf(schools).peekNextStartedActivity());
    }

    @Test
    public void changedPasswordIsNeededForNextLogin() {
        SettingsActivity settings = openSettings(signIn("Greenf", "abrown", "student1", false));
        settings.findViewById(R.id.settingsChangePasswordButton).performClick();
        ChangePasswordActivity change = next(settings, ChangePasswordActivity.class);
        // The warning dialog shows as soon as the change screen opens, before anything is typed.
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please note that changing your epraise password does not change your Google login password.", warning.getText().toString());
        ((EditText) change.findViewById(R.id.passwordEditText)).setText("new-secret");
        ((EditText) change.findViewById(R.id.passwordConfirmEditText)).setText("new-secret");
        // Both fields hold the same value, and the screen finishes once the server accepts the
        // change.
        change.findViewById(R.id.changePasswordButton).performClick();
        waitUntil(change::isFinishing);
        // Logging out first lets the sign-in below use the new password from the start.
        logOut(settings);
        // The new password is accepted, so the change was kept on the server.
        signIn("Greenf", "abrown", "new-secret", false);
        assertEquals("student", EpraiseApp.user.type);
    }

    /** Taps an SSO button, then plays the browser: signs in to the sign-in service and ends on its result page. */
    private static void signInWithSso(int button, String title, String email) {
        LoginActivity login = openLogin("Greenf");
        login.findViewById(button).performClick();
        LoginHelpActivity sso = next(login, LoginHelpActivity.class);
        assertEquals(title, sso.getTitle().toString());
        WebView webView = sso.findViewById(R.id.loginHelpWebView);
        ShadowWebView browser = shadowOf(webView);
        // The SSO screen loads its start URL after it opens, so the first load is waited for.
        waitUntil(() -> browser.getLastLoadedUrl() != null);
        // Robolectric's WebView records URLs without loading them, so the page is fetched over
        // HTTP here.
        String form = fetch(browser.getLastLoadedUrl());
        // Pulls out the form's action path: for action="/a/b" in the page, action becomes a/b. A
        // page with no such attribute is left whole, because replaceAll returns an unmatched
        // string unchanged.
        String action = form.replaceAll("(?s).*action=\"/([^\"]*)\".*", "$1");
        // Keeps the start URL's query after the last '?' (the greedy .* runs to the final one) and
        // adds the e-mail the service asks for.
        String query = browser.getLastLoadedUrl().replaceAll(".*\\?", "") + "&email=" + email;
        // Submits the form to the server, whose reply is the result page.
        String result = fetch(SchoolServer.state.baseUrl + action + "?" + query);
        // The server replacement stands for the API host, whose result page the app waits for.
        browser.getWebViewClient().onPageFinished(webView, "https://api.service.example/" + action + "?" + query);
        // evaluateJavascript yields a string result as a JSON string literal, so the text between
        // the <pre> tags is quoted before it reaches the app's callback.
        browser.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(result.replaceAll("(?s).*<pre>(.*)</pre>.*", "$1")));
        // The app takes the result as a completed login and opens the main screen.
        next(login, MainActivity.class);
    }

    /**
     * Reads the whole response body as UTF-8. Any failure, including an HTTP error status from
     * openStream, becomes an unchecked exception, so callers and lambdas need not declare it.
     */
    private static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** More tab, then its last item, Settings. */
    private static SettingsActivity openSettings(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.mainActivityTabLayout);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        // Idling lets the tab's fragment and its menu list be created.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = main.findViewById(R.id.itemsRecyclerView);
        // Scrolls to the last menu item before sizing, so that item is among those laid out.
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        menu.measure(0, 0);
        // The RecyclerView has no real size until measured and laid out by hand. The 10000-pixel
        // height leaves room for the last item to be bound to a view holder.
        menu.layout(0, 0, 1000, 10000);
        // findViewHolderForAdapterPosition returns null for items that are not laid out, which the
        // steps above avoid.
        RecyclerView.ViewHolder settings = menu.findViewHolderForAdapterPosition(menu.getAdapter().getItemCount() - 1);
        assertEquals("Settings", ((TextView) settings.itemView.findViewById(R.id.itemTitle)).getText().toString());
        settings.itemView.performClick();
        return next(main, SettingsActivity.class);
    }

    /** Log out with confirmation, back to the start. */
    private static void logOut(SettingsActivity settings) {
        settings.findViewById(R.id.settingsLogoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming goes through LoadingActivity, and wentToStart checks the rest.
        wentToStart(next(settings, LoadingActivity.class));
    }

    /** With the session ended in the server, the start goes to the school list, which opens the last school's login. */
    private static SchoolSelectActivity wentToStart(LoadingActivity loading) {
        assertNull(EpraiseApp.user);
        // The server ends the session after the user is cleared, so the empty session map is
        // polled.
        waitUntil(() -> SchoolServer.state.sessions.isEmpty());
        SchoolSelectActivity schools = next(loading, SchoolSelectActivity.class);
        // next is called for its check that a login screen opened; that screen is not needed here.
        next(schools, LoginActivity.class);
        return schools;
    }
}
