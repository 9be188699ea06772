/*
 * Tests ExtraDescriptionsActivity as opened from the details of one blink, with two share apps
 * installed on the phone. Tapping a description, or writing a text in the last row's dialog, leads
 * to a chooser of share targets. The target's intent is checked and its result is fed back. The
 * test then expects a success dialog and exactly one share recorded by the server for the current
 * token.
 */
package it.zalvora.pikablink.activities;

import static it.zalvora.pikablink.activities.DetailsActivityTest.detailsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Set;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.utils.H;

public class ExtraDescriptionsActivityTest extends AppTest {

    private ExtraDescriptionsActivity screen;

    /** The share apps of the phone, and the descriptions screen that the details' right button opens. */
    @Before
    public void openDescriptions() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each package gets an activity answering ACTION_SEND with plain text, so a query for text
        // sharing finds both and the chooser lists two entries.
        for (ComponentName app : List.of(new ComponentName("com.twitter.android", "com.twitter.android.PostActivity"),
                new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"))) {
            shadowOf(pm).addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("text/plain");
            shadowOf(pm).addIntentFilterForActivity(app, filter);
        }
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, detailsOf("duomo")).setup().get();
        details.findViewById(R.id.right_button).performClick();
        // The descriptions screen is built from the exact intent the details' right button
        // started, extras included.
        screen = Robolectric.buildActivity(ExtraDescriptionsActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
    }

    /** Taps the row and waits for the chooser, once the shown picture is loaded and saved. */
    private AlertDialog chooserAfterTapping(int row) {
        ListView rows = screen.findViewById(R.id.extra_descriptions_list);
        rows.getChildAt(row).performClick();
        // The chooser is recognised as an alert dialog with a list adapter; a plain message dialog
        // shown earlier would not pass.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static JSONObject onlyShare() {
        // Waits until the server holds exactly one share for the app's current token, then returns
        // it.
        waitFor(() -> backend.shares(APIAccessor.INSTANCE.getRawToken()).size() == 1);
        return backend.shares(APIAccessor.INSTANCE.getRawToken()).get(0);
    }

    @Test
    public void aDescriptionSharedOnTwitterIsReportedWhenTwitterAnswers() throws Exception {
        AlertDialog chooser = chooserAfterTapping(0);
        assertEquals(2, shadowOf(chooser).getAdapter().getCount());
        // Item 0 is expected to be the first installed share app, as the started intent's package
        // shows.
        shadowOf(chooser).clickOnItem(0);

        Intent tweet = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        assertEquals("Sto andando al Duomo di Milano", tweet.getStringExtra(Intent.EXTRA_TEXT));
        // The picture goes along as a stream whose address ends in .jpg, while the reported share
        // keeps the picture's server address.
        assertTrue(tweet.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".jpg"));

        // Handing back RESULT_OK is what leads to the success dialog and the report to the server.
        shadowOf(screen).receiveResult(tweet, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.twitter_share_success), dialogMessage());
        JSONObject share = onlyShare();
        assertEquals("duomo", share.getString("blink_name"));
        assertEquals("com.twitter.android", share.getString("share_type"));
        assertEquals("Sto andando al Duomo di Milano", share.getString("shared_text"));
        assertTrue(share.getString("shared_image_url").endsWith("/image/duomo_1"));
    }

    @Test
    public void aWrittenTextSharedOnFacebookIsReportedOnSuccess() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-mario", Set.of("email")));
        ListView rows = screen.findViewById(R.id.extra_descriptions_list);
        // The last row opens a dialog with a text field, where a description is written instead of
        // picked.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        AlertDialog write = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) write.findViewById(android.R.id.custom)).getChildAt(0)).setText("Tutti al Duomo");
        write.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for the chooser to replace the writing dialog as the latest alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != write);

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent facebook = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareDialog.ACTION_SHARE, facebook.getAction());
        // The shared link carries the blink name and the typed text, with spaces encoded as %20.
        assertTrue(facebook.getStringExtra(ShareDialog.EXTRA_LINK).contains("page/share?blink_name=duomo&description=Tutti%20al%20Duomo"));

        // An empty result intent with RESULT_OK counts as a successful Facebook share.
        shadowOf(screen).receiveResult(facebook, Activity.RESULT_OK, new Intent());
        assertEquals(screen.getString(R.string.facebook_share_success), dialogMessage());
        assertEquals("web.zalvora.share.facebook", onlyShare().getString("share_type"));
        assertTrue(H.getNotificationSourceFeedback(screen));
    }
}
