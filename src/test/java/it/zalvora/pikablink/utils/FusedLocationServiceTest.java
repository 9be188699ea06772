/*
 * Feeds simulated location fixes through Robolectric's LocationManager shadow, then runs each
 * recorded FusedLocationService start by hand. The test counts update-home-categories broadcasts
 * on the home screen to see how many fixes led to a position send and blink reload. Shared service
 * state lives in the static ServiceSharedData.INSTANCE, which is reset before each test. The
 * second test also checks that the nearest-blink request stores home_data in PBApplication and
 * broadcasts update-home.
 */
package it.zalvora.pikablink.utils;

import static it.zalvora.pikablink.activities.HomeActivityTest.blinkList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.activities.HomeActivity;
import it.zalvora.pikablink.activities.HomeActivityTest;
import it.zalvora.pikablink.application.PBApplication;
import it.zalvora.pikablink.network.AsyncGetNearestBlinkForUser;

public class FusedLocationServiceTest extends AppTest {

    /** The service's shared state starts as in a new process. */
    @Before
    public void newProcess() {
        // INSTANCE is static and survives from one test to the next, so without this reset an
        // earlier test's last location would decide whether the first fix here is sent.
        FusedLocationService.ServiceSharedData.INSTANCE.firstPositionReceived = true;
        FusedLocationService.ServiceSharedData.INSTANCE.lastLocation = null;
    }

    /** A fix of the device, as the location updates deliver it to FusedLocationService. */
    private static void fix(double latitude, double longitude, float accuracy) {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The fix is stamped with the current wall-clock and elapsed-realtime times, so it reads
        // as current whichever clock is checked.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Drains every recorded start, so no stale one is left for the next fix's peek to mistake
        // for its own.
        for (Intent update; (update = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildService(FusedLocationService.class, update).create().get().onHandleIntent(update);
    }

    private static String distanceOf(HomeActivity home, int row, int blink) {
        // row picks the category row of the home list; blink picks the position within that row's
        // adapter.
        return ((HomeBlinksData) blinkList(home, row).getAdapter().getItem(blink)).getDistance();
    }

    @Test
    public void fixesSendThePositionNoMoreOftenThanTheRulesAllowAndReloadTheBlinks() {
        HomeActivity home = HomeActivityTest.openHome();
        AtomicInteger reloads = countBroadcasts(home, "update-home-categories");

        fix(45.4642, 9.1920, 20);
        waitFor(() -> reloads.get() == 1);
        // The first fix is sent at once, and after the reload the first row's first two blinks are
        // 0.0 and 0.1 away.
        assertEquals("0.0", distanceOf(home, 0, 0));
        assertEquals("0.1", distanceOf(home, 0, 1));

        // idleFor advances only Robolectric's clock, so it cannot age the wall-clock send time;
        // that is backdated by hand below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        fix(45.4780, 9.2050, 20);
        // the service reads the wall clock: the last send is put 16 s back
        FusedLocationService.ServiceSharedData.INSTANCE.lastTime -= 16;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // Accuracy is in metres: 1500 here, against 20 for the other fixes.
        fix(45.4705, 9.1795, 1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        fix(45.4780, 9.2050, 20);
        // Of the three fixes after the first, exactly one is sent, since the count stops at 2.
        waitFor(() -> reloads.get() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more idle second with the count still at two shows no late send was queued.
        assertEquals(2, reloads.get());
        // After the second send, the first blink of the second row is reported as 0.0 away.
        assertEquals("0.0", distanceOf(home, 1, 0));
    }

    @Test
    public void theNearestBlinkIsStoredAndBroadcast() {
        HomeActivity home = HomeActivityTest.openHome();
        AtomicInteger reloads = countBroadcasts(home, "update-home-categories");
        // Places the device right by pizzeriagino before the nearest blink is asked for.
        fix(45.4780, 9.2051, 20);
        waitFor(() -> reloads.get() == 1);

        // Counting starts only now, so the single update-home counted comes from the nearest-blink
        // request.
        AtomicInteger updates = countBroadcasts(home, "update-home");
        new AsyncGetNearestBlinkForUser(home.getApplicationContext()).execute();
        waitFor(() -> updates.get() == 1);
        // The nearest blink is saved as JSON text in PBApplication under home_data.
        assertTrue(((PBApplication) home.getApplication()).getValueFor("home_data").contains("\"name\":\"pizzeriagino\""));
    }
}
