package com.zenmevel.epraise;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/**
 * The host's part for tests and the start: the school server replacement on the port of the app's own
 * api_url setting, activities launched as the system would launch the intents the app starts, and the
 * main looper run while the app waits for the server.
 */
public abstract class AppHost {

    @Before
    public void startServer() throws Exception {
        String apiUrl = RuntimeEnvironment.getApplication().getString(R.string.api_url);
        SchoolServer.start(URI.create(apiUrl).getPort());
        // The app's statics as a fresh process has them.
        EpraiseApp.user = null;
        LoginHelpActivity.user_type = "";
        // FileProvider keeps the file roots of the first test that used it, while each test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The system creates the manifest's providers as the process starts; Robolectric leaves that to its host.
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    @After
    public void stopServer() throws Exception {
        SchoolServer.stop();
        launched.clear();
        // androidx.startup and the process lifecycle keep the first test's application, while each test has its own.
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        LifecycleOwner process = ProcessLifecycleOwner.get();
        for (Object[] field : new Object[][]{{"startedCounter", 0}, {"resumedCounter", 0}, {"pauseSent", true}, {"stopSent", true},
                {"registry", new LifecycleRegistry(process)}}) {
            Field owned = ProcessLifecycleOwner.class.getDeclaredField((String) field[0]);
            owned.setAccessible(true);
            owned.set(process, field[1]);
        }
    }

    /** The activities launched so far, as the system holds them. */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** Launches an activity through its whole start, as the system does. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** Sends the app to the background: the system pauses and stops each screen it shows. */
    static void toBackground() {
        for (ActivityController<?> controller : launched) {
            controller.pause().stop();
        }
        launched.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Launches the activity that the given one started last, with the intent it started it with. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return launch(expected, intent);
    }

    /**
     * Signs in from the app's start as a user does (school search, school row, login form) with a secure
     * lock screen set, so the session is kept; returns the MainActivity the login opens.
     */
    public static MainActivity signIn(String schoolSearch, String username, String password, boolean parent) {
        return next(submitLogin(schoolSearch, username, password, parent), MainActivity.class);
    }

    /** signIn's way up to the tap on the login button; returns the LoginActivity waiting for the answer. */
    static LoginActivity submitLogin(String schoolSearch, String username, String password, boolean parent) {
        LoginActivity login = openLogin(schoolSearch);
        if (parent) {
            login.findViewById(R.id.loginParentSegmentOption).performClick();
        }
        ((EditText) login.findViewById(R.id.usernameInputEditText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordInputEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** From the app's start (with a secure lock screen) to the login screen of the school the search finds first. */
    static LoginActivity openLogin(String schoolSearch) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        SchoolSelectActivity schools = next(launch(LoadingActivity.class, null), SchoolSelectActivity.class);
        ListView list = schools.findViewById(R.id.schoolSelectSchoolsListView);
        // After a log-out the school list opens the last school's login by itself.
        waitUntil(() -> list.getAdapter() != null || shadowOf(schools).peekNextStartedActivity() != null);
        if (list.getAdapter() != null) {
            ((SearchView) schools.findViewById(R.id.schoolSelectSearchView)).setQuery(schoolSearch, false);
            list.performItemClick(null, 0, 0);
        }
        return next(schools, LoginActivity.class);
    }

    /** Runs the main looper until the condition holds, as the app waits for the server's answers. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Taps the clickable view that shows this text, waiting for it to be shown. */
    static void tap(Activity activity, String text) {
        waitUntil(() -> find(activity.getWindow().getDecorView(), text) != null);
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Each grid cell's shown texts, joined by spaces. */
    static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(grid.getAdapter().getView(i, null, grid), texts);
            cells.add(String.join(" ", texts));
        }
        return cells;
    }

    /** The texts the screen shows, in the order of its views. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
