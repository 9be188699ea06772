/*
 * Tests HomeActivity against the server. It covers login and the category rows, search and its
 * reset, tapped blinks, the popup for a blink at zero km, the sidebar's buttons, and GCM
 * registration. It also covers double back to quit and the failure dialogs for no connection and
 * no server. Most steps end on a background reply, so each test waits on a visible effect, often
 * the count of update-home-categories broadcasts that close each reload of the blinks. Helpers
 * flatten the category rows into blink titles and read the activities started anywhere in the app.
 */
package it.zalvora.pikablink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.network.AsyncLookup;
import it.zalvora.pikablink.network.AsyncSetPosition;
import it.zalvora.pikablink.ui.SwipeImageCarousel;
import it.zalvora.pikablink.utils.H;
import it.zalvora.pikablink.utils.HomeBlinksAdapter;
import it.zalvora.pikablink.utils.HomeBlinksData;

public class HomeActivityTest extends AppTest {

    /** The home screen once its first login has shown the categories. */
    public static HomeActivity openHome() {
        // setupActivity runs the activity through create, start and resume; the rows appear only
        // after the login reply, hence the wait.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Four rows are expected from the server's data, one per category.
        waitFor(() -> rows(home).getChildCount() == 4);
        return home;
    }

    static LinearLayout rows(HomeActivity home) {
        return home.findViewById(R.id.vertical_layout);
    }

    public static HorizontalListView blinkList(HomeActivity home, int row) {
        return rows(home).getChildAt(row).findViewById(R.id.horizontal_cell_list);
    }

