package com.zenmevel.epraise;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start with Robolectric as its host (README): the server replacement, then the launcher as a new user
 * meets it, the school list searched for -Dschool (default "Green"). Prints what the screen shows and saves
 * target/start.png. Not part of the test run (its name matches no test pattern); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        LoadingActivity loading = launch(LoadingActivity.class, null);
        SchoolSelectActivity schools = next(loading, SchoolSelectActivity.class);
        ListView list = schools.findViewById(R.id.schoolSelectSchoolsListView);
        waitUntil(() -> list.getAdapter() != null);
        ((SearchView) schools.findViewById(R.id.schoolSelectSearchView)).setQuery(System.getProperty("school", "Green"), false);
        waitUntil(() -> true);

        System.out.println("Screen " + schools.getTitle() + ": " + shownTexts(schools));
        System.out.println("Screenshot: " + screenshot(schools, new File("target/start.png")).getAbsolutePath());
    }

    static File screenshot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
