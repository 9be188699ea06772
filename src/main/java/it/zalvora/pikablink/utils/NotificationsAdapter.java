/*
 * Binds notification entries to recycled list rows and loads each row's thumbnail. getView
 * inflates a row once, caches its four views in a ViewHolder kept on the row's tag, then fills
 * text, read-state colour and image on every call. The image comes from a preview URL or from a
 * server thumbnail path built from the blink or editor name. Completed loads go through
 * loadToImageView, which drops stale results and then calls triggerViewInvalidation. That method
 * shares lastUpdate across all rows so that local "invalidate-views" broadcasts are sent at most
 * once per second.
 */
package it.zalvora.pikablink.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;

import java.util.List;

public class NotificationsAdapter extends ArrayAdapter<NotificationsData>{

    /**
     * Time in milliseconds of the last invalidation broadcast. Starting at 0 lets the first
     * completed load always broadcast.
     */
    private long lastUpdate;

    public NotificationsAdapter(Context context, int textViewResourceId,
                                List<NotificationsData> objects) {
        super(context, textViewResourceId, objects);
        lastUpdate = 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. The holder below is built only for new rows, and recycled
            // rows reuse it through the tag.
            v = vi.inflate(R.layout.notification_row, null);

            ImageView image = (ImageView) v.findViewById(R.id.notification_image);
            TextView blinkText = (TextView)v.findViewById(R.id.notification_text);
            TextView editorText = (TextView)v.findViewById(R.id.editor_name);
            TextView dateText = (TextView)v.findViewById(R.id.blink_date);

            holder = new ViewHolder();
            holder.image = image;
            holder.blinkText = blinkText;
            holder.editorText = editorText;
            holder.dateText = dateText;

            v.setTag(holder);
        }

        else
            holder=(ViewHolder)v.getTag();

        NotificationsData n = getItem(position);
        // The thumbnail URL is the API base URL with every "api/" removed, plus the blink or
        // editor thumbnail path and a "t" query value.
        String urlString = APIAccessor.INSTANCE.getBaseURL(getContext()).replace("api/", "") +
                getThumbnailPath(n.getBlinkName(), n.getEditor()) + "?t=" + H.dateAndTimeWithoutSeconds();
        // Only the exact string "True" selects the stored preview image. Any other value,
        // including null, uses the server thumbnail URL.
        if("True".equals(n.getFacebookUserFlag())) {
            loadToImageView(n.getPreviewImage(), holder.image);
        } else {
            loadToImageView(urlString, holder.image);
        }
        holder.blinkText.setText(n.getText());
        holder.editorText.setText(n.getEditor());
        holder.dateText.setText(n.getCreatedAt());

        // Colour is set on every bind because a recycled row keeps the colour of whatever item it
        // showed before.
        int textColor = getContext().getResources().getColor(n.getRead() ? R.color.text_read : R.color.text);
        holder.editorText.setTextColor(textColor);
        holder.dateText.setTextColor(textColor);
        holder.blinkText.setTextColor(textColor);

        return v;
    }

    private String getThumbnailPath(String blinkName, String editor){
        // A blink name equal to the text "null" falls back to the editor thumbnail. An actual null
        // reference would throw here.
        if(!blinkName.equals("null"))
            return "blink_thumb/" + blinkName;
        else
            return "editor_thumb/" + editor;
    }

    private static class ViewHolder
    {
        public ImageView image;
        public TextView blinkText;
        public TextView editorText;
        public TextView dateText;
    }

    /**
     * The bitmap goes to the view captured when the load started, unless the view was asked for
     * another URL since, and then a redraw broadcast is requested.
     */
    private void loadToImageView(String url, final ImageView v){
        // The URL is stored on the ImageView's own tag, not the row's tag, which holds the
        // ViewHolder. A recycled ImageView therefore records the last URL requested for it.
        v.setTag(url);
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener(){
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A load that finishes after the view was rebound to another URL is ignored, so it
                // cannot overwrite the newer image.
                if (!imageUri.equals(v.getTag()))
                    return;
                v.setImageBitmap(loadedImage);
                triggerViewInvalidation();
            }
        });
    }

    // Broadcasts a view invalidation at most once per second
    private void triggerViewInvalidation(){
        long mils = System.currentTimeMillis();

        // Strictly more than 1000 ms must pass. For example, after a broadcast at time T, a load
        // finishing at T+600 sends nothing and one at T+1001 sends again.
        if(mils - lastUpdate > 1000){
            lastUpdate = mils;

            Intent intent = new Intent("invalidate-views");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }
}
