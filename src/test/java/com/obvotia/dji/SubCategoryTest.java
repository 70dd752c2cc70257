package com.obvotia.dji;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.obvotia.dji.Activities.SubCategory;
import com.obvotia.dji.Models.LoginPreferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
}
