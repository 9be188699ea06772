/*
 * Shows one received blink, built from JSON strings in the launching intent's extras. onCreate
 * sets up a map with gestures turned off, the back, carousel-arrow and notifications buttons, then
 * calls parseResult, which fills the views and the share fields; if parseResult has already
 * finished the screen, onCreate stops there. The center button's image and dialog depend on
 * whether the blink has a reward description, and the left and right buttons open
 * ExtraDescriptionsActivity with a list of texts plus the share extras. Two local broadcast
 * receivers are registered in onResume and unregistered in onPause, so the notifications badge is
 * refreshed only while the screen is in the foreground.
 */
package it.zalvora.pikablink.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.readystatesoftware.viewbadger.BadgeView;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.ui.SwipeImageCarousel;
import it.zalvora.pikablink.utils.AlertDialogFactory;
import it.zalvora.pikablink.utils.H;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which shows details of a received blink.
 *
 */
public class DetailsActivity extends BaseActivity {
    /**
     * Parsed "blink" extra, set by parseResult and read by onCreate to choose the center button.
     * It stays null only when that extra fails to parse, and in that case the screen is already
     * finishing before onCreate would read it.
     */
    private JSONObject blink = null;
    /**
     * Set when the intent carries any non-null "origin" extra; it makes finishActivity open
     * HomeActivity before this screen closes.
     */
    private boolean exitRedirect = false;

    /**
     * Share fields copied from the blink by parseResult and forwarded by putExtrasForShare; they
     * keep these empty defaults if parsing stops before reaching them.
     */
    private String blinkShareName = "";
    private String blinkShareTitle = "";
    private String blinkShareLink = "";
    private String blinkEditor = "";

    private String blinkShareDescription = "";
    /**
     * Has no default, so it stays null if parsing stops before "reward_description"; the reward
     * dialog shows it.
     */
    private String blinkRewardDescription;

    /**
     * Texts for the two side buttons: the right list comes from "im_here" or "im_going" depending
     * on "in_radius", and the left list from "i_like".
     */
    private ArrayList<String> blinkExtraDescriptionsRightButton = new ArrayList<>();
    private ArrayList<String> blinkExtraDescriptionsLeftButton = new ArrayList<>();

    /**
     * Assigned by parseResult; whether it is still null when a parse error is caught decides if
     * the screen closes.
     */
    private SwipeImageCarousel swipeImageCarousel = null;
    private BadgeView badge = null;
    private ImageButton imageCarouselRight = null;
    private ImageButton imageCarouselLeft = null;

    private GoogleMap map;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // parseResult adds the marker and moves the camera on this map, so it has to be fetched
        // before parseResult runs.
        this.map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
        // With all gestures off the user can't pan or zoom, so the map stays centered on the
        // blink's marker.
        this.map.getUiSettings().setAllGesturesEnabled(false);

