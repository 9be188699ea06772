/*
 * Base for the screen tests. One backend server serves the whole run and is reset before each
 * test, and the app's tokens and Facebook session are cleared. The static singletons that a real
 * process would lose are dropped after each test. The helpers let a test wait on the main looper
 * while background work finishes, count local broadcasts, read the alert dialogs that were shown,
 * and check that a recycled list row keeps the right picture.
 */
package it.zalvora.pikablink;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import it.zalvora.pikablink.network.APIAccessor;

/**
 * The phone for the job tests: the backend stand-in on base_url's port, a device id and the
 * permissions that the manifest asks for, and a wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so every test class shares the one server; it is replaced only when
     * withBackendStopped restarts it.
     */
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The null check keeps a second test class from opening another server on the same port.
        if (backend == null)
            backend = new BackendServer(BackendServer.DEFAULT_PORT, BackendServer.DEFAULT_DATA);
    }

    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps while no server answers base_url, then starts the backend stand-in again. */
    protected static void withBackendStopped(Steps steps) throws Exception {
        backend.stop();
        try {
            steps.run();
        } finally {
            backend = new BackendServer(BackendServer.DEFAULT_PORT, BackendServer.DEFAULT_DATA);
        }
    }

    @Before
    public void setUpPhone() throws Exception {
        // Data from earlier tests is wiped first, and the empty tokens then make each test log in
        // afresh.
        backend.reset();
        APIAccessor.INSTANCE.setToken("");
        APIAccessor.INSTANCE.setFacebookToken("");
        AccessToken.setCurrentAccessToken(null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
    }

    /** The app's singletons end with the test, as with its process. */
    @After
    public void endProcess() {
        ImageLoader.getInstance().destroy();
        // LocalBroadcastManager keeps its instance in this static field; clearing it drops the
        // receivers registered by earlier tests, including those from countBroadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Counts the local broadcasts of that action: each reload of the home blinks ends with one. */
    protected static AtomicInteger countBroadcasts(Context context, String action) {
        AtomicInteger count = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The count rises on the main thread when the looper delivers the broadcast, so
                // waitFor must idle the looper for the count to move.
                count.incrementAndGet();
            }
        }, new IntentFilter(action));
        return count;
    }

    /** Runs the main looper until the condition holds, while the background work goes on. */
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is ten seconds of real time. Each round advances the looper clock 10 ms, tests
        // the condition, then sleeps so other threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /**
     * Binds a row to the adapter's item 0, whose picture isn't loaded yet, recycles it for item 1,
     * whose picture is, and checks that it keeps item 1's picture once item 0's has come.
     */
    protected static View recycleWhileLoading(ArrayAdapter<?> adapter, int image, String firstPicture) throws Exception {
        ImageView shown = adapter.getView(1, null, null).findViewById(image);
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        // Cache keys are matched by prefix, since a key can carry more than the address.
        waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(firstPicture)));
        // The short sleep and the idle let a late delivery of item 0's picture reach the main
        // thread before the check, so a wrong overwrite would show up.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The same Bitmap object in both rows means the recycled row shows item 1's picture.
        assertSame(((BitmapDrawable) shown.getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) row.findViewById(image)).getDrawable()).getBitmap());
        return row;
    }

    /** The message of the alert dialog on screen, progress dialogs aside. */
    protected static String dialogMessage() {
        List<String> messages = shownMessages(true);
        // The last one in the list is the latest shown; the result is null when none is open.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    protected static List<String> shownMessages(boolean stillShowing) {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is a subclass of AlertDialog, hence the extra check; with
            // stillShowing false, dismissed dialogs count too.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && (dialog.isShowing() || !stillShowing))
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        return messages;
    }
}
