/*
 * Runs the broadcast-to-service tracking pipeline end to end under Robolectric and checks the hit
 * lines the stub tracker writes to the log. Each test sends an intent as another app would, lets
 * EventReceiver start ReportingService, then passes that started intent to one service instance
 * that lives for the whole test. State such as custom variables therefore carries from one
 * broadcast to the next. Each expected line is the account, this product string, the hit fields
 * and then the custom-variable map sorted by index.
 */
package com.garridex.ostracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final String PREFIX = "com.garridex.ostracking.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The product part every expected hit line must contain, built from the same Build values the
     * service is expected to report.
     */
    private final String product = Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.VERSION.RELEASE;
    private ServiceController<ReportingService> service;

    @After
    public void destroyService() {
        // The tracker is a process-wide singleton, so the service is destroyed after every test so
        // that its session, and with it any custom variables, does not leak into the next test.
        if (service != null) service.destroy();
        service = null;
    }

    /** Broadcasts as another app would, then hands what the receiver started to the service. */
    private void broadcast(String action, Object... extras) {
        Intent intent = new Intent(PREFIX + action);
        // Extras come as name/value pairs, so an odd count throws. Integer values go in as int
        // extras and anything else is cast to String; ("EXTRA_PAGEVIEW", "/home") becomes the
        // extra PREFIX + "EXTRA_PAGEVIEW" = "/home".
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra(PREFIX + extras[i], (int) extras[i + 1]);
            else intent.putExtra(PREFIX + extras[i], (String) extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Delivery runs on the main looper, so the receiver has not started any service until the
        // looper is idled.
        shadowMainLooper().idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Only the first broadcast builds and creates the service; later broadcasts reuse that
        // instance.
        if (service == null) service = Robolectric.buildService(ReportingService.class, started).create();
        // create() only runs onCreate, so every intent, including the first, is handed over here
        // with flags 0 and start id 1.
        service.get().onStartCommand(started, 0, 1);
    }

    private String lastHit() {
        // ShadowLog keeps every Log call; only the most recent hit under the stub's tag matters,
        // and null means nothing was tracked.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalyticsTracker");
        return hits.isEmpty() ? null : hits.get(hits.size() - 1).msg;
    }

    @Test
    public void tracksPageView() {
        broadcast("ACTION_TRACK_PAGEVIEW", "EXTRA_PAGEVIEW", "/home");
        assertEquals("UA-0000000-1 " + product + " pageview /home {}", lastHit());
    }

    @Test
    public void tracksEventWithItsValueOr0() {
        broadcast("ACTION_TRACK_EVENT", "EXTRA_EVENT_CATEGORY", "video", "EXTRA_EVENT_ACTION", "play",
                "EXTRA_EVENT_LABEL", "intro", "EXTRA_EVENT_VALUE", 3);
        assertEquals("UA-0000000-1 " + product + " event video play intro 3 {}", lastHit());
        // No value extra is given here, and the expected value is 0.
        broadcast("ACTION_TRACK_EVENT", "EXTRA_EVENT_CATEGORY", "video", "EXTRA_EVENT_ACTION", "stop",
                "EXTRA_EVENT_LABEL", "intro");
        assertEquals("UA-0000000-1 " + product + " event video stop intro 0 {}", lastHit());
    }

    @Test
    public void customVariablesGoWithLaterHits() {
        broadcast("ACTION_SET_CUSTOM_VAR", "EXTRA_VARIABLE_INDEX", 1, "EXTRA_VARIABLE_NAME", "lang",
                "EXTRA_VARIABLE_VALUE", "en");
        // Passing a scope should reach the four-argument setter, whose value carries the " scope
        // 3" suffix.
        broadcast("ACTION_SET_CUSTOM_VAR", "EXTRA_VARIABLE_INDEX", 5, "EXTRA_VARIABLE_NAME", "plan",
                "EXTRA_VARIABLE_VALUE", "free", "EXTRA_VARIABLE_SCOPE", 3);
        // Setting variables alone must not produce a hit.
        assertNull(lastHit());
        broadcast("ACTION_TRACK_PAGEVIEW", "EXTRA_PAGEVIEW", "/home");
        assertEquals("UA-0000000-1 " + product + " pageview /home {1=lang:en, 5=plan:free scope 3}", lastHit());
    }

    @Test
    public void otherActionStartsNoService() {
        // setClass makes the intent explicit, so EventReceiver does get it even with an unknown
        // action, and it must start nothing.
        app.sendBroadcast(new Intent(PREFIX + "ACTION_OTHER").setClass(app, EventReceiver.class));
        shadowMainLooper().idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void accountComesFromStoreElseBuildTypeAndSessionEndsWithService() {
        app.getSharedPreferences("KoboAnalytics", Context.MODE_PRIVATE).edit().putInt("AccountID", 1).commit();
        broadcast("ACTION_SET_CUSTOM_VAR", "EXTRA_VARIABLE_INDEX", 2, "EXTRA_VARIABLE_NAME", "lang",
                "EXTRA_VARIABLE_VALUE", "en");
        broadcast("ACTION_TRACK_PAGEVIEW", "EXTRA_PAGEVIEW", "/home");
        assertEquals("UA-0000000-2 " + product + " pageview /home {2=lang:en}", lastHit());
        // Ending the service here forces a new session for the next broadcast, which must then
        // drop variable 2 and read the cleared store.
        destroyService();
        app.getSharedPreferences("KoboAnalytics", Context.MODE_PRIVATE).edit().clear().commit();
        ShadowBuild.setType("user");
        broadcast("ACTION_TRACK_PAGEVIEW", "EXTRA_PAGEVIEW", "/home");
        assertEquals("UA-0000000-3 " + product + " pageview /home {}", lastHit());
    }

    @Test
    public void incompleteCommandsAreDropped() {
        broadcast("ACTION_TRACK_PAGEVIEW");
        broadcast("ACTION_TRACK_EVENT", "EXTRA_EVENT_ACTION", "play", "EXTRA_EVENT_LABEL", "intro");
        broadcast("ACTION_TRACK_EVENT", "EXTRA_EVENT_CATEGORY", "video", "EXTRA_EVENT_LABEL", "intro");
        broadcast("ACTION_TRACK_EVENT", "EXTRA_EVENT_CATEGORY", "video", "EXTRA_EVENT_ACTION", "play");
        assertNull(lastHit());
        // No index, index 0 and index 6 are all expected to be ignored, so the later page view
        // carries an empty map.
        broadcast("ACTION_SET_CUSTOM_VAR", "EXTRA_VARIABLE_NAME", "lang", "EXTRA_VARIABLE_VALUE", "en");
        broadcast("ACTION_SET_CUSTOM_VAR", "EXTRA_VARIABLE_INDEX", 0, "EXTRA_VARIABLE_NAME", "lang",
                "EXTRA_VARIABLE_VALUE", "en");
        broadcast("ACTION_SET_CUSTOM_VAR", "EXTRA_VARIABLE_INDEX", 6, "EXTRA_VARIABLE_NAME", "lang",
                "EXTRA_VARIABLE_VALUE", "en");
        broadcast("ACTION_TRACK_PAGEVIEW", "EXTRA_PAGEVIEW", "/home");
        assertEquals("UA-0000000-1 " + product + " pageview /home {}", lastHit());
    }
}