    static List<String> titles(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < rows(home).getChildCount(); row++) {
            HorizontalListView list = blinkList(home, row);
            // Titles are gathered row by row, then item by item, so their order follows the
            // screen.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                titles.add(((HomeBlinksData) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    static Intent nextStarted() {
        // Read from the application, where starts from any activity or from the application
        // context are recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void logsInAndShowsCategoriesCarouselAndBadge() {
        HomeActivity home = openHome();

        // A non-empty token shows that the login reply was stored.
        assertFalse(APIAccessor.INSTANCE.getRawToken().isEmpty());
        assertEquals("Cultura", ((TextView) rows(home).getChildAt(0).findViewById(R.id.category_title)).getText().toString());
        assertEquals(List.of("Duomo di Milano", "Museo del Novecento", "Pizzeria da Gino", "Aperitivo ai Navigli",
                "Concerto al Castello"), titles(home));
        // The fourth row has no blinks and shows the empty-category text instead.
        TextView noBlinks = rows(home).getChildAt(3).findViewById(R.id.blinks_list_no_blinks_in_list);
        assertEquals(home.getString(R.string.no_blink_for_current_category), noBlinks.getText().toString());
        ImageView picture = blinkList(home, 0).getChildAt(0).findViewById(R.id.frame_blink_image);
        // The first blink's picture loads in the background, so the test waits for a drawable to
        // be set.
        waitFor(() -> picture.getDrawable() != null);

        SwipeImageCarousel carousel = home.findViewById(R.id.swipe_image_carousel);
        waitFor(() -> carousel.getAdapter() != null);
        // The carousel holds three pictures, whose paths point at the server's carousel images.
        assertEquals(3, carousel.getCount());
        assertTrue(carousel.getCurrentItemPath().contains("/image/carousel_"));

        ViewGroup notifications = (ViewGroup) home.findViewById(R.id.notifications_button).getParent();
        // The badge is the second child of the notifications button's parent; it turns visible
        // once the unread count, 3 here, arrives.
        TextView badge = (TextView) notifications.getChildAt(1);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());
    }

    @Test
    public void searchShowsTheMatchingBlinksAndClearShowsAllAgain() {
        HomeActivity home = openHome();
        // Each search and each clear ends with one reload broadcast counted from here on, so the
        // first search waits for 1 and the clear for 2.
        AtomicInteger reloads = countBroadcasts(home, "update-home-categories");
        EditText search = home.findViewById(R.id.blink_edit);

        search.setText("castello");
        // The IME search action is what starts the search, not the typed text alone.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> reloads.get() == 1);
        assertEquals(List.of("Concerto al Castello"), titles(home));

        home.findViewById(R.id.clear_search).performClick();
        waitFor(() -> reloads.get() == 2);
        assertEquals("", search.getText().toString());
        assertEquals(5, titles(home).size());
    }

    @Test
    public void aSearchWithTheBackendStoppedSaysTheServerCantBeContacted() throws Exception {
        HomeActivity home = openHome();
        EditText search = home.findViewById(R.id.blink_edit);
        withBackendStopped(() -> {
            search.setText("castello");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // The progress dialog is taken right after the search starts, so the test can check
            // that it was closed when the error arrived.
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor(() -> dialogMessage() != null);
            assertEquals(home.getString(R.string.server_unreachable), dialogMessage());
            assertFalse(progress.isShowing());
        });
    }

    @Test
    public void aRecycledBlinkRowKeepsItsOwnPicture() throws Exception {
        String pictures = RuntimeEnvironment.getApplication().getString(R.string.base_url) + "image/";
        // The two items have pictures under image/prima and image/seconda, and the recycled row
        // must end up with seconda's picture.
        recycleWhileLoading(new HomeBlinksAdapter(RuntimeEnvironment.getApplication(), R.layout.home_blink_preview, List.of(
                new HomeBlinksData(0, "Comune di Milano", "Prima", pictures + "prima", "prima", "1", false),
                new HomeBlinksData(0, "Comune di Milano", "Seconda", pictures + "seconda", "seconda", "2", false))),
                R.id.frame_blink_image, pictures + "prima");
    }

    @Test
    public void aTappedBlinkOpensItsDetailsAndAnUnknownOneIsNotFound() throws Exception {
        HomeActivity home = openHome();

        // This is the second item of the second row, which the test expects to be the
        // aperitivonavigli blink.
        blinkList(home, 1).performItemClick(null, 1, 1);
        // The start comes after background work, so the test waits for the started intent.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent details = nextStarted();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("aperitivonavigli", new JSONObject(details.getStringExtra("blink")).getString("name"));

        new AsyncLookup(home.getApplicationContext()).execute("atlantide");
        waitFor(() -> dialogMessage() != null);
        // The not-found message is the resource text with the looked-up name appended.
        assertEquals(home.getString(R.string.blink_not_found) + "atlantide", dialogMessage());
    }

    @Test
    public void aBlinkAtZeroKmOpensThePopupOnceAndItsOkOpensTheBlink() throws Exception {
        HomeActivity home = openHome();
        AtomicInteger reloads = countBroadcasts(home, "update-home-categories");

        // This position puts the phone at the duomo blink, as the popup's OK button later opens
        // that blink.
        new AsyncSetPosition(home.getApplicationContext()).execute("45.4642", "9.1920");
        waitFor(() -> reloads.get() == 1);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.zero_km_popup_message), dialogMessage());

        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("duomo", new JSONObject(nextStarted().getStringExtra("blink")).getString("name"));

        // Moving 0.0001 degrees in both directions triggers a second reload. Counting all shown
        // dialogs, dismissed ones included, proves the popup came only once.
        new AsyncSetPosition(home.getApplicationContext()).execute("45.4643", "9.1921");
        waitFor(() -> reloads.get() == 2);
        assertEquals(1, Collections.frequency(shownMessages(false), home.getString(R.string.zero_km_popup_message)));
    }

    @Test
    public void aZeroKmPopupClosedByLeavingComesAgainOnReturn() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        waitFor(() -> rows(home).getChildCount() == 4);
        AtomicInteger reloads = countBroadcasts(home, "update-home-categories");
        new AsyncSetPosition(home.getApplicationContext()).execute("45.4642", "9.1920");
        waitFor(() -> reloads.get() == 1);
        assertEquals(home.getString(R.string.zero_km_popup_message), dialogMessage());

        // Leaving and coming back dismisses the popup; the next position, 45.4633 and 9.1905,
        // causes a reload that shows it again.
        controller.pause().stop().restart().start().resume();
        assertEquals(null, dialogMessage());
        new AsyncSetPosition(home.getApplicationContext()).execute("45.4633", "9.1905");
        waitFor(() -> reloads.get() == 2);
        assertEquals(home.getString(R.string.zero_km_popup_message), dialogMessage());
    }

    @Test
    public void theSidebarOpensEachOfItsScreens() {
        HomeActivity home = openHome();
        EditText search = home.findViewById(R.id.blink_edit);

        home.findViewById(R.id.settings_button).performClick();
        // While the sidebar is open the search field is disabled, which is the visible sign that
        // the slide started.
        waitFor(() -> !search.isEnabled());
        assertTrue(home.animationLayout.isOpening());

        home.findViewById(R.id.edit_personal_profile).performClick();
        assertEquals(PersonalProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.tutorial_button).performClick();
        assertEquals(WizardActivity.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.email_button).performClick();
        // The email button starts a chooser, and the wrapped intent in EXTRA_INTENT carries the
        // address.
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@helpdesk.example", email.getData().getSchemeSpecificPart());

        home.findViewById(R.id.edit_editors_button).performClick();
        // These three screens open after the server returns their lists, so each start is awaited.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(nextStarted().getStringExtra("editors_list").contains("Pizzeria da Gino"));
        home.findViewById(R.id.edit_friends_button).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The friends list is empty for this user, so it arrives as "[]".
        assertEquals("[]", nextStarted().getStringExtra("friends_list"));
        home.findViewById(R.id.edit_categories_button).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(nextStarted().getStringExtra("categories_list").contains("\"category_name\":\"Sport\""));

        // A second tap on the settings button closes the sidebar and enables the search again.
        home.findViewById(R.id.settings_button).performClick();
        waitFor(search::isEnabled);
        assertFalse(home.animationLayout.isOpening());
    }

    @Test
    public void closingTheSidebarAfterTheCategoriesScreenReloadsTheBlinks() {
        HomeActivity home = openHome();
        AtomicInteger reloads = countBroadcasts(home, "update-home-categories");
        home.findViewById(R.id.settings_button).performClick();
        waitFor(() -> home.animationLayout.isOpening());

        // The categories are marked as edited before the sidebar closes; closing it then reloads
        // the blinks, and the mark reads 0 afterwards.
        H.setEditedCategories(home, 1);
        home.findViewById(R.id.settings_button).performClick();
        waitFor(() -> reloads.get() == 1);
        assertEquals(0, H.areCategoriesEdited(home));
    }

    @Test
    public void afterLoginTheAppRegistersOnGcmAndSendsTheId() {
        HomeActivity home = openHome();
        // The registration id is sent after login, in the background, and the same id is also
        // stored on the phone.
        waitFor(() -> backend.pushId(APIAccessor.INSTANCE.getRawToken()) != null);
        assertEquals("it.zalvora.pikablink:100000000001", backend.pushId(APIAccessor.INSTANCE.getRawToken()));
        assertEquals("it.zalvora.pikablink:100000000001", H.getGcmRegistrationId(home));
    }

    @Test
    public void anIdSavedForThisVersionIsSentAgainWithoutANewRegistration() {
        // An id already stored is sent as is, so the server receives it instead of a freshly
        // registered one.
        H.saveGcmRegistrationId(RuntimeEnvironment.getApplication(), "saved-id");
        openHome();
        waitFor(() -> backend.pushId(APIAccessor.INSTANCE.getRawToken()) != null);
        assertEquals("saved-id", backend.pushId(APIAccessor.INSTANCE.getRawToken()));
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() {
        HomeActivity home = openHome();

        // The first back only shows the quit toast; the second one finishes the activity.
        home.onBackPressed();
        assertEquals(home.getString(R.string.toast_quit_application_message), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutAConnectionTheHomeSaysItIsNotActivated() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the phone look offline from the start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        waitFor(() -> dialogMessage() != null);
        assertEquals(home.getString(R.string.connection_not_activated), dialogMessage());
    }

    @Test
    public void withTheBackendStoppedTheServerCantBeContacted() throws Exception {
        withBackendStopped(() -> {
            // Starting the home with no server answering gives the server_unreachable dialog
            // instead of the categories.
            HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
            waitFor(() -> dialogMessage() != null);
            assertEquals(home.getString(R.string.server_unreachable), dialogMessage());
        });
    }
}
