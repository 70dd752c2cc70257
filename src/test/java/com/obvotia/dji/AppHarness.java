package com.obvotia.dji;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.ShopBackend;
import com.obvotia.dji.Models.LoginPreferences;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the backend stand-in (stubs/backend), reached by its real URLs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @BeforeClass
    public static void startBackend() throws Exception {
        ShopBackend.start();
    }

    /** Runs the main looper until the condition holds, while Volley's threads talk to the backend. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Posts a form to a backend script as the app does, and returns its JSON answer. */
    protected static JSONObject api(String script, String... keysAndValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8")).append('&');
            }
            HttpURLConnection c = (HttpURLConnection)
                    new URL("https://shop-backend.example/dji/production/" + script).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(read(c.getInputStream()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Registers a fresh user on the backend and stores it as the signed-in user, as Login does. */
    protected static String signIn() {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        String id = api("register_user.php", "email", email).optString("user_id");
        LoginPreferences preferences = new LoginPreferences(RuntimeEnvironment.getApplication());
        preferences.setUserId(id);
        preferences.setEmail(email);
        return id;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the activity has started another one, and returns that intent. */
    protected static Intent nextStarted(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Lays the list out on a full screen and counts the rows it shows. */
    protected static int rowsShown(android.support.v7.widget.RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount();
    }

    /** Whether the view is laid out whole inside its window, as a user sees it. */
    protected static boolean shownWhole(View view) {
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** The first view under root showing exactly this text. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until a view with this text is shown under root, then clicks it. */
    protected static void clickText(View root, String text) {
        waitFor(() -> withText(root, text) != null);
        withText(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
