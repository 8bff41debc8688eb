/*
 * Checks a first launch with no stored session: LoadingActivity hands over to the school list,
 * which fills its ListView from SchoolServer. Typing "Greenf" into the search view narrows the
 * adapter to a single School, Greenfield Academy, whose name is also among the texts on screen.
 */
package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenmevel.epraise.model.School;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

    @Test
    public void launcherWithoutSessionShowsSearchedSchoolFromServer() {
        LoadingActivity loading = launch(LoadingActivity.class, null);
        SchoolSelectActivity schools = next(loading, SchoolSelectActivity.class);
        ListView list = schools.findViewById(R.id.schoolSelectSchoolsListView);
        // The adapter is only set once the server's list has arrived.
        waitUntil(() -> list.getAdapter() != null);

        ((SearchView) schools.findViewById(R.id.schoolSelectSearchView)).setQuery("Greenf", false);
        // Filtering completes later, so the count is polled rather than read right after setQuery.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Greenfield Academy", ((School) list.getAdapter().getItem(0)).full_name);
        assertTrue(shownTexts(schools).contains("Greenfield Academy"));
        // The layout is inflated through AppCompat's view factory.
        assertTrue(((ViewGroup) schools.findViewById(R.id.schoolSelectRefreshLinearLayout)).getChildAt(0) instanceof AppCompatTextView);
    }
}
