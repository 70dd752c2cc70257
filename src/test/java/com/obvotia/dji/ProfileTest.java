package com.obvotia.dji;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;
import com.obvotia.dji.Activities.Login;
import com.obvotia.dji.Activities.MainActivity;
import com.obvotia.dji.Fragments.Profile;
import org.junit.Test;

public class ProfileTest extends AppHarness {

    private MainActivity main;

    private Profile openProfile() {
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
        waitFor(() -> "Meera".equals(text(profile, R.id.name)));
        assertEquals("meera@mail.example", text(profile, R.id.email));
        assertEquals("9123456780", text(profile, R.id.mobile));
        assertEquals(View.GONE, profile.getView().findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void signedOutItKeepsTheFieldsEmptyAndOffersLogin() {
        Profile profile = openProfile();
        waitFor(() -> !profile.getDialog().isShowing());
        assertEquals("", text(profile, R.id.name));
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.login_layout).getVisibility());
        profile.getView().findViewById(R.id.please_login).performClick();
        Intent login = nextStarted(main);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals("profile", login.getStringExtra("from"));
    }
}
