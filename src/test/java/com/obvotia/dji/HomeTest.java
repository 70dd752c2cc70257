/*
 * Robolectric tests of the home tab's category list. Tapping the Gimbal repair category adds it to
 * the backend cart and opens its detail screen with the new row's ids. A second tap is refused as
 * a duplicate, Accessories opens SubCategory, and a slide-down panel opens and closes. Network
 * substitutes error pages, holds or early exits for single requests to exercise the failure and
 * teardown paths.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.obvotia.dji.Activities.MainActivity;
import com.obvotia.dji.Activities.MainProdPartDetail;
import com.obvotia.dji.Activities.SubCategory;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends AppHarness {

    /**
     * Waits for the label to appear in the list, then clicks its parent, the row.
     */
    private static void tapRow(View list, String name) {
        waitFor(() -> withText(list, name) != null);
        ((View) withText(list, name).getParent()).performClick();
    }

    @Test
    public void repairCategoriesGoToTheCartAndDetailOthersOpenTheirSubCategories() throws Exception {
        String user = signIn();
        MainActivity main = start(MainActivity.class, new Intent());
        RecyclerView list = main.getServices().getView().findViewById(R.id.categoryList);
        // Waits for all five categories to load, then for each name to be bound.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        for (String name : new String[] {"Gimbal", "Mavic Mini", "AG EFT Series", "Phantom Parts", "Accessories"}) {
            waitFor(() -> withText(list, name) != null);
        }
        // Drains activities started during launch, so nextStarted below returns the one the tap
        // starts.
        while (shadowOf(main).getNextStartedActivity() != null) {}

        tapRow(list, "Gimbal");
        Intent detail = nextStarted(main);
        assertEquals(MainProdPartDetail.class.getName(), detail.getComponent().getClassName());
        JSONArray cart = api("get_cart_details.php", "user_id", user).getJSONArray("data");
        // One type 1 cart row is created, and its id and order id are passed to the detail screen
        // as row_id and order_id.
        assertEquals(1, cart.length());
        JSONObject row = cart.getJSONObject(0);
        assertEquals("1", row.getString("type"));
        assertEquals("1", detail.getStringExtra("cat_id"));
        assertEquals(row.getString("id"), detail.getStringExtra("row_id"));
        assertEquals(row.getString("order_id"), detail.getStringExtra("order_id"));
        assertEquals("main", detail.getStringExtra("from"));

        tapRow(list, "Gimbal");
        // A repeat tap on the same category is refused and leaves the cart at one row.
        waitForToast("Product already added to cart");
        assertEquals(1, api("get_cart_details.php", "user_id", user).getJSONArray("data").length());

        tapRow(list, "Accessories");
        Intent sub = nextStarted(main);
        assertEquals(SubCategory.class.getName(), sub.getComponent().getClassName());
        // Accessories opens SubCategory with id 5 instead of adding to the cart.
        assertEquals("5", sub.getStringExtra("id"));

        View panel = main.getServices().getView().findViewById(R.id.animatedLayout);
        main.getServices().getView().findViewById(R.id.down_arrow).performClick();
        // 400 ms of looper time lets the panel's animation finish before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.getServices().getView().findViewById(R.id.back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aFailedListClosesTheSpinnerAndAnErrorPageRefusesARepair() throws Exception {
        signIn();
        Network network = network();
        // A 500 answer for the list must still close the dialog and show the error toast.
        network.answer("get_category_list.php", 500, ERROR_PAGE);
        MainActivity failed = start(MainActivity.class, new Intent());
        waitForToast("Something went wrong! Please try again");
        assertFalse(failed.getServices().getDialog().isShowing());

        // Restores the real backend for the list while the cart add gets an error page under
        // status 200.
        network.backend("get_category_list.php");
        network.answer("add_to_cart_update1.php", 200, ERROR_PAGE);
        MainActivity main = start(MainActivity.class, new Intent());
        tapRow(main.getServices().getView().findViewById(R.id.categoryList), "Gimbal");
        waitForToast("Error adding product! Please try after sometime.");
    }

    @Test
    public void leavingBeforeTheListOrARepairIsAnsweredCrashesNothing() throws Exception {
        signIn();
        Network network = network();
        network.leaveMainActivityBefore("get_category_list.php");

        // The add request is held until release, so its reply reaches a MainActivity that is
        // already destroyed; the test passes if nothing throws.
        network.hold("add_to_cart_update1.php");
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        tapRow(second.get().getServices().getView().findViewById(R.id.categoryList), "Gimbal");
        // Makes sure the held request has been sent before the activity is torn down.
        network.waitForHeld();
        second.pause().stop().destroy();
        network.release();
    }
}
