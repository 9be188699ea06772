/*
 * Shows one notification that arrives as a serialized JSON extra: its creation date as the title,
 * its text with link handling, a background image, and the editor's thumbnail and name. The logo
 * plays a spinning animation until the editor image is set. When an "origin" extra is present,
 * leaving the screen opens HomeActivity before finishing.
 */
package it.zalvora.pikablink.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.utils.CustomLinkMovementMethod;
import it.zalvora.pikablink.utils.H;

import org.json.JSONException;
import org.json.JSONObject;

public class TextNotificationActivity extends BaseActivity {

    /**
     * Stays null here, so the background image load stops no animation.
     */
    private AnimationDrawable containerAnimation = null;
    private AnimationDrawable imageAnimation = null;
    private JSONObject notificationData = null;
    /**
     * Set in onCreate when an "origin" extra exists; finishActivity reads it to choose the exit
     * path.
     */
    private boolean exitRedirect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.activity_text_notification);

        ImageButton button = (ImageButton) findViewById(R.id.back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        ImageView logoImage = (ImageView) findViewById(R.id.details_blink_logo_image);
        // The spinner stays on screen until setImageViewFromURL replaces it with the editor image.
        logoImage.setImageResource(R.drawable.spin_animation);
        imageAnimation = (AnimationDrawable) logoImage.getDrawable();
        imageAnimation.start();

        // Any non-null "origin" value turns on the redirect. getExtras() must not be null at this
        // point.
        if (getIntent().getExtras().getString("origin") != null) {
            exitRedirect = true;
        }
        parseResult(getIntent().getExtras());
        H.saveNotificationsCount(this,0);
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        if (exitRedirect) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        }
        finish();
    }

    private void parseResult(Bundle bundle) {
        try {
            // A parse error or a missing key stops the method at that field, so views set earlier
            // keep their values and later ones stay as laid out.
            notificationData = new JSONObject(bundle.getString("notification_data"));
            TextView title = (TextView) findViewById(R.id.details_blink_title);
            title.setText(notificationData.getString("created_at"));

            TextView description = (TextView) findViewById(R.id.details_blink_description);
            description.setText(notificationData.getString("text"));
            description.setMovementMethod(CustomLinkMovementMethod.getInstance());

            setImageViewFromURL(R.id.notification_background_image, notificationData.getString("background_image"), containerAnimation);

            // Removes every "api/" from the base URL, then appends "/editor_thumb/" and the editor
            // name.
            String editorImageUrl = APIAccessor.INSTANCE.getBaseURL(this).replace("api/", "") + "/editor_thumb/" + notificationData.getString("editor");

            setImageViewFromURL(R.id.details_blink_logo_image, editorImageUrl, imageAnimation);

            TextView blinkEditor = (TextView) findViewById(R.id.blink_editor);
            blinkEditor.setText(notificationData.getString("editor"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A URL containing "http" loads asynchronously, and the animation stops and the bitmap is set
     * only when loading completes. Any other string is parsed as a URI and set at once.
     */
    private void setImageViewFromURL(final int resource, String url, final AnimationDrawable animationDrawable) {
        if (url.contains("http")) {
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    if (animationDrawable != null) {
                        animationDrawable.stop();
                    }
                    ImageView i = (ImageView) findViewById(resource);
                    i.setImageBitmap(loadedImage);
                }
            });
        } else {
            if (animationDrawable != null) {
                animationDrawable.stop();
            }
            ImageView i = (ImageView) findViewById(resource);
            i.setImageURI(Uri.parse(url));
        }
    }
}
