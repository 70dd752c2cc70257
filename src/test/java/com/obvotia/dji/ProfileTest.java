/*
 * Robolectric tests for the Profile fragment hosted by MainActivity and reached through the bottom
 * navigation's profile item. openProfile stores the activity in main, which the login test later
 * replaces, so nextStarted(main) always reads from the current activity. The tests cover details
 * loaded from the backend, the signed-out layout that leads to Login and back, the edit icon, and
 * leaving while a failing request is pending.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.obvotia.dji.Activities.EditProfile;
import com.obvotia.dji.Activities.Login;
import com.obvotia.dji.Activities.MainActivity;
import com.obvotia.dji.Fragments.Profile;
import java.util.UUID;
import org.junit.Test;

public class ProfileTest extends AppHarness {

    /**
     * Set by openProfile and reassigned after login, so started-activity checks go to whichever
     * MainActivity is current.
     */
    private MainActivity main;

    private Profile openProfile() {
        // The activity is started with a null intent, as for a plain launch.
        main = start(MainActivity.class, null);
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.profile);
        return main.getProfile();
    }

    private static String text(Profile profile, int id) {
        return ((TextView) profile.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDetailsTheBackendHolds() {
        String id = signIn();
        api("save_details.php", "user_id", id, "name", "Meera", "email", "meera@mail.example", "mobile_no", "9123456780");
        Profile profile = openProfile();
        // Details arrive asynchronously, so the test waits for the name before reading the other
        // fields.
        waitFor(() -> "Meera".equals(text(profile, R.id.name)));
        assertEquals("meera@mail.example", text(profile, R.id.email));
        assertEquals("9123456780", text(profile, R.id.mobile));
        assertEquals(View.GONE, profile.getView().findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void signedOutItKeepsTheFieldsEmptyAndOffersLogin() {
        Profile profile = openProfile();
        // With nobody signed in, the test waits for loading to end so the empty fields are final.
        waitFor(() -> !profile.getDialog().isShowing());
        assertEquals("", text(profile, R.id.name));
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.login_layout).getVisibility());
        profile.getView().findViewById(R.id.please_login).performClick();
        Intent login = nextStarted(main);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals("profile", login.getStringExtra("from"));
        // Drains the remaining started activities recorded on main.
        while (shadowOf(main).getNextStartedActivity() != null) {}

        // A random address makes registration create a new user on every run.
        String email = "p" + UUID.randomUUID() + "@mail.example";
        String id = api("register_user.php", "email", email).optString("user_id");
        api("save_details.php", "user_id", id, "name", "Kiran", "email", email, "mobile_no", "9000011111");
        // Login is started with the intent the profile sent, so it sees from "profile" and returns
        // to MainActivity; the new MainActivity's profile must then show the new user's name.
        Login screen = start(Login.class, login);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        screen.findViewById(R.id.login).performClick();
        Intent next = nextStarted(screen);
        assertEquals(new ComponentName(main, MainActivity.class), next.getComponent());
        main = start(MainActivity.class, next);
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.profile);
        Profile signedIn = main.getProfile();
        waitFor(() -> "Kiran".equals(text(signedIn, R.id.name)));
        assertEquals(View.GONE, signedIn.getView().findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void theEditIconOpensEditProfileWithEmptyFieldsBeforeAnyDetailsAreSaved() {
        signIn();
        Profile profile = openProfile();
        waitFor(() -> !profile.getDialog().isShowing());
        profile.getView().findViewById(R.id.edit).performClick();
        EditProfile edit = start(EditProfile.class, nextStarted(main));
        assertEquals("", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((EditText) edit.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void leavingBeforeTheDetailsFailCrashesNothing() throws Exception {
        signIn();
        Network network = network();
        network.answer("get_user_detail.php", 500, ERROR_PAGE);
        // The details request fails with a 500, and the activity is left before that answer
        // arrives; the test passes as long as nothing throws.
        network.leaveMainActivityBefore("get_user_detail.php");
    }
}