        ImageButton button = (ImageButton) findViewById(R.id.back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit path as the back key, so the "origin" redirect applies to both.
                finishActivity();
            }
        });

        imageCarouselRight = (ImageButton) findViewById(R.id.scroll_view_right);
        imageCarouselRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows use swipeImageCarousel, which is assigned later by parseResult; the
                // clicks can only arrive after onCreate has returned.
                swipeImageCarousel.next();
            }
        });

        imageCarouselLeft = (ImageButton) findViewById(R.id.scroll_view_left);
        imageCarouselLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeImageCarousel.previous();
            }
        });

        //init NotificationsActivity button and badge
        View target = findViewById(R.id.notifications_button);
        // Badge drawn on the notifications button; onResume and badgesReceiver refresh it with
        // H.updateBadgeCounter.
        badge = new BadgeView(this, target);
        badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

        ImageButton targetButton = (ImageButton) findViewById(R.id.notifications_button);
        targetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NotificationsActivity.class);
                startActivity(intent);
                // finish removes this screen from the back stack, so leaving the notifications
                // screen does not come back here.
                finish();
            }
        });

        ImageView rightButton = (ImageView) findViewById(R.id.right_button);
        ImageView leftButton = (ImageView) findViewById(R.id.like_left);
        ImageView centerButton = (ImageView) findViewById(R.id.pikablink_center);

        //get data from bundle
        parseResult(getIntent().getExtras());
        // parseResult calls finish when parsing fails before the carousel is set; returning here
        // skips the rest of the setup, which needs blink.
        if (isFinishing()) {
            return;
        }

        // isNull is true both for a missing key and for a JSON null, and then the plain center
        // image and a fixed no-reward message are used; otherwise the reward image and
        // blinkRewardDescription are shown.
        if (blink.isNull("reward_description")) {
            centerButton.setImageResource(R.drawable.pikablink_center_button);
            centerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog ad = AlertDialogFactory.getAlertDialogWithMessageOnly(DetailsActivity.this,
                            R.string.no_reward_available);
                    ad.show();
                }
            });
        } else {
            centerButton.setImageResource(R.drawable.reward_center_button);
            centerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog ad = AlertDialogFactory.getAlertDialogWithMessageOnly(DetailsActivity.this,
                            blinkRewardDescription);
                    ad.show();
                }
            });
        }

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ExtraDescriptionsActivity.class);
                // ExtraDescriptionsActivity reads this list under the same
                // "blinkExtraDescriptions" key.
                intent.putExtra("blinkExtraDescriptions", blinkExtraDescriptionsRightButton);
                // Adds the share fields and the path of the image currently shown in the carousel.
                putExtrasForShare(intent);
                startActivity(intent);
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ExtraDescriptionsActivity.class);
                intent.putExtra("blinkExtraDescriptions", blinkExtraDescriptionsLeftButton);
                putExtrasForShare(intent);
                startActivity(intent);
            }
        });

        // Only presence matters here: any non-null "origin" string turns the redirect on.
        if(getIntent().getExtras().getString("origin")!=null){
            exitRedirect = true;
        }


        H.saveNotificationsCount(this, 0);
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through finishActivity so the "origin" redirect also applies to it.
        finishActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so neither receiver runs while
        // the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(badgesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each receiver listens only for its own local broadcast action, "new-notification" or
        // "update-badges".
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationsReceiver, new IntentFilter("new-notification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(badgesReceiver, new IntentFilter("update-badges"));

        //a new notification has been received, update counter and show pop up if needed
        H.updateBadgeCounter(badge, this);
        // The popup shows only when H.getNewNotificationState and H.getNotificationSourceFeedback
        // both return true, and each is then set to false, so a single stored state shows the
        // popup at most once.
        if (H.getNewNotificationState(this)) {
            H.setNewNotificationState(this, false);
            if (H.getNotificationSourceFeedback(this)) {
                showNewNotificationPopUp();
                H.setNotificationSourceFeedback(this, false);
            }
        }
    }



    private void finishActivity(){
        // HomeActivity is started before finish, so leaving through a redirect opens the home
        // screen instead of dropping back to whatever came before.
        if(exitRedirect){
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Reads the blink data from the bundle and fills the map and views with it.
     */
    private void parseResult(Bundle bundle) {
        // Steps run in order and each getString or getJSONArray throws on a missing key, so the
        // order decides which views get filled before a failure.
        try {
            // Parsing stops at the first missing key or bad value. Views and fields after that
            // point keep their defaults, or the screen closes if the carousel is not set yet.
            blink = new JSONObject(bundle.getString("blink"));

            JSONObject extraDescriptions = blink.getJSONObject("extra_description_split_list");
            // The geo info comes from a separate extra rather than from the blink; only its
            // "in_radius" flag is read.
            JSONObject geoSpatialInfo = new JSONObject(bundle.getString("geo_spatial_info"));
            // "place" is read from the blink as text and then parsed as a JSON object of its own.
            JSONObject place = new JSONObject(blink.getString("place"));
            JSONArray coordinates = blink.getJSONArray("coordinates");

            //set blink coordinates
            LatLng blinkPlace = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));

            //add marker to map
            map.addMarker(new MarkerOptions().position(blinkPlace));

            //print center in map
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(blinkPlace, 13));

            //set right button image
            ImageView detailsRightButton = (ImageView) findViewById(R.id.right_button);

            TextView title = (TextView) findViewById(R.id.details_blink_title);
            TextView tvMessageDescription = (TextView) findViewById(R.id.message_description);
            TextView tvBlinkEditor = (TextView) findViewById(R.id.blink_editor);
            TextView description = (TextView) findViewById(R.id.details_blink_description);

            TextView placeName = (TextView) findViewById(R.id.place_name);
            TextView placeAddress = (TextView) findViewById(R.id.place_address);
            TextView placePhone = (TextView) findViewById(R.id.place_phone);

            //set vars
            placeName.setText(place.getString("name"));

            String address = "";
            String phone_number = "";

            // Absent and JSON-null values both leave an empty string, so the text views never show
            // "null".
            if (!place.isNull("address")) {
                address = place.getString("address");
            }
            if (!place.isNull("phone_number")) {
                phone_number = place.getString("phone_number");
            }

            placeAddress.setText(address);
            placePhone.setText(phone_number);

            JSONArray jArrayRightButton;

            //get who is here or who is going
            if (geoSpatialInfo.getBoolean("in_radius")) {
                // Inside the radius the right button shows the "here" image and uses the "im_here"
                // texts; outside it shows the "going" image and uses "im_going".
                detailsRightButton.setImageResource(R.drawable.im_here_right_button);
                jArrayRightButton = extraDescriptions.getJSONArray("im_here");
            } else {
                detailsRightButton.setImageResource(R.drawable.im_going_right_button);
                jArrayRightButton = extraDescriptions.getJSONArray("im_going");
            }

            JSONArray jArrayLeftButton = extraDescriptions.getJSONArray("i_like");

            if (jArrayRightButton != null) {
                for (int i = 0; i < jArrayRightButton.length(); i++) {
                    // Each element is turned into text with toString, so non-string entries such
                    // as numbers are kept as text too.
                    blinkExtraDescriptionsRightButton.add(jArrayRightButton.get(i).toString());
                }
            }
            if (jArrayLeftButton != null) {
                for (int i = 0; i < jArrayLeftButton.length(); i++) {
                    blinkExtraDescriptionsLeftButton.add(jArrayLeftButton.get(i).toString());
                }
            }

            SpannableString content = new SpannableString(blink.getString("title"));
            // The underline covers the whole title, from 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            title.setText(content);

            JSONArray resultArray = blink.getJSONArray("extra_blink_image_list");
            ArrayList<String> imageUrls = new ArrayList<>();

            for (int i = 0; i < resultArray.length(); i++) {
                // URLs keep the JSON array's order, which is the order the carousel shows them in.
                imageUrls.add(resultArray.getString(i));
            }

            //initialize Image Carousel
            swipeImageCarousel = (SwipeImageCarousel) findViewById(R.id.blink_images);
            swipeImageCarousel.setScaleType(ImageView.ScaleType.FIT_XY);
            // Once this line runs, swipeImageCarousel is set, and a later parse error no longer
            // closes the screen.
            swipeImageCarousel.initializeWithUrls(imageUrls);

            // get().toString() accepts any JSON type; newlines become spaces and carriage returns
            // are dropped, so "a\r\nb" becomes "a\r b" and then "a b".
            tvMessageDescription.setText(blink.get("message_description").toString().replace("\n", " ").replace("\r",""));
            description.setText(blink.getString("description"));
            tvBlinkEditor.setText(blink.getString("editor"));

            // The editor name is both shown and kept for sharing.
            blinkEditor = blink.getString("editor");
            blinkShareName = blink.getString("name");
            blinkShareLink = blink.getString("link");
            blinkShareTitle = blink.getString("title");
            blinkShareDescription = blink.getString("share_description");
            blinkRewardDescription = blink.getString("reward_description");

            // Runs last, so the arrows stay visible if parsing fails at any earlier step.
            toggleImageCarouselArrows(imageCarouselLeft, imageCarouselRight);
        } catch (JSONException e) {
            e.printStackTrace();
            // Without the blink and its carousel the screen can't work, so it closes.
            if (swipeImageCarousel == null) {
                // A failure after the carousel was set keeps the screen open with partly filled
                // views.
                finish();
            }
        }
    }

    /**
     * Copies the share data into the intent under the keys ExtraDescriptionsActivity reads. The
     * side buttons that call it are wired only when onCreate did not return early, and then the
     * carousel has been assigned.
     */
    private void putExtrasForShare(Intent intent) {
        intent.putExtra("blinkEditor", blinkEditor);
        intent.putExtra("chosenImage", swipeImageCarousel.getCurrentItemPath());
        intent.putExtra("blinkShareName", blinkShareName);
        intent.putExtra("blinkShareLink", blinkShareLink);
        intent.putExtra("blinkShareTitle", blinkShareTitle);
        intent.putExtra("blinkShareDescription", blinkShareDescription);
    }

    private void toggleImageCarouselArrows(ImageButton left, ImageButton right) {
        // Arrows are hidden only for exactly one image; zero or several images leave both visible.
        if (swipeImageCarousel != null && swipeImageCarousel.getCount() == 1) {
            left.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
        }
    }

    /**
     * Handler per il messaggio di aggiornamento badges
     */
    private BroadcastReceiver badgesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the badge each time an "update-badges" broadcast arrives.
            H.updateBadgeCounter(badge, getApplicationContext());
        }
    };

    /**
     * Handler per il messaggio di nuova notifica ricevuta
     */
    private BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the same flag pair as onResume: the state is cleared at once, and the popup
            // shows only if the feedback flag is set, which is then cleared.
            H.setNewNotificationState(getBaseContext(), false);

            if (H.getNotificationSourceFeedback(getBaseContext())) {
                showNewNotificationPopUp();
                H.setNotificationSourceFeedback(getBaseContext(), false);
            }
        }
    };
}
