/*
 * Robolectric tests for the order-history list and its read-only HistoryOrderDetail screen. Each
 * test first builds state on the backend: cart rows, saved items and details, an uploaded photo,
 * and a submitted order. It then opens the screens and compares what they show. uploadImage posts
 * a photo over plain HTTP, so no upload service is needed here. openDetail opens the detail with
 * the same extras a history row sends, which the first test checks.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.obvotia.dji.Activities.HistoryOrderDetail;
import com.obvotia.dji.Activities.OrderHistory;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OrderHistoryTest extends AppHarness {

    /**
     * Every item checkbox on the detail screen; the detail test checks each one against the saved
     * items.
     */
    private static final int[] BOXES = {R.id.charger, R.id.remote, R.id.otg_cable, R.id.ac_cable, R.id.gimble_guard,
            R.id.prop_4no, R.id.prop_8no, R.id.battery, R.id.data_cable};

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static HistoryOrderDetail openDetail(String rowId, String orderId) {
        // from "order_history" matches the extra the history row puts on its intent.
        HistoryOrderDetail detail = start(HistoryOrderDetail.class, new Intent().putExtra("cat_id", "1")
                .putExtra("row_id", rowId).putExtra("order_id", orderId).putExtra("from", "order_history"));
        waitFor(() -> !detail.getDialog().isShowing());
        return detail;
    }

    /** Posts a photo for the row as the upload service does: a multipart form with a file part "image". */
    private static JSONObject uploadImage(String... fields) throws Exception {
        // The boundary changes with each call, for example "b" followed by the current nanoTime,
        // and it must not occur inside any part.
        String boundary = "b" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        // Arguments are read as name/value pairs. ("user_id", "7") becomes one part named user_id
        // with body 7; an odd count would index past the end at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        // The file part comes last and is followed by the closing boundary, which carries a
        // trailing "--".
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"image\"; ")
                .append("filename=\"front.png\"\r\nContent-Type: image/png\r\n\r\nPNG\r\n--")
                .append(boundary).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://shop-backend.example/dji/production/add_repair_product_image.php").openConnection();
        // Writing a body makes HttpURLConnection send a POST rather than a GET.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The caller expects status "1" in this JSON before it submits the order.
        return new JSONObject(read(c.getInputStream()));
    }

    @Test
    public void submittedOrdersArePendingAndARepairsOtherDetailsOpensItsDetail() throws Exception {
        // Submits one repair and one purchase (type "2", sub_cat_id "101") in a single order.
        // History lists both as pending with the repair first, and only the repair row offers
        // other details.
        String user = signIn();
        JSONObject repair = api("add_to_cart_update1.php", "user_id", user, "type", "1", "cat_id", "1");
        api("add_to_cart_update1.php", "user_id", user, "type", "2", "sub_cat_id", "101",
                "latitude", "1", "longitude", "1");
        api("submit_order_user.php", "user_id", user, "latitude", "1", "longitude", "1");

        OrderHistory history = start(OrderHistory.class, new Intent());
        RecyclerView list = history.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, rowsShown(list));
        View repairRow = list.getChildAt(0);
        View purchaseRow = list.getChildAt(1);
        assertEquals("Repair", text(repairRow, R.id.type));
        assertEquals("Purchase", text(purchaseRow, R.id.type));
        assertEquals("Pending", text(repairRow, R.id.status));
        assertEquals("Pending", text(purchaseRow, R.id.status));
        // Purchase rows hide the other-details control; the test taps it only on the repair row.
        assertEquals(View.GONE, purchaseRow.findViewById(R.id.other_details).getVisibility());

        repairRow.findViewById(R.id.other_details).performClick();
        Intent next = nextStarted(history);
        assertEquals(HistoryOrderDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("cat_id"));
        // The detail intent carries the ids the backend gave the repair row.
        assertEquals(repair.getString("id"), next.getStringExtra("row_id"));
        assertEquals(repair.getString("order_id"), next.getStringExtra("order_id"));
        assertEquals("order_history", next.getStringExtra("from"));
    }

    @Test
    public void theDetailShowsTheSavedRepairAndItsUploadedImage() throws Exception {
        String user = signIn();
        JSONObject row = api("add_to_cart_update1.php", "user_id", user, "type", "1", "cat_id", "1");
        String id = row.getString("id");
        String order = row.getString("order_id");
        // The indexed item_name[0] and item_name[1] fields save two items for the row: Charger and
        // Data Cable.
        api("update_cart.php", "user_id", user, "order_id", order, "cat_id", "1", "row_id", id,
                "item_name[0]", "Charger", "item_name[1]", "Data Cable");
        api("add_other_item_repair.php", "user_id", user, "order_id", order, "cat_id", "1",
                "serial_no", "SN-7", "other", "Spare blades", "description", "Motor noise");
        assertEquals("1", uploadImage("user_id", user, "order_id", order, "cat_id", "1", "row_id", id)
                .getString("status"));
        api("submit_order_user.php", "user_id", user, "latitude", "1", "longitude", "1");

        HistoryOrderDetail detail = openDetail(id, order);
        // The detail screen shows each value after a label, for example "Description: Motor
        // noise".
        assertEquals("Description: Motor noise", ((EditText) detail.findViewById(R.id.description)).getText().toString());
        assertEquals("Other: Spare blades", ((EditText) detail.findViewById(R.id.other)).getText().toString());
        assertEquals("Serial no: SN-7", ((EditText) detail.findViewById(R.id.serial_no)).getText().toString());
        for (int box : BOXES) {
            CheckBox checkBox = detail.findViewById(box);
            // Only Charger and Data Cable were saved, so only those two boxes are expected checked
            // and visible; every other box must be hidden.
            boolean saved = box == R.id.charger || box == R.id.data_cable;
            assertEquals(checkBox.getText().toString(), saved, checkBox.isChecked());
            assertEquals(checkBox.getText().toString(), saved ? View.VISIBLE : View.GONE, checkBox.getVisibility());
        }

        detail.findViewById(R.id.checkImage).performClick();
        RecyclerView images = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.itemList);
        waitFor(() -> images.getChildCount() == 1);
        assertTrue(shownWhole(images.getChildAt(0).findViewById(R.id.image)));
        assertEquals(1, rowsShown(images));
        // Image rows on the history detail hide the delete control that the cart screen shows.
        assertEquals(View.GONE, images.getChildAt(0).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void anUnknownRowShowsNotAvailableDetails() {
        signIn();
        // Row 999999 is not expected to exist, so each field falls back to N/A after its label;
        // the label spacing is matched exactly as shown.
        HistoryOrderDetail detail = openDetail("999999", "1");
        assertEquals("Other : N/A", ((EditText) detail.findViewById(R.id.other)).getText().toString());
        assertEquals("Description: N/A", ((EditText) detail.findViewById(R.id.description)).getText().toString());
        assertEquals("Serial no: N/A", ((EditText) detail.findViewById(R.id.serial_no)).getText().toString());
    }
}
