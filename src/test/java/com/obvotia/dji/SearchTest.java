/*
 * Robolectric tests for the search tab of MainActivity. Typing filters the list by a
 * case-insensitive part of the name, empty text hides the list, and tapping a row opens
 * SearchResult with the category or product extras. Other tests cover a failed load, which must
 * close the spinner with a toast, and leaving before results arrive. The type helper sets text and
 * waits until the adapter holds the expected row count.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.obvotia.dji.Activities.MainActivity;
import com.obvotia.dji.Activities.SearchResult;
import org.junit.Test;

public class SearchTest extends AppHarness {

    /**
     * The test waits on the adapter's count rather than on the shown children, because the list
     * can be hidden, as it is for empty text.
     */
    private static void type(EditText field, RecyclerView list, String text, int rows) {
        field.setText(text);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
    }

    /**
     * Clicks the parent of the matching text, that is the whole row, and returns the intent it
     * started after checking that it targets SearchResult with the row's name.
     */
    private static Intent tapRow(MainActivity main, RecyclerView list, String name) {
        waitFor(() -> withText(list, name) != null);
        ((View) withText(list, name).getParent()).performClick();
        Intent opened = nextStarted(main);
        assertEquals(SearchResult.class.getName(), opened.getComponent().getClassName());
        assertEquals(name, opened.getStringExtra("name"));
        return opened;
    }

    @Test
    public void typingFiltersByNameAndARowOpensSearchResult() {
        signIn();
        MainActivity main = start(MainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.search);
        View root = main.getSearch().getView();
        EditText field = root.findViewById(R.id.searchText);
        RecyclerView list = root.findViewById(R.id.search_result);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(View.GONE, list.getVisibility());
        // Drains started activities so the later nextStarted calls see only the rows' intents.
        while (shadowOf(main).getNextStartedActivity() != null) {}

        // "GIM" matches both "Gimbal" and "Gimbal Guard", so matching ignores case and finds the
        // text anywhere in the name.
        type(field, list, "GIM", 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        waitFor(() -> withText(list, "Gimbal") != null && withText(list, "Gimbal Guard") != null);

        type(field, list, "series", 1);
        waitFor(() -> withText(list, "AG EFT Series") != null);
        assertNull(withText(list, "Remote"));

        // Clearing the text refills the adapter with all 8 entries but hides the list.
        type(field, list, "", 8);
        assertEquals(View.GONE, list.getVisibility());

        type(field, list, "mavic", 1);
        Intent category = tapRow(main, list, "Mavic Mini");
        // A category row passes its own cat_id with type "0".
        assertEquals("2", category.getStringExtra("cat_id"));
        assertEquals("0", category.getStringExtra("type"));

        type(field, list, "bAt", 1);
        Intent product = tapRow(main, list, "Battery");
        // A product row passes its id "102" as cat_id, with type "1" and its image address.
        assertEquals("102", product.getStringExtra("cat_id"));
        assertEquals("1", product.getStringExtra("type"));
        assertEquals("http://media.example/production/mavic_mini.png", product.getStringExtra("image"));
    }

    @Test
    public void aFailedSearchClosesTheSpinnerAndSaysSo() throws Exception {
        signIn();
        network().answer("get_search_list.php", 500, ERROR_PAGE);
        MainActivity main = start(MainActivity.class, new Intent());
        // A 500 answer for the search list must show the error toast once MainActivity starts, and
        // the spinner must be closed afterwards.
        waitForToast("Something went wrong! Please try again");
        assertFalse(main.getSearch().getDialog().isShowing());
    }

    @Test
    public void leavingBeforeTheResultsArriveCrashesNothing() throws Exception {
        signIn();
        network().leaveMainActivityBefore("get_search_list.php");
    }
}
