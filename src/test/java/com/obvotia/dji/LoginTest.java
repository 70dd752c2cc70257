/*
 * Robolectric tests of email login: an unknown email registers and goes through EditProfile to
 * MainActivity, a known one goes straight to MainActivity, and a blank one is refused. typeAndTap
 * runs Login through setup, types the email and taps login, and results are checked against the
 * backend and LoginPreferences.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.obvotia.dji.Activities.EditProfile;
import com.obvotia.dji.Activities.Login;
import com.obvotia.dji.Activities.MainActivity;
import com.obvotia.dji.Models.LoginPreferences;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppHarness {

    private static Login typeAndTap(String email, Intent intent) {
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    private static LoginPreferences preferences() {
        return new LoginPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aNewEmailRegistersThenEditProfileSavesAndOpensMainActivity() {
        // A random address, so the backend has no user for it on any run.
        String email = "new" + UUID.randomUUID() + "@mail.example";
        Login login = typeAndTap(email, new Intent());
        Intent next = nextStarted(login);
        assertEquals(EditProfile.class.getName(), next.getComponent().getClassName());
        // The id the backend now holds for the address is the one stored locally.
        String id = api("check_user.php", "email", email).optString("user_id");
        assertEquals(id, preferences().getUserId());

        EditProfile edit = Robolectric.buildActivity(EditProfile.class, next).setup().get();
        // EditProfile receives the email from the intent Login started.
        assertEquals(email, ((EditText) edit.findViewById(R.id.email)).getText().toString());
        ((EditText) edit.findViewById(R.id.name)).setText("Asha");
        ((EditText) edit.findViewById(R.id.number)).setText("9876543210");
        edit.findViewById(R.id.save).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
        // This path reports saved rather than updated and goes on to MainActivity.
        assertEquals("Details saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Asha", api("get_user_detail.php", "user_id", id).optString("name"));
    }

    @Test
    public void aKnownEmailStoresTheUserAndGoesStraightToMainActivity() {
        String email = "known" + UUID.randomUUID() + "@mail.example";
        // Registers the address first, so the login finds an existing user.
        String id = api("register_user.php", "email", email).optString("user_id");
        Login login = typeAndTap(email, new Intent());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(id, preferences().getUserId());
        assertEquals(email, preferences().getEmail());
        // Login finishes itself after starting MainActivity.
        assertTrue(login.isFinishing());
    }

    @Test
    public void anEmptyEmailShowsAToastAndSendsNothing() {
        // Spaces alone count as empty, so nothing starts and the stored user id stays at 0.
        Login login = typeAndTap("  ", new Intent());
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("0", preferences().getUserId());
    }
}
