/*
 * Robolectric tests for NotificationsActivity. Each test builds the screen, uses openList to get
 * past the point where the list shows the server's three notifications, then drives taps, long
 * presses, broadcasts and lifecycle calls and checks the started intents, dialogs and stored
 * notifications. The "invalidate-views" and "update-notifications" broadcasts go through
 * sendBroadcastSync, so the screen has handled them before the next assertion runs. The delete
 * tests depend on order: the confirmation dialog is captured first, and in the last test the
 * stored list changes before the positive button is pressed.
 */
package it.zalvora.pikablink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.R;
import it.zalvora.pikablink.utils.CustomLinkMovementMethod;
import it.zalvora.pikablink.utils.H;
import it.zalvora.pikablink.utils.NotificationsAdapter;
import it.zalvora.pikablink.utils.NotificationsData;

public class NotificationsActivityTest extends AppTest {

    /** The notifications screen once the server's three new notifications are listed. */
    private static ListView openList(NotificationsActivity screen) {
        ListView list = screen.findViewById(R.id.notifications_list);
        // Both the adapter count and the child count must reach 3. The rows have to be laid out as
        // views, because tap and the tests read them through getChildAt.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        return list;
    }

    private static void tap(ListView list, int position) {
        // The same number serves as child index, adapter position and id. This holds only while
        // every row is on screen and unscrolled, which the three-children check in openList
        // ensures.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void listsTheNewNotificationsClearsTheBadgeAndOpensTheBlinkOfOne() throws Exception {
        // A nonzero count is seeded so that the zero read back below shows the screen cleared it,
        // rather than it never having been set.
        H.saveBadgeCount(RuntimeEnvironment.getApplication(), 2);
        NotificationsActivity screen = Robolectric.setupActivity(NotificationsActivity.class);
        ListView list = openList(screen);

        assertEquals(0, H.getBadgeCount(screen));
        NotificationsData first = (NotificationsData) list.getAdapter().getItem(0);
        assertEquals("Stasera concerto al Castello Sforzesco!", first.getText());
        assertEquals("01/12", ((TextView) list.getChildAt(0).findViewById(R.id.blink_date)).getText().toString());

        tap(list, 0);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The blink travels as a JSON string extra. Parsing it and reading its name ties the
        // started details screen to the notification tapped at position 0.
        assertEquals("concertocastello", new JSONObject(details.getStringExtra("blink")).getString("name"));
        // The same item object read from the adapter before the tap now reports read, so the tap
        // changed it in place.
        assertTrue(first.getRead());
    }

