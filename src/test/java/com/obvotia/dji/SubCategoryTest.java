package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import com.obvotia.dji.Activities.SubCategory;
import com.obvotia.dji.Models.LoginPreferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SubCategoryTest extends AppHarness {

    private static SubCategory openAndPick(String categoryId, String header, String product) {
        SubCategory sub = start(SubCategory.class, new Intent().putExtra("id", categoryId));
        View list = sub.findViewById(R.id.categoryList);
        TextView name = sub.findViewById(R.id.category_name);
        waitFor(() -> withText(list, product) != null);
        assertEquals(header, name.getText().toString());
        ((View) withText(list, product).getParent()).performClick();
        assertEquals(View.VISIBLE, sub.findViewById(R.id.animatedLayout).getVisibility());
        assertEquals(product, name.getText().toString());
        return sub;
    }

    @Test
    public void buyingASubCategoryAddsItOnceToTheCart() throws Exception {
        String user = signIn();
        SubCategory sub = openAndPick("5", "Accessories", "Remote");
        waitFor(() -> withText(sub.findViewById(R.id.categoryList), "Charger") != null);

        sub.findViewById(R.id.buy).performClick();
        waitForToast("Product added to cart");
        JSONArray cart = api("get_cart_details.php", "user_id", user).getJSONArray("data");
        assertEquals(1, cart.length());
        JSONObject row = cart.getJSONObject(0);
        assertEquals("2", row.getString("type"));
        assertEquals("202", row.getString("sub_cat_id"));

        sub.findViewById(R.id.buy).performClick();
        waitForToast("Product already added to cart");
        assertEquals(1, api("get_cart_details.php", "user_id", user).getJSONArray("data").length());
    }

    @Test
    public void aRefusedAddShowsTheErrorToast() {
        new LoginPreferences(RuntimeEnvironment.getApplication()).setUserId("99999");
        SubCategory sub = openAndPick("4", "Phantom Parts", "Battery");
        sub.findViewById(R.id.buy).performClick();
        waitForToast("Error adding product! Please try after sometime.");
    }

    @Test
    public void aFailedListClosesTheSpinnerAndAnErrorPageRefusesTheAdd() throws Exception {
        signIn();
        Network network = network();
        network.answer("get_sub_category_list.php", 500, ERROR_PAGE);
        SubCategory failed = start(SubCategory.class, new Intent().putExtra("id", "5"));
        waitFor(() -> !failed.getDialog().isShowing());

        network.backend("get_sub_category_list.php");
        network.answer("add_to_cart_update1.php", 200, ERROR_PAGE);
        SubCategory sub = openAndPick("5", "Accessories", "Remote");
        sub.findViewById(R.id.buy).performClick();
        waitForToast("Error adding product! Please try after sometime.");
    }

    @Test
    public void leavingTheScreenStopsItsLocationUpdates() {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        ActivityController<SubCategory> screen =
                Robolectric.buildActivity(SubCategory.class, new Intent().putExtra("id", "5")).setup();
        waitFor(() -> !screen.get().getDialog().isShowing());
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }
}
