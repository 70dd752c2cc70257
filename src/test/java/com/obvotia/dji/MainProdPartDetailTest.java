/*
 * Robolectric tests that drive the repair-detail screen MainProdPartDetail against the backend.
 * Each test signs in, adds a repair row to the cart, and opens the screen for that row with open.
 * It then clicks the screen's controls and checks what the screen shows and what backend scripts
 * report for the same row. pickAndUpload stands in for the system file chooser: it answers the
 * chooser with a content URI served by Picked, then runs the UploadService the app started, so the
 * file really reaches the backend. The static user is set by openNewRepair and read by addRepair
 * and backend, so each test calls openNewRepair before either of them.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import com.obvotia.dji.Activities.MainProdPartDetail;
import java.io.ByteArrayInputStream;
import net.gotev.uploadservice.UploadService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainProdPartDetailTest extends AppHarness {

    /** The document provider a chooser's pick comes from; its bytes are served through ShadowContentResolver. */
    public static class Picked extends ContentProvider {
        /**
         * Used both as the streamed content and, through its length, as the _size column, so the
         * size the app queries always matches the bytes it reads.
         */
        static final byte[] BYTES = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) {
            // The MIME type follows the requested name: "shot.png" gives image/png, while
            // "clip.mp4" or any other name gives video/mp4.
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "video/mp4";
        }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The columns are those of OpenableColumns.DISPLAY_NAME and SIZE, so the app's name
            // and size lookup gets, for example, "shot.png" and BYTES.length in a single row.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
            cursor.addRow(new Object[] {uri.getLastPathSegment(), BYTES.length});
            return cursor;
        }

        /**
         * The provider only serves reads; inserts, deletes and updates change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Signed-in user id shared by the helpers below; it is static, so it holds whatever the last
     * openNewRepair call set.
     */
    private static String user;

    /**
     * Adds a repair row (type "1") for the given category to the user's cart. The returned JSON
     * carries the id and order_id that identify the new row.
     */
    private static JSONObject addRepair(String catId) {
        return api("add_to_cart_update1.php", "user_id", user, "type", "1", "cat_id", catId);
    }

    /**
     * Starts the screen with the four extras it reads, then waits until its progress dialog
     * closes, so the row has finished loading before the caller looks at any view.
     */
    private static MainProdPartDetail open(String rowId, String orderId, String from) {
        MainProdPartDetail detail = start(MainProdPartDetail.class, new Intent().putExtra("cat_id", "1")
                .putExtra("row_id", rowId).putExtra("order_id", orderId).putExtra("from", from));
        waitFor(() -> !detail.getDialog().isShowing());
        return detail;
    }

    /**
     * Creates a fresh repair row in category 1 and opens it as the main screen would, with from
     * "main".
     */
    private static MainProdPartDetail openNewRepair() {
        user = signIn();
        JSONObject row = addRepair("1");
        return open(row.optString("id"), row.optString("order_id"), "main");
    }

    /**
     * Queries a backend script about the row the screen itself holds, using the screen's ids, so
     * checks follow exactly what the screen saved.
     */
    private static JSONObject backend(String script, MainProdPartDetail detail) {
        return api(script, "user_id", user, "cat_id", detail.getCat_id(), "row_id", detail.getRow_id(),
                "order_id", detail.getOrder_id());
    }

    /**
     * Opens a list popup and returns its itemList RecyclerView from the latest dialog; the rows
     * may arrive later, so callers wait for them.
     */
    private static RecyclerView popupList(MainProdPartDetail detail, int button) {
        detail.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.itemList);
    }

    /** Picks a file in the chooser the button opens, and runs the upload service the app starts. */
    private static void pickAndUpload(MainProdPartDetail detail, int button, String type, String name)
            throws Exception {
        // The permission is granted before the click, so the next started activity is the chooser
        // these lines expect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(button).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(type, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Registers Picked under the authority the URI below uses, so the app's type and name/size
        // queries on that URI reach it.
        Robolectric.setupContentProvider(Picked.class, "com.obvotia.dji.test.picked");
        Uri uri = Uri.parse("content://com.obvotia.dji.test.picked/" + name);
        // Opening this URI yields a new stream over BYTES each time, so repeated reads by the app
        // and the upload service each get the full content.
        shadowOf(detail.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(Picked.BYTES));
        // Returns the pick as a successful chooser result, which is what triggers the upload.
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // The result makes the app start UploadService. The test builds the service from that same
        // intent and runs one start command, so the upload happens inside the test.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void updateSavesTickedItemsAndFieldsGoesBackAndTheCartScreenShowsThemAgain() throws Exception {
        // Ticks Remote and Battery, fills all three text fields, and saves. It then checks the
        // backend record and a second screen opened from the cart for the same row.
        MainProdPartDetail detail = openNewRepair();
        detail.findViewById(R.id.remote).performClick();
        detail.findViewById(R.id.battery).performClick();
        ((EditText) detail.findViewById(R.id.serial_no)).setText("SN-42");
        ((EditText) detail.findViewById(R.id.other)).setText("Spare case");
        ((EditText) detail.findViewById(R.id.description)).setText("Gimbal shakes");
        detail.findViewById(R.id.update).performClick();
        // Update closes the screen; the backend is then polled until the serial number shows, as
        // the save can land after the screen finishes.
        waitFor(detail::isFinishing);
        waitFor(() -> backend("get_other_item.php", detail).optString("serial_no").equals("SN-42"));
        JSONObject saved = backend("get_other_item.php", detail);
        assertEquals("Spare case", saved.getString("other"));
        assertEquals("Gimbal shakes", saved.getString("description"));
        JSONArray items = saved.getJSONArray("data");
        // Only the two ticked boxes are stored, in click order: Remote first, then Battery.
        assertEquals(2, items.length());
        assertEquals("Remote", items.getJSONObject(0).getString("item_name"));
        assertEquals("Battery", items.getJSONObject(1).getString("item_name"));

        // Reopening with from "cart" must load everything back from the backend.
        MainProdPartDetail again = open(detail.getRow_id(), detail.getOrder_id(), "cart");
        assertEquals("SN-42", ((EditText) again.findViewById(R.id.serial_no)).getText().toString());
        assertEquals("Spare case", ((EditText) again.findViewById(R.id.other)).getText().toString());
        assertEquals("Gimbal shakes", ((EditText) again.findViewById(R.id.description)).getText().toString());
        // Each box must be checked exactly when it is one of the two ticked; its label is the
        // failure message, so a wrong box is named.
        for (CheckBox box : again.getCheckBoxes()) {
            assertEquals(box.getText().toString(), box.getId() == R.id.remote || box.getId() == R.id.battery,
                    box.isChecked());
        }
        RecyclerView list = again.findViewById(R.id.item_list);
        assertEquals(2, rowsShown(list));
        assertTrue(withText(list, "Remote") != null && withText(list, "Battery") != null);
    }

    @Test
    public void aPickedPhotoIsUploadedListedInItsPopupAndDeleted() throws Exception {
        // Uploads one photo, sees it in the image popup, deletes it after confirming, and checks
        // that both the backend and the list are emptied.
        MainProdPartDetail detail = openNewRepair();
        pickAndUpload(detail, R.id.addPhoto, "image/*", "shot.png");
        waitForToast("Image uploaded successfully");
        // The backend lists exactly one image for this row after the single upload.
        assertEquals(1, backend("get_uploaded_image.php", detail).getJSONArray("data").length());

        RecyclerView list = popupList(detail, R.id.checkImage);
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(shownWhole(list.getChildAt(0).findViewById(R.id.image)));
        assertTrue(shownWhole(list.getChildAt(0).findViewById(R.id.delete)));
        assertEquals(1, rowsShown(list));
        // Delete asks for confirmation; the positive button sends the removal.
        clickText(list, "Delete");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Image removed successfully");
        // After the only image is deleted, the image lookup for the row answers status "0".
        assertEquals("0", backend("get_uploaded_image.php", detail).getString("status"));
        assertEquals(0, rowsShown(list));
    }

    @Test
    public void aPickedVideoIsUploadedAndListedInItsPopup() throws Exception {
        MainProdPartDetail detail = openNewRepair();
        pickAndUpload(detail, R.id.addVideo, "video/*", "clip.mp4");
        waitForToast("Video uploaded successfully");
        RecyclerView list = popupList(detail, R.id.checkVideo);
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(shownWhole(list.getChildAt(0).findViewById(R.id.video)));
        assertTrue(shownWhole(list.getChildAt(0).findViewById(R.id.delete)));
        assertEquals(1, rowsShown(list));
        // The stored name keeps the .mp4 extension of the picked "clip.mp4".
        assertTrue(backend("get_uploaded_video.php", detail).getJSONArray("data").getJSONObject(0)
                .getString("video").endsWith(".mp4"));
    }

    @Test
    public void removeDropsOnlyThisRowFromTheCartAndGoesBack() throws Exception {
        MainProdPartDetail detail = openNewRepair();
        // A second repair row, in category 2, shows that removing the first leaves the other in
        // the cart.
        String other = addRepair("2").getString("id");
        detail.findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Product removed successfully");
        assertTrue(detail.isFinishing());
        // The cart now holds one row, and its id is the second row's.
        JSONArray cart = api("get_cart_details.php", "user_id", user).getJSONArray("data");
        assertEquals(1, cart.length());
        assertEquals(other, cart.getJSONObject(0).getString("id"));
    }

    @Test
    public void aRemoveAnsweredWithAnErrorPageOrNotAtAllKeepsTheRowAndIsSentOnce() throws Exception {
        Network network = network();
        MainProdPartDetail detail = openNewRepair();
        // The first attempt gets an HTTP 200 error page.
        network.answer("delete_cart_product.php", 200, ERROR_PAGE);
        detail.findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Error removing product! Please try again after sometime!");
        // The failure must still close the progress dialog.
        assertFalse(detail.getDialog().isShowing());

        // Status 0 with an empty body stands for no answer at all.
        network.answer("delete_cart_product.php", 0, "");
        // Only the appearance of one more toast is checked for this attempt, so the count is taken
        // before the click.
        int toasts = ShadowToast.shownToastCount();
        detail.findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        // Two clicks send exactly two requests, so neither failure was retried. Because the
        // scripted answers stood in for the backend, the row stays in the cart.
        assertEquals(2, network.sent("delete_cart_product.php"));
        assertFalse(detail.isFinishing());
        assertEquals(1, api("get_cart_details.php", "user_id", user).getJSONArray("data").length());
    }

    @Test
    public void aDeleteAnsweredWithAnErrorPageKeepsThePhotoAndTheVideo() throws Exception {
        Network network = network();
        MainProdPartDetail detail = openNewRepair();
        // Uploads one photo and one video, then scripts error pages for both delete scripts. In
        // each popup, it confirms a delete and expects one toast, a closed dialog, and the row
        // still listed.
        pickAndUpload(detail, R.id.addPhoto, "image/*", "shot.png");
        waitForToast("Image uploaded successfully");
        pickAndUpload(detail, R.id.addVideo, "video/*", "clip.mp4");
        waitForToast("Video uploaded successfully");
        network.answer("delete_image.php", 200, ERROR_PAGE);
        network.answer("delete_video.php", 200, ERROR_PAGE);
        for (int button : new int[] {R.id.checkImage, R.id.checkVideo}) {
            RecyclerView list = popupList(detail, button);
            waitFor(() -> list.getChildCount() == 1);
            int toasts = ShadowToast.shownToastCount();
            clickText(list, "Delete");
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
            // The toast text is matched character for character.
            assertEquals("Someting went wrong! please try after sometime", ShadowToast.getTextOfLatestToast());
            assertFalse(detail.getDialog().isShowing());
            assertEquals(1, rowsShown(list));
        }
    }

    @Test
    public void aRowDeletedMeanwhileFailsTheUpdateKeepsTheScreenAndHasNoImages() {
        MainProdPartDetail detail = openNewRepair();
        // Removes the row on the backend while the screen still shows it, so the later update and
        // image lookup refer to a row that no longer exists.
        api("delete_cart_product.php", "id", detail.getRow_id(), "order_id", detail.getOrder_id(),
                "user_id", user, "type", "1");
        detail.findViewById(R.id.charger).performClick();
        detail.findViewById(R.id.update).performClick();
        // Waits until two toasts have been shown and the dialog is closed; the latest toast must
        // be the failure message, and the screen must stay open.
        waitFor(() -> ShadowToast.shownToastCount() == 2 && !detail.getDialog().isShowing());
        assertEquals("Something went wrong! Please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());

        // Opening the image popup for the deleted row ends in a toast instead of a list.
        popupList(detail, R.id.checkImage);
        waitForToast("No images found");
    }
}
