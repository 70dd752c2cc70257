/*
 * Robolectric tests of MainActivity: switching and recreating bottom tabs, the cart count badge,
 * pressing back twice to exit, and how it reads the location or asks for permission and settings.
 * Each test signs in first, then starts the activity through start or through a Robolectric
 * controller when it must pause, resume or recreate it. Shadows of LocationManager and the
 * application supply the last known fix, the provider state and granted permissions.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;
import com.obvotia.dji.Activities.MainActivity;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHarness {

    /**
     * Robolectric shadows this service, so tests can set last known fixes and provider state on
     * it.
     */
    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void eachTabShowsItsFragmentAndHidesTheOthers() {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        BottomNavigationView nav = main.findViewById(R.id.navigationView);
        // Tab fragments by index: 0 services, 1 profile, 2 cart, 3 search.
        List<Fragment> tabs = Arrays.asList(main.getServices(), main.getProfile(), main.getCart(), main.getSearch());
        int[] items = {R.id.profile, R.id.cart, R.id.search, R.id.home};
        // shown[i] is the tab index items[i] must reveal: profile shows 1, cart 2, search 3, and
        // home returns to services at 0.
        int[] shown = {1, 2, 3, 0};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            // Commits the hide and show before isHidden is read.
            main.getSupportFragmentManager().executePendingTransactions();
            for (int t = 0; t < tabs.size(); t++) {
                // Only the revealed tab is visible; for i = 1, cart, tab 2 is visible and tabs 0,
                // 1 and 3 are hidden.
                assertEquals("item " + i + " tab " + t, t != shown[i], tabs.get(t).isHidden());
            }
        }
    }

    @Test
    public void recreatedItKeepsOneCopyOfEachTabAndTheOneShown() {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.navigationView)).setSelectedItemId(R.id.cart);
        // After recreation there must be exactly four fragments, the cart still shown, and
        // switching to profile must hide the restored cart.
        MainActivity main = controller.recreate().get();
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
        assertFalse(main.getCart().isHidden());
        assertTrue(main.getServices().isHidden());
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.profile);
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getCart().isHidden());
        assertFalse(main.getProfile().isHidden());
    }

    @Test
    public void theCartBadgeShowsTheBackendsCount() {
        String id = signIn();
        // Two rows are added on the backend, so the badge shows 2.
        api("add_to_cart_update1.php", "user_id", id, "type", "1", "cat_id", "2");
        api("add_to_cart_update1.php", "user_id", id, "type", "2", "sub_cat_id", "102");
        MainActivity main = start(MainActivity.class, null);
        // The navigation view's first child holds the item views; child 2 is the cart item, the
        // third tab.
        ViewGroup menu = (ViewGroup) ((ViewGroup) main.findViewById(R.id.navigationView)).getChildAt(0);
        ViewGroup cartItem = (ViewGroup) menu.getChildAt(2);
        // The badge view is found on the item only after the count arrives.
        waitFor(() -> cartItem.findViewById(R.id.notifications_badge) != null);
        assertEquals("2", ((TextView) cartItem.findViewById(R.id.notifications_badge)).getText().toString());
    }

    @Test
    public void anErrorPageForTheCountSaysItCouldNotBeFetched() throws Exception {
        signIn();
        // A 200 answer carrying an error page for the count still yields the fetch error toast.
        network().answer("get_cart_count_user.php", 200, ERROR_PAGE);
        start(MainActivity.class, null);
        waitForToast("Error fetching cart info");
    }

    @Test
    public void backPressedTwiceExits() {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        // The first back press only warns with a toast; the second finishes the activity.
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void onResumeReadsTheLastKnownLocationWhenPermitted() {
        signIn();
        // With coarse permission granted, the network provider's last fix is read once the
        // activity runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(28.5);
        here.setLongitude(77.125);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        MainActivity main = start(MainActivity.class, null);
        // getLatitude can throw before a fix has been read, which counts as not ready yet.
        waitFor(() -> {
            try {
                return main.getLatitude() != null;
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        // Coordinates come back as strings; 28.5 and 77.125 are exact in binary, so their text
        // form is fixed.
        assertEquals("28.5", main.getLatitude());
        assertEquals("77.125", main.getLongitude());
    }

    @Test
    public void aRefusedLocationOpensTheAppSettingsOnceAndIsNotAskedAgain() {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Without a granted permission, setup starts the system permission request for a result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Replies with the coarse location permission denied.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_DENIED}));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Drains the queue, so the check after pause and resume sees only new starts.
        while (shadowOf(main).getNextStartedActivity() != null) {}
        controller.pause().resume();
        // Resuming again must not repeat the request or open the settings a second time.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withGpsOffItOpensTheLocationSettings() {
        signIn();
        // With GPS disabled, MainActivity starts the location source settings for a result.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.intent.getAction());
    }
}
