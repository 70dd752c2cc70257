/*
 * Robolectric tests for SearchResult's two buttons. For a type "0" category, only repair shows; it
 * adds a repair row and opens the repair detail. For a type "1" product, only purchase shows; it
 * adds a purchase row keyed by the product's id. open also checks that the title shows the passed
 * name, and onlyCartRow fails unless the cart holds exactly one row.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.obvotia.dji.Activities.MainProdPartDetail;
import com.obvotia.dji.Activities.SearchResult;
import org.json.JSONObject;
import org.junit.Test;

public class SearchResultTest extends AppHarness {

    private static SearchResult open(String name, String catId, String type) {
        SearchResult result = start(SearchResult.class, new Intent().putExtra("name", name)
                .putExtra("image", "").putExtra("cat_id", catId).putExtra("type", type));
        assertEquals(name, ((TextView) result.findViewById(R.id.category_name)).getText().toString());
        return result;
    }

    private static JSONObject onlyCartRow(String user) throws Exception {
        org.json.JSONArray cart = api("get_cart_details.php", "user_id", user).getJSONArray("data");
        assertEquals(1, cart.length());
        return cart.getJSONObject(0);
    }

    @Test
    public void repairAddsARepairRowAndOpensTheDetail() throws Exception {
        String user = signIn();
        // Category "3" with type "0" is a category, so the purchase button is hidden.
        SearchResult result = open("AG EFT Series", "3", "0");
        assertEquals(View.GONE, result.findViewById(R.id.purchase).getVisibility());
        result.findViewById(R.id.repair).performClick();
        Intent detail = nextStarted(result);
        assertEquals(MainProdPartDetail.class.getName(), detail.getComponent().getClassName());
        JSONObject row = onlyCartRow(user);
        assertEquals("1", row.getString("type"));
        assertEquals("3", row.getString("cat_id"));
        // The detail gets the category from the search result, the row ids the backend just
        // assigned, and from "search".
        assertEquals("3", detail.getStringExtra("cat_id"));
        assertEquals(row.getString("id"), detail.getStringExtra("row_id"));
        assertEquals(row.getString("order_id"), detail.getStringExtra("order_id"));
        assertEquals("search", detail.getStringExtra("from"));
    }

    @Test
    public void purchaseAddsTheProductByItsId() throws Exception {
        String user = signIn();
        // Type "1" marks a product; its id "201" goes to the cart as sub_cat_id, and the row gets
        // type "2".
        SearchResult result = open("Charger", "201", "1");
        assertEquals(View.GONE, result.findViewById(R.id.repair).getVisibility());
        result.findViewById(R.id.purchase).performClick();
        waitForToast("Product added to cart");
        JSONObject row = onlyCartRow(user);
        assertEquals("2", row.getString("type"));
        assertEquals("201", row.getString("sub_cat_id"));
    }
}
