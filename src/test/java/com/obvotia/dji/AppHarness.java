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
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.obvotia.dji.Activities.MainActivity;
import com.obvotia.dji.Models.LoginPreferences;
import com.obvotia.dji.Volley.VolleySingleton;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the backend stand-in (stubs/backend), reached by its real URLs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @BeforeClass
    public static void startBackend() throws Exception {
        ShopBackend.start();
    }

    /** What a failing server might send back where the app expects JSON. */
    protected static final String ERROR_PAGE = "<html><body><b>Warning</b>: database unavailable</body></html>";

    /**
     * The network under the app's request queue while a test wants a server that fails: each request
     * goes on to the backend unless its script is given a failing server's answer, or is held at a
     * gate until release().
     */
    protected static final class Network extends BaseHttpStack {
        private final HurlStack backend = new HurlStack();
        private final Map<String, String> pages = new ConcurrentHashMap<>();
        private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
        private final Map<String, AtomicInteger> sent = new ConcurrentHashMap<>();
        private final AtomicInteger finished = new AtomicInteger();
        private final AtomicInteger waiting = new AtomicInteger();
        private final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(this));
        private volatile CountDownLatch gate = new CountDownLatch(0);
        private volatile String held = "";

        /** Answers the script with this status and page from now on; status 0 is no answer at all. */
        public void answer(String script, int status, String page) {
            statuses.put(script, status);
            pages.put(script, page);
        }

        /** Hands the script back to the backend. */
        public void backend(String script) {
            statuses.remove(script);
            pages.remove(script);
        }

        /** Holds the script's requests at a new gate until release(). */
        public void hold(String script) {
            gate = new CountDownLatch(1);
            held = script;
        }

        /** Waits until the held request is at the gate and every other one has been answered. */
        public void waitForHeld() {
            waitFor(() -> waiting.get() == 1 && finished.get() == total() - 1);
        }

        /** Lets the held request go on, and waits until every request has been answered. */
        public void release() {
            held = "";
            gate.countDown();
            waitFor(() -> finished.get() == total());
        }

        /** Starts MainActivity, leaves it (destroyed) while the script's answer is held, then lets the answer in. */
        public void leaveMainActivityBefore(String script) {
            hold(script);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            waitForHeld();
            main.pause().stop().destroy();
            release();
        }

        /** How many times requests to the script were sent, retries included. */
        public int sent(String script) {
            return sent.computeIfAbsent(script, k -> new AtomicInteger()).get();
        }

        private int total() {
            return sent.values().stream().mapToInt(AtomicInteger::get).sum();
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> headers)
                throws IOException, com.android.volley.AuthFailureError {
            String url = request.getUrl();
            String script = url.substring(url.lastIndexOf('/') + 1);
            sent.computeIfAbsent(script, k -> new AtomicInteger()).incrementAndGet();
            if (script.equals(held)) {
                waiting.incrementAndGet();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                } finally {
                    waiting.decrementAndGet();
                }
            }
            Integer status = statuses.get(script);
            if (status == null) return backend.executeRequest(request, headers);
            if (status == 0) throw new SocketTimeoutException("no answer from " + script);
            return new HttpResponse(status, Collections.emptyList(), pages.get(script).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static RequestQueue appQueue;
    private static Network network;

    /** Puts a Network under the request queue that the screens started from now on take from VolleySingleton. */
    protected static Network network() throws Exception {
        network = new Network();
        network.queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) network.finished.incrementAndGet();
        });
        network.queue.start();
        appQueue = VolleySingleton.Companion.getInstance().getRequestQueue();
        queueField().set(VolleySingleton.Companion.getInstance(), network.queue);
        return network;
    }

    @After
    public void restoreTheAppsQueue() throws Exception {
        if (network == null) return;
        queueField().set(VolleySingleton.Companion.getInstance(), appQueue);
        network.gate.countDown();
        network.queue.stop();
        network = null;
    }

    private static Field queueField() throws Exception {
        Field field = VolleySingleton.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        return field;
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
