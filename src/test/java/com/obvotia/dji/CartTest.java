/*
 * Robolectric tests of the Cart tab that drive the app against the backend reached through api,
 * then check both the screen and the backend's cart. fillCart signs in and stores one repair row
 * and one purchase row. openCart starts MainActivity and selects the cart tab, and row scrolls the
 * list until a given position has a bound view. Tests click plus, minus, remove or submit, answer
 * a confirmation through tapYes, and compare backendCart or the order history with what the list
 * shows. Network swaps in error pages or early exits for single requests.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.obvotia.dji.Activities.MainActivity;
import com.obvotia.dji.Fragments.Cart;
import java.time.Duration;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CartTest extends AppHarness {

    /**
     * Set by fillCart; backendCart reads this user's cart, so any test that calls backendCart must
     * call fillCart first.
     */
    private String userId;

    /**
     * The list shows the type 1 row, Gimbal Repair, at position 0 and the type 2 row, Charger
     * Purchase, at position 1, and backend row 0 is the repair row.
     */
    private void fillCart() {
        userId = signIn();
        api("add_to_cart_update1.php", "user_id", userId, "type", "1", "cat_id", "1");
        api("add_to_cart_update1.php", "user_id", userId, "type", "2", "sub_cat_id", "201",
                "latitude", "12.9", "longitude", "77.6");
    }

    private static Cart openCart() {
        MainActivity main = start(MainActivity.class, null);
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.cart);
        return main.getCart();
    }

    private static View row(Cart cart, int position) {
        RecyclerView list = cart.getView().findViewById(R.id.cart_detail);
        // A RecyclerView binds holders only for laid-out positions, so each poll scrolls to the
        // position once the adapter exists and advances the main looper 20 ms to let layout and
        // the cart request run, until that position has a bound holder.
        waitFor(() -> {
            if (list.getAdapter() != null) list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private JSONArray backendCart() {
        // optJSONArray gives null when the response has no data array.
        return api("get_cart_details.php", "user_id", userId).optJSONArray("data");
    }

    private static void knownLocation() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Stored as the GPS provider's last known fix with the current time; the submit test
        // expects history latitude 12.5 from here, not the 12.9 sent when the row was added.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static void tapYes() {
        // Waits until the latest dialog is showing and contains a view with the text YES, then
        // clicks that view to confirm the question the app asked.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && withText(d.getWindow().getDecorView(), "YES") != null;
        });
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "YES").performClick();
    }

    @Test
    public void listsTheRowsAndPlusAndMinusChangeTheQuantityDownToOne() {
        fillCart();
        Cart cart = openCart();
        View purchase = row(cart, 1);
        assertEquals("Charger", text(purchase, R.id.name));
        assertEquals("Purchase", text(purchase, R.id.type));
        View repair = row(cart, 0);
        assertEquals("Gimbal", text(repair, R.id.name));
        assertEquals("Repair", text(repair, R.id.type));

        // Plus on the repair row sends the new quantity; the wait is on backend row 0, the repair
        // row, reaching 2 before the screen is checked.
        repair.findViewById(R.id.plus).performClick();
        waitFor(() -> "2".equals(backendCart().optJSONObject(0).optString("quantity")));
        assertEquals("2", text(repair, R.id.quantity));
        repair.findViewById(R.id.minus).performClick();
        waitFor(() -> "1".equals(backendCart().optJSONObject(0).optString("quantity")));
        // Waits for the fragment's dialog from the previous update to close, so the assertion
        // below shows that minus at quantity 1 opens no dialog, rather than catching the earlier
        // one.
        waitFor(() -> !cart.getDialog().isShowing());
        repair.findViewById(R.id.minus).performClick();
        assertFalse(cart.getDialog().isShowing());
        assertEquals("1", text(repair, R.id.quantity));
        // No toast means the refused decrement also reported no error.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void removeAsksThenDropsTheRowHereAndOnTheBackend() {
        fillCart();
        Cart cart = openCart();
        // Row 1 is the Charger purchase; its removal is confirmed with YES.
        row(cart, 1).findViewById(R.id.remove).performClick();
        tapYes();
        waitForToast("Product removed successfully");
        JSONArray left = backendCart();
        assertEquals(1, left.length());
        // Only the Gimbal repair row is left, and the adapter has shrunk to one item too.
        assertEquals("Gimbal", left.optJSONObject(0).optString("pro_name"));
        assertEquals(1, ((RecyclerView) cart.getView().findViewById(R.id.cart_detail)).getAdapter().getItemCount());
    }

    @Test
    public void submitWithALocationThanksTheUserByNameAndMovesTheRowsToHistory() {
        fillCart();
        // The saved name is the one the thank-you text must use.
        api("save_details.php", "user_id", userId, "name", "Ravi", "email", "r@mail.example", "mobile_no", "9876543210");
        knownLocation();

        Cart cart = openCart();
        // Waits for the list to be bound, so the submit goes out with both rows loaded.
        row(cart, 1);
        cart.getView().findViewById(R.id.submitOrder).performClick();
        tapYes();
        waitFor(() -> thanks() != null);
        assertTrue(thanks().getText().toString().startsWith("Thanks for contacting us, Ravi."));
        JSONArray history = api("get_order_history_user.php", "user_id", userId).optJSONArray("data");
        // Both cart rows become order history rows, their latitude taken from the last known
        // location, and the backend cart is emptied.
        assertEquals(2, history.length());
        assertEquals("12.5", history.optJSONObject(0).optString("latitude"));
        assertEquals(0, backendCart().length());

        View noRow = cart.getView().findViewById(R.id.no_row);
        // Waits for the empty view and a closed dialog, then records how many dialogs have been
        // shown; a second submit must add only a toast, not another dialog.
        waitFor(() -> noRow.getVisibility() == View.VISIBLE && !cart.getDialog().isShowing());
        int dialogs = ShadowDialog.getShownDialogs().size();
        cart.getView().findViewById(R.id.submitOrder).performClick();
        // Runs pending main-looper work, so any dialog the tap posted would be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Add atleast one product to cart", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aSubmitAnsweredWithAnErrorPageSaysSoAndKeepsTheCart() throws Exception {
        fillCart();
        knownLocation();
        Network network = network();
        Cart cart = openCart();
        row(cart, 1);
        // submit_order_user.php now answers status 200 with ERROR_PAGE as its body; the app must
        // still report failure and close its dialog, and the backend cart keeps both rows.
        network.answer("submit_order_user.php", 200, ERROR_PAGE);
        cart.getView().findViewById(R.id.submitOrder).performClick();
        tapYes();
        waitForToast("Something went wrong! Please try again");
        assertFalse(cart.getDialog().isShowing());
        assertEquals(2, backendCart().length());
    }

    @Test
    public void leavingBeforeTheCartArrivesCrashesNothing() throws Exception {
        fillCart();
        // MainActivity is left before the cart request is answered; the test passes as long as
        // nothing throws.
        network().leaveMainActivityBefore("get_cart_details.php");
    }

    /**
     * Searches every dialog shown so far for one that is still showing and holds successText;
     * returns null until the order confirmation appears.
     */
    private static TextView thanks() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.successText) != null) return d.findViewById(R.id.successText);
        }
        return null;
    }

    @Test
    public void anEmptyCartShowsTheEmptyViewAndRefusesToSubmit() {
        // A signed-in user with no cart rows.
        signIn();
        Cart cart = openCart();
        View noRow = cart.getView().findViewById(R.id.no_row);
        waitFor(() -> noRow.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cart.getView().findViewById(R.id.cart_detail).getVisibility());
        cart.getView().findViewById(R.id.submitOrder).performClick();
        // The toast is checked right after the click, with no wait.
        assertEquals("Add atleast one product to cart", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingTheQuantityOfARowGoneFromTheBackendShowsAnError() {
        fillCart();
        Cart cart = openCart();
        View repair = row(cart, 0);
        JSONArray rows = backendCart();
        // Deletes backend row 0, the repair shown at position 0, while the screen still shows it,
        // so the next plus targets a row id the backend no longer has.
        api("delete_cart_product.php", "user_id", userId, "id", rows.optJSONObject(0).optString("id"));
        repair.findViewById(R.id.plus).performClick();
        waitForToast("Error updating cart! Please try after sometime!");
    }
}
