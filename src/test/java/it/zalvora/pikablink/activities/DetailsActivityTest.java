/*
 * Opens DetailsActivity with the intent a server lookup produces and checks what it shows: the
 * texts, the map marker and camera, the picture carousel, the reward dialog, and the descriptions
 * screen that each side button opens. It also covers an unreadable blink, which must close the
 * screen. It covers the notification origin too, after which back returns home.
 */
package it.zalvora.pikablink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.ui.SwipeImageCarousel;

public class DetailsActivityTest extends AppTest {

    /** The details intent as a lookup of the server makes it. */
    public static Intent detailsOf(String blinkName) throws Exception {
        // The lookup goes directly to the server, and both JSON parts travel as strings in the
        // extras.
        JSONObject lookup = APIAccessor.INSTANCE.lookup(RuntimeEnvironment.getApplication(), blinkName);
        return new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("blink", lookup.getJSONObject("blink").toString())
                .putExtra("geo_spatial_info", lookup.getJSONObject("geo_spatial_info").toString());
    }

    private static String text(DetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBlinkWithMapPicturesNoRewardAndWhoIsHere() throws Exception {
        APIAccessor.INSTANCE.setPosition(RuntimeEnvironment.getApplication(), "45.4642", "9.1920");
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, detailsOf("duomo")).setup().get();

        assertEquals("Duomo di Milano", text(details, R.id.details_blink_title));
        assertEquals("Sali sulle terrazze al tramonto", text(details, R.id.message_description));
        assertEquals("Comune di Milano", text(details, R.id.blink_editor));
        assertTrue(text(details, R.id.details_blink_description).startsWith("La cattedrale gotica"));
        assertEquals("Piazza del Duomo", text(details, R.id.place_name));
        assertEquals("Piazza del Duomo, 20122 Milano", text(details, R.id.place_address));
        assertEquals("+39 02 7202 3375", text(details, R.id.place_phone));

        GoogleMap map = ((MapFragment) details.getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
        assertEquals(45.4642, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The marker sits at longitude 9.1919 while the phone was placed at 9.1920, so the marker
        // follows the blink's place data, not the phone.
        assertEquals(9.1919, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        // The camera target latitude matches the marker's.
        assertEquals(45.4642, map.getCamera().target.latitude, 1e-9);

        SwipeImageCarousel pictures = details.findViewById(R.id.blink_images);
        assertEquals(2, pictures.getCount());
        // With two pictures, the right scroll view is expected to be visible.
        assertEquals(View.VISIBLE, details.findViewById(R.id.scroll_view_right).getVisibility());

        details.findViewById(R.id.pikablink_center).performClick();
        // This blink has no reward, so the centre button's dialog carries the no_reward_available
        // text.
        assertEquals(details.getString(R.string.no_reward_available), dialogMessage());

        details.findViewById(R.id.right_button).performClick();
        Intent right = shadowOf(details).getNextStartedActivity();
        assertEquals(ExtraDescriptionsActivity.class.getName(), right.getComponent().getClassName());
        // The right button passes the blink's descriptions in order and, as the chosen image, the
        // picture path ending in duomo_1.
        assertEquals(List.of("Sono al Duomo di Milano", "Che vista dalle terrazze del Duomo"),
                right.getStringArrayListExtra("blinkExtraDescriptions"));
        assertTrue(right.getStringExtra("chosenImage").endsWith("/image/duomo_1"));
        details.findViewById(R.id.like_left).performClick();
        // The left like button opens the same screen with a different, single-item list.
        assertEquals(List.of("Mi piace il Duomo di Milano"),
                shadowOf(details).getNextStartedActivity().getStringArrayListExtra("blinkExtraDescriptions"));
    }

    @Test
    public void aBlinkThatCantBeReadClosesTheScreen() {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("blink", "no blink")).setup().get();
        assertTrue(details.isFinishing());
    }

    @Test
    public void showsTheRewardWhoIsGoingAndGoesHomeWhenOpenedByANotification() throws Exception {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                detailsOf("museo900").putExtra("origin", "notification")).setup().get();

        // For this blink, the left scroll view is expected to be gone and the phone field empty.
        assertEquals(View.GONE, details.findViewById(R.id.scroll_view_left).getVisibility());
        assertEquals("", text(details, R.id.place_phone));
        details.findViewById(R.id.pikablink_center).performClick();
        assertEquals("Ingresso ridotto mostrando questo blink alla cassa", dialogMessage());
        details.findViewById(R.id.right_button).performClick();
        assertEquals(List.of("Vado al Museo del Novecento"),
                shadowOf(details).getNextStartedActivity().getStringArrayListExtra("blinkExtraDescriptions"));

        // With origin set to notification, back starts HomeActivity and also finishes this screen.
        details.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());
    }
}
