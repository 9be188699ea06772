/*
 * Checks helpers of H on Robolectric's application: when the zero-km popup may show again,
 * dropping a GCM registration id saved under another app version, merging fetched notifications
 * with the badge count against the backend, and removeLastWord.
 */
package it.zalvora.pikablink.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.AsyncNotifications;

public class HTest extends AppTest {

    @Test
    public void theZeroKmPopupComesBackForAnotherBlinkOrAfterItsInterval() {
        Application app = RuntimeEnvironment.getApplication();
        // The resource holds seconds while the calls take milliseconds, hence the factor 1000.
        long interval = Long.parseLong(app.getString(R.string.zero_km_blink_pop_up_time)) * 1000;

        assertTrue(H.canShowZeroKmBlinkPopUp(app, 1_000_000, "duomo"));
        // A call exactly one interval after the last shown time is refused and one millisecond
        // later is allowed, so the gap must exceed the interval. Another blink name is allowed at
        // any time and becomes the stored name.
        assertFalse(H.canShowZeroKmBlinkPopUp(app, 1_000_000 + interval, "duomo"));
        assertTrue(H.canShowZeroKmBlinkPopUp(app, 1_000_001 + interval, "duomo"));
        assertTrue(H.canShowZeroKmBlinkPopUp(app, 1_000_002 + interval, "museo900"));
        assertEquals("museo900", H.getZeroKmBlinkName(app));
    }

    @Test
    public void aRegistrationIdSavedByAnotherAppVersionIsNotReused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        H.saveGcmRegistrationId(app, "old-id");
        assertEquals("old-id", H.getGcmRegistrationId(app));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        // Raising the package's versionCode after saving makes the stored id come back as an empty
        // string.
        assertEquals("", H.getGcmRegistrationId(app));
    }

    @Test
    public void newNotificationsComeBeforeTheStoredOnesAndAddToTheBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        H.saveNotificationsAsJSONArray(app, new JSONArray().put(new JSONObject().put("text", "stored")));
        H.saveBadgeCount(app, 1);

        AtomicInteger fetched = countBroadcasts(app, "update-notifications");

        new AsyncNotifications(app).execute();
        waitFor(() -> fetched.get() == 1);
        JSONArray saved = H.getNotificationsAsJSONArray(app);
        // The backend hands over its three waiting notifications only on a user's first fetch.
        // They go ahead of the one stored entry, giving four, and the badge rises from 1 by 3.
        assertEquals(4, saved.length());
        assertEquals("Stasera concerto al Castello Sforzesco!", saved.getJSONObject(0).getString("text"));
        assertEquals("stored", saved.getJSONObject(3).getString("text"));
        assertEquals(4, H.getBadgeCount(app));

        new AsyncNotifications(app).execute();
        waitFor(() -> fetched.get() == 2);
        // The backend's delivered count makes the second fetch return nothing new, so neither the
        // badge nor the list grows.
        assertEquals(4, H.getBadgeCount(app));
        assertEquals(4, H.getNotificationsAsJSONArray(app).length());
    }

    @Test
    public void aDescriptionIsShownWithoutItsLastWord() {
        // The space before the last word is kept, and a single word leaves an empty string.
        assertEquals("Sono al Duomo di ", H.removeLastWord("Sono al Duomo di Milano"));
        assertEquals("", H.removeLastWord("Duomo"));
    }
}
