/*
 * Robolectric tests for PersonalProfileActivity. They cover the "PikaBlinkCache" shared
 * preferences, linking and unlinking Facebook through the switch, the email check on leaving, the
 * friends count, and a stopped backend. openLinked sets up most tests. It dismisses the dialog
 * shown on opening, checks the switch, answers the resulting LoginManager intent with a token and
 * three permissions, and returns once the name "Mario" appears.
 */
package it.zalvora.pikablink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;

public class PersonalProfileActivityTest extends AppTest {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The profile, linked to Facebook through its switch, as the user sees it once filled. */
    private static PersonalProfileActivity openLinked() {
        PersonalProfileActivity profile = Robolectric.setupActivity(PersonalProfileActivity.class);
        // The profile shows a dialog as it opens. It is closed with its negative button so that
        // linking happens through the switch instead.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
        link.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !link.isShowing());

        ((Switch) profile.findViewById(R.id.facebook_login_logout)).setChecked(true);
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
        // receiveResult delivers RESULT_OK with the token and permissions to the login intent the
        // switch started, as the Facebook login screen would.
        shadowOf(profile).receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-mario")
                .putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, new ArrayList<>(List.of("user_photos", "email", "user_friends"))));
        waitFor(() -> text(profile, R.id.facebook_name).equals("Mario"));
        return profile;
    }

    @Test
    public void showsTheCacheOrQuestionMarksInNeuroPol() {
        // commit writes synchronously, so the cached name is there before the activity is created.
        // Only the name is cached, so the surname and email fall back to "?".
        RuntimeEnvironment.getApplication().getSharedPreferences("PikaBlinkCache", Context.MODE_PRIVATE)
                .edit().putString("facebookName", "Mario").commit();
        PersonalProfileActivity profile = Robolectric.setupActivity(PersonalProfileActivity.class);

        assertEquals("Mario", text(profile, R.id.facebook_name));
        assertEquals("?", text(profile, R.id.facebook_surname));
        assertEquals("?", text(profile, R.id.email_field));
        Typeface font = ((TextView) profile.findViewById(R.id.facebook_login_logout)).getTypeface();
        // Only a typeface different from Typeface.DEFAULT is checked, which shows a custom font
        // was applied to the switch.
        assertNotEquals(Typeface.DEFAULT, font);
    }

    @Test
    public void theSwitchLinksFacebookFillsAndCachesTheProfileAndUnlinks() {
        PersonalProfileActivity profile = openLinked();

        assertEquals("Rossi", text(profile, R.id.facebook_surname));
        assertEquals("2", text(profile, R.id.number_of_friends));
        assertEquals("0", text(profile, R.id.number_of_blinks));
        assertEquals("mario.rossi@example.com", text(profile, R.id.email_field));
        ImageView picture = profile.findViewById(R.id.facebook_picture_profile);
        waitFor(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // Filling the profile also writes the surname into the cache under "facebookSurname".
        assertEquals("Rossi", profile.getSharedPreferences("PikaBlinkCache", Context.MODE_PRIVATE).getString("facebookSurname", "?"));

        ((Switch) profile.findViewById(R.id.facebook_login_logout)).setChecked(false);
        // Unchecking the switch must clear the current Facebook access token, reset the shown
        // fields to "?" and remove the cached surname.
        assertEquals(null, AccessToken.getCurrentAccessToken());
        assertEquals("?", text(profile, R.id.facebook_name));
        assertFalse(profile.getSharedPreferences("PikaBlinkCache", Context.MODE_PRIVATE).contains("facebookSurname"));
    }

    @Test
    public void leavingWithAChangedEmailChecksAsksAndSendsIt() throws Exception {
        PersonalProfileActivity profile = openLinked();
        EditText email = profile.findViewById(R.id.email_field);

        email.setText("mario@nowhere");
        // With an invalid address, leaving shows the validation error and the screen does not
        // finish.
        profile.onBackPressed();
        assertEquals(profile.getString(R.string.email_validation_error), dialogMessage());
        assertFalse(profile.isFinishing());

        email.setText("mario@pikablink.example.com");
        profile.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A valid changed address leads to a save prompt instead. Confirming it finishes the
        // screen and sends the address.
        assertEquals(profile.getString(R.string.do_you_want_save), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(profile::isFinishing);
        // The backend is polled until it reports the new address. Any exception while reading
        // counts as not saved yet.
        waitFor(() -> {
            try {
                return APIAccessor.INSTANCE.getUserInfo(profile).getJSONObject("user")
                        .getString("email_address").equals("mario@pikablink.example.com");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void anEmailThatTheServerCouldntSaveKeepsTheScreenAndSaysWhy() throws Exception {
        PersonalProfileActivity profile = openLinked();
        // The profile is filled before the backend stops. The failure therefore comes from the
        // save itself: the message says the server is unreachable and the screen stays open.
        withBackendStopped(() -> {
            ((EditText) profile.findViewById(R.id.email_field)).setText("mario@pikablink.example.com");
            profile.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> profile.getString(R.string.server_unreachable).equals(dialogMessage()));
            assertFalse(profile.isFinishing());
        });
    }

    @Test
    public void theFriendsCountOpensTheFriendsList() {
        PersonalProfileActivity profile = openLinked();
        profile.findViewById(R.id.number_of_friends).performClick();
        // The friends screen is started through the application context, so the application's
        // shadow is read, not the profile's.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent friends = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());
        // The friends list is passed to FriendsActivity as a single string extra.
        assertTrue(friends.getStringExtra("friends_list").contains("Anna Bianchi"));
    }

    @Test
    public void withTheBackendStoppedTheProfileSaysTheServerCantBeContacted() throws Exception {
        withBackendStopped(() -> {
            PersonalProfileActivity profile = Robolectric.setupActivity(PersonalProfileActivity.class);
            waitFor(() -> dialogMessage() != null);
            assertEquals(profile.getString(R.string.server_unreachable), dialogMessage());
            // When the opening load fails, the Facebook switch stays unchecked.
            assertFalse(((Switch) profile.findViewById(R.id.facebook_login_logout)).isChecked());
        });
    }
}