    @Test
    public void withNothingStoredARedrawRequestLeavesTheEmptyScreen() {
        // With no active network there is nothing to load. The redraw broadcast must then leave
        // the list with no adapter at all, not an empty one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NotificationsActivity screen = Robolectric.setupActivity(NotificationsActivity.class);
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent("invalidate-views"));
        assertEquals(null, ((ListView) screen.findViewById(R.id.notifications_list)).getAdapter());
    }

    @Test
    public void aRecycledRowTakesTheColoursAndPictureOfItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pictures = app.getString(R.string.base_url) + "image/";
        // The two notifications differ in read flag, text, time and picture URL. The colour and
        // picture that the reused row ends with therefore show which notification it was last
        // bound to.
        View row = recycleWhileLoading(new NotificationsAdapter(app, R.layout.notification_row, List.of(
                new NotificationsData("2026-12-04 10:00", true, "Anna Bianchi", "Letta", "null", pictures + "letta", "", "True"),
                new NotificationsData("2026-12-05 10:00", false, "Anna Bianchi", "Nuova", "null", pictures + "nuova", "", "True"))),
                R.id.notification_image, pictures + "letta");
        assertEquals(app.getColor(R.color.text), ((TextView) row.findViewById(R.id.editor_name)).getCurrentTextColor());
    }

    @Test
    public void aTextNotificationOpensWithItsLinkAndPictures() {
        NotificationsActivity screen = Robolectric.setupActivity(NotificationsActivity.class);
        // Row 1 is a text notification. Its tap yields the intent that builds
        // TextNotificationActivity below, so the extras reach that screen just as they would on a
        // real tap.
        tap(openList(screen), 1);
        Intent open = shadowOf(screen).getNextStartedActivity();
        TextNotificationActivity text = Robolectric.buildActivity(TextNotificationActivity.class, open).setup().get();

        // The title view is expected to hold the notification's raw time string.
        assertEquals("2026-12-02 09:00", ((TextView) text.findViewById(R.id.details_blink_title)).getText().toString());
        TextView description = text.findViewById(R.id.details_blink_description);
        assertTrue(description.getMovementMethod() instanceof CustomLinkMovementMethod);
        // The description holds linkified text. Clicking its first URLSpan must start an
        // ACTION_VIEW intent for that address, captured on the text screen's shadow.
        URLSpan[] links = ((Spannable) description.getText()).getSpans(0, description.length(), URLSpan.class);
        links[0].onClick(description);
        Intent browser = shadowOf(text).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.museodelnovecento.org", browser.getDataString());

        ImageView background = text.findViewById(R.id.notification_background_image);
        ImageView editor = text.findViewById(R.id.details_blink_logo_image);
        // Both images load asynchronously. The editor logo must end up a BitmapDrawable, not just
        // any drawable.
        waitFor(() -> background.getDrawable() != null && editor.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void aMessageWithNothingToOpenShowsItsDialog() {
        NotificationsActivity screen = Robolectric.setupActivity(NotificationsActivity.class);
        // Row 2 has nothing to open, so instead of starting an activity the tap shows a dialog
        // with the message text.
        tap(openList(screen), 2);
        assertEquals("Benvenuto in PikaBlink!", dialogMessage());
    }

    @Test
    public void aLongPressDeletesAndLeavingSavesTheListAndBackGoesHome() throws Exception {
        // A controller is kept so the test can drive pause and resume on the same instance.
        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class).setup();
        ListView list = openList(controller.get());

        // The long press is fired straight through the listener on row 0, the concertocastello
        // notification.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.confirm_delete_notofication), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 2);

        // Pausing writes the list back to storage. After it, two entries remain and the deleted
        // blink's name is gone.
        controller.pause();
        assertEquals(2, H.getNotificationsAsJSONArray(controller.get()).length());
        assertFalse(H.getNotificationsAsJSONArray(controller.get()).toString().contains("concertocastello"));

        // The activity is resumed again so the back press runs in the resumed state. Going back
        // must start HomeActivity.
        controller.resume();
        controller.get().onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeleteConfirmedAfterAnUpdateRemovesNoOtherNotification() throws Exception {
        // The dialog is opened for row 0 (concertocastello). A new notification is then stored
        // ahead of the others and announced, so row 0 becomes a different item before the delete
        // is confirmed.
        NotificationsActivity screen = Robolectric.setupActivity(NotificationsActivity.class);
        ListView list = openList(screen);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();

        // The new entry is put first and the saved entries are appended after it, so after the
        // update it occupies index 0.
        JSONArray stored = new JSONArray().put(new JSONObject(new NotificationsData("2026-12-04 08:00", false,
                "Comune di Milano", "Nuova notifica", "duomo", "image/duomo_home", "image/duomo_1", "False").serialize()));
        JSONArray saved = H.getNotificationsAsJSONArray(screen);
        for (int i = 0; i < saved.length(); i++) stored.put(saved.get(i));
        H.saveNotificationsAsJSONArray(screen, stored);
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent("update-notifications"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ask.isShowing());
        // The new notification still sits at index 0. The confirmed delete removed the row the
        // dialog was opened for, not whatever moved into its position.
        assertEquals("Nuova notifica", ((NotificationsData) list.getAdapter().getItem(0)).getText());
    }
}
