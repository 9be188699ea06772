/*
 * Robolectric tests for the editors, friends and categories screens opened from the home sidebar,
 * reusing HomeActivityTest's helpers. blockAndUnblock runs the shared flow. It opens a list,
 * toggles an entry's switch (waiting for its progress dialog to close), and reloads the home
 * blinks through AsyncGetHomeBlink until one "update-home-categories" broadcast arrives. It then
 * checks the supplied condition, reopens the list and toggles the switch back. The failure tests
 * stop the backend, and one serves a bare "{}" reply from a stub server on the backend's port.
 */
package it.zalvora.pikablink.activities;

import static it.zalvora.pikablink.activities.HomeActivityTest.nextStarted;
import static it.zalvora.pikablink.activities.HomeActivityTest.openHome;
import static it.zalvora.pikablink.activities.HomeActivityTest.rows;
import static it.zalvora.pikablink.activities.HomeActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.network.AsyncGetHomeBlink;

public class SwitchListsTest extends AppTest {

    /** A list screen, opened from the home sidebar with the server's entries. */
    private static <T extends Activity> T openList(HomeActivity home, int button, Class<T> screen) {
        home.findViewById(button).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The list screen is built from the intent the sidebar started, so it receives whatever
        // extras the home screen put there.
        return Robolectric.buildActivity(screen, nextStarted()).setup().get();
    }

    /**
     * Each row of these lists is itself a Switch, matched by its label. Only laid-out children are
     * searched, and an AssertionError is thrown when no label matches.
     */
    private static Switch switchFor(Activity screen, int list, String text) {
        ListView listView = screen.findViewById(list);
        for (int i = 0; i < listView.getChildCount(); i++) {
            Switch entry = (Switch) listView.getChildAt(i);
            if (entry.getText().toString().equals(text)) return entry;
        }
        throw new AssertionError("no switch for " + text);
    }

    /** Toggles the switch and waits for the call that it starts. */
    private static void toggle(Switch entry) {
        entry.performClick();
        // A click must show a ProgressDialog right away. Its closing is taken as the end of the
        // server call.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> !progress.isShowing());
    }

    private static void reloadHome(HomeActivity home) {
        // The counter is registered before the load starts, so the broadcast cannot arrive unseen.
        // Exactly one must be counted.
        AtomicInteger reloads = countBroadcasts(home, "update-home-categories");
        new AsyncGetHomeBlink(home.getApplicationContext()).execute();
        waitFor(() -> reloads.get() == 1);
    }

    /** Turns the entry's switch off, then on again, checking the home blinks and the list each time. */
    private static void blockAndUnblock(HomeActivity home, int button, Class<? extends Activity> screen, int list,
                                        String entry, BooleanSupplier blinksHidden) {
        Activity first = openList(home, button, screen);
        assertTrue(switchFor(first, list, entry).isChecked());
        toggle(switchFor(first, list, entry));
        reloadHome(home);
        assertTrue(blinksHidden.getAsBoolean());

        // A fresh screen is opened, so the unchecked state has to come from what the new screen
        // loads, not from the view toggled earlier.
        Activity again = openList(home, button, screen);
        assertFalse(switchFor(again, list, entry).isChecked());
        toggle(switchFor(again, list, entry));
        reloadHome(home);
        assertFalse(blinksHidden.getAsBoolean());
    }

    @Test
    public void anEditorsSwitchBlocksAndUnblocksItsBlinks() {
        HomeActivity home = openHome();
        blockAndUnblock(home, R.id.edit_editors_button, EditorsActivity.class, R.id.editors_list, "Comune di Milano",
                () -> !titles(home).contains("Duomo di Milano") && !titles(home).contains("Concerto al Castello"));
    }

    @Test
    public void aFriendsSwitchBlocksAndUnblocksTheBlinksOfThatFriend() throws Exception {
        HomeActivity home = openHome();
        // The friends screen needs a Facebook login, done directly through APIAccessor with the
        // same token that the profile tests use.
        APIAccessor.INSTANCE.facebookLogin(home, "fb-mario");
        blockAndUnblock(home, R.id.edit_friends_button, FriendsActivity.class, R.id.friends_list, "Luigi Verdi",
                () -> !titles(home).contains("Aperitivo ai Navigli"));
    }

    @Test
    public void aCategorysSwitchHidesAndShowsItsRow() {
        HomeActivity home = openHome();
        blockAndUnblock(home, R.id.edit_categories_button, CategoriesActivity.class, R.id.categories_list, "Eventi",
                () -> rows(home).getChildCount() == 3);
    }

    @Test
    public void aFailedCallPutsTheSwitchBackAndShowsTheError() throws Exception {
        HomeActivity home = openHome();
        EditorsActivity editors = openList(home, R.id.edit_editors_button, EditorsActivity.class);
        // The list is loaded before the backend stops, so only the toggle fails. Exactly one
        // message is shown, and the switch returns to checked.
        withBackendStopped(() -> {
            toggle(switchFor(editors, R.id.editors_list, "Pizzeria da Gino"));
            assertEquals(List.of(editors.getString(R.string.server_unreachable)), shownMessages(false));
            assertTrue(switchFor(editors, R.id.editors_list, "Pizzeria da Gino").isChecked());
        });
    }

    @Test
    public void anEditorsReplyWithoutTheListSaysTheServerCantBeContacted() throws Exception {
        HomeActivity home = openHome();
        withBackendStopped(() -> {
            // The stub binds the backend's default port on loopback and answers every path with
            // status 200 and the 2-byte body "{}". The header length 2 matches those bytes.
            HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), BackendServer.DEFAULT_PORT), 0);
            empty.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes());
                exchange.close();
            });
            empty.start();
            try {
                home.findViewById(R.id.edit_editors_button).performClick();
                Dialog progress = ShadowDialog.getLatestDialog();
                waitFor(() -> dialogMessage() != null);
                // A reply without the editors list is reported as an unreachable server, and the
                // progress dialog shown on the click is closed.
                assertEquals(home.getString(R.string.server_unreachable), dialogMessage());
                assertFalse(progress.isShowing());
            } finally {
                // The stub is stopped in finally, so the port is released even when an assertion
                // fails.
                empty.stop(0);
            }
        });
    }
}
