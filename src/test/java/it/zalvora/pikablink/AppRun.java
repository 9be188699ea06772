/*
 * Drives one start of the app. It prepares the phone, runs the launcher, follows the activity the
 * launcher starts, and lets the main looper and background threads work for a while. It then dumps
 * the visible texts, any open alert dialog and a picture of the screen. Robolectric only records
 * the launcher's startActivity call, so the test builds that activity itself from the recorded
 * intent.
 */
package it.zalvora.pikablink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import it.zalvora.pikablink.activities.StartActivity;
import it.zalvora.pikablink.utils.H;

/**
 * Starts the app as Android does (PBApplication, then the launcher activity) against the running
 * backend stand-in, lets it settle, prints the texts on the screen it reached and writes that
 * screen to target/screen.png. -Dtutorial=done starts it as on a phone whose tutorial was
 * completed. Command: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted up front, so the app finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // Any other value, or none, leaves the tutorial state as it is.
        if ("done".equals(System.getProperty("tutorial"))) H.markTutorialCompleted(app);

        Activity launcher = Robolectric.setupActivity(StartActivity.class);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The class named in the recorded intent is loaded and built with that same intent, so it
        // sees the extras the launcher put there.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // 300 rounds of idling the looper and sleeping 10 ms give at least 3 seconds of real time
        // for network replies to be posted and run.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());

        // The bitmap takes the decor view's laid-out size; with GraphicsMode NATIVE, the draw
        // produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void printTexts(View view) {
        // Hidden views, and views with no visible area, are skipped together with their whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
