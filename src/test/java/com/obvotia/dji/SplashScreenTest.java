package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.obvotia.dji.Activities.Login;
import com.obvotia.dji.Activities.MainActivity;
import com.obvotia.dji.Activities.SplashScreen;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class SplashScreenTest extends AppHarness {

    private static Activity launchFromManifest() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obvotia.dji");
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
    }

    @Test
    public void recordsTheScreenViewAndOpensLoginAfterTheDelayWithoutAStoredUser() {
        Activity splash = launchFromManifest();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Splash Screen")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Login.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensMainActivityWithAStoredUser() {
        signIn();
        Activity splash = launchFromManifest();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
