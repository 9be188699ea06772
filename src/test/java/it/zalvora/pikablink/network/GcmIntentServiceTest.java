/*
 * Drives GcmIntentService the way a real push does. push broadcasts a RECEIVE intent with the
 * given extras, waits for the service start that the broadcast records, runs onHandleIntent on a
 * freshly created service and reads back the notification posted under NOTIFICATION_ID. opens
 * returns the intent that notification would launch. The tests check title, text, target screen
 * and extras for blink, unknown-blink, message and anonymous pushes, plus flags and counters kept
 * by H. Pushes within one test share state, so their order matters.
 */
package it.zalvora.pikablink.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.R;
import it.zalvora.pikablink.activities.DetailsActivity;
import it.zalvora.pikablink.activities.DetailsActivityTest;
import it.zalvora.pikablink.activities.HomeActivity;
import it.zalvora.pikablink.activities.NotificationsActivity;
import it.zalvora.pikablink.utils.H;

public class GcmIntentServiceTest extends AppTest {

    /** Delivers a GCM message as the phone does, and returns the notification that it posted. */
    private static Notification push(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as name, value pairs: push("blink", "duomo") puts the extra blink=duomo, and
        // an odd count would index past the end of the array.
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(message);
        // Robolectric records startService calls instead of running them, so the test waits for
        // the start to be recorded and then builds the service itself and calls onHandleIntent on
        // this thread.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent work = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, work).create().get().onHandleIntent(work);
        // Every push is read back under the same NOTIFICATION_ID, so this returns the notification
        // of the latest push.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    private static Intent opens(Notification notification) {
        // The shadow gives back the Intent the PendingIntent was made from, without launching any
        // activity.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachPushPostsANotificationThatOpensItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        Notification blink = push("blink", "duomo", "alert_string", "Novità al Duomo", "sender", "Comune di Milano");
        assertEquals(app.getString(R.string.system_notification_one), shadowOf(blink).getContentTitle().toString());
        assertEquals("Novità al Duomo", shadowOf(blink).getContentText().toString());
        assertEquals(DetailsActivity.class.getName(), opens(blink).getComponent().getClassName());
        // The blink extra holds the looked-up blink as JSON text, not just its name.
        assertEquals("duomo", new JSONObject(opens(blink).getStringExtra("blink")).getString("name"));
        assertEquals("notification", opens(blink).getStringExtra("origin"));
        assertTrue(H.getNewNotificationState(app));
        // The badge is raised after the push is handled, so it is polled rather than asserted. 3
        // matches the three fresh notifications a fetch adds in HTest (4 saved minus 1 stored).
        waitFor(() -> H.getBadgeCount(app) == 3);

        Notification unknown = push("blink", "atlantide", "sender", "Comune di Milano");
        // The title counts the pushes posted so far. This is the second in the test, hence "2"
        // before system_notification_many.
        assertEquals("2" + app.getString(R.string.system_notification_many), shadowOf(unknown).getContentTitle().toString());
        assertEquals(HomeActivity.class.getName(), opens(unknown).getComponent().getClassName());
        // A blink name that finds no blink sends the user to HomeActivity, with that name under
        // blink_search_error, instead of to DetailsActivity.
        assertEquals("atlantide", opens(unknown).getStringExtra("blink_search_error"));

        // Without a blink extra, the notification opens NotificationsActivity and still shows
        // alert_string as its text.
        Notification message = push("sender", "Museo del Novecento", "alert_string", "Nuova mostra");
        assertEquals("Nuova mostra", shadowOf(message).getContentText().toString());
        assertEquals(NotificationsActivity.class.getName(), opens(message).getComponent().getClassName());

        Notification anonymous = push("text", "ciao");
        // With neither sender nor alert_string, the text is system_notification_from followed by
        // app_name; the text extra "ciao" is not shown.
        assertEquals(app.getString(R.string.system_notification_from) + app.getString(R.string.app_name),
                shadowOf(anonymous).getContentText().toString());
        assertEquals(NotificationsActivity.class.getName(), opens(anonymous).getComponent().getClassName());
    }

    @Test
    public void eachBlinkPushOpensItsOwnBlink() throws Exception {
        push("blink", "duomo", "alert_string", "Novità al Duomo");
        Notification second = push("blink", "museo900", "alert_string", "Nuova mostra");
        // Both pushes use one notification id, so this fails if the second notification's intent
        // still carried the first push's duomo extras.
        assertEquals("museo900", new JSONObject(opens(second).getStringExtra("blink")).getString("name"));
    }

    @Test
    public void aPushForAnUnknownBlinkWithoutSenderNamesTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        Notification unknown = push("blink", "atlantide");
        assertEquals(app.getString(R.string.system_notification_from) + app.getString(R.string.app_name),
                shadowOf(unknown).getContentText().toString());
    }

    @Test
    public void theHomeOpenedForAnUnknownBlinkSaysItWasNotFound() {
        Notification unknown = push("blink", "atlantide", "sender", "Comune di Milano");
        // setup() runs the full lifecycle with the notification's intent, so HomeActivity has read
        // blink_search_error and opened its dialog before dialogMessage is read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, opens(unknown)).setup().get();
        assertEquals(home.getString(R.string.blink_not_found) + "atlantide", dialogMessage());
    }

    @Test
    public void afterAShareAPushShowsTheNewNotificationPopupOnTheDetails() throws Exception {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, DetailsActivityTest.detailsOf("duomo")).setup().get();
        new AsyncNotifyShare(details).execute("duomo", H.SHARE_TYPE_ANDROID_NO_FEEDBACK_PACKAGE, "Al Duomo", "http://127.0.0.1:8137/image/duomo_1");
        // The push is sent only once the share task has set the feedback flag, which the later
        // popup depends on.
        waitFor(() -> H.getNotificationSourceFeedback(details));

        push("sender", "Comune di Milano", "alert_string", "Grazie per la condivisione");
        // The popup appears on the DetailsActivity that is still open, and only some time after
        // the push, so its message is awaited.
        waitFor(() -> dialogMessage() != null);
        assertEquals(details.getString(R.string.notification_new_messages), dialogMessage());
    }
}
