/*
 * Binds a list of HomeBlinksData to rows built from the home_blink_preview layout, showing each
 * item's title and its home image loaded through the ImageLoader singleton. getView inflates a row
 * and tags it with a ViewHolder only when no recycled view is given, and otherwise reuses the
 * holder from the recycled view's tag; either way setValueToInflatedView fills the row. Scale type
 * is chosen per image from its shape once the bitmap arrives.
 */
package it.zalvora.pikablink.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import it.zalvora.pikablink.R;

import java.util.List;

/**
 * Adapter for the HomeBlinks.
 */
public class HomeBlinksAdapter extends ArrayAdapter<HomeBlinksData> {

    public HomeBlinksAdapter(final Context ctx,
                             final int layoutId,
                             final List<HomeBlinksData> objects) {

        super(ctx, layoutId, objects);
    }

    @Override
    public View getView(final int pos, final View convertView, final ViewGroup viewGroup) {
        // This holder is filled by getInflatedView for a new row and replaced by the stored one
        // for a recycled row.
        ViewHolder viewHolder = new ViewHolder();
        final HomeBlinksData homeBlinks = getItem(pos);
        // A recycled view must come from this adapter, since its tag is cast to ViewHolder.
        View resultView = convertView;
        if (resultView == null)
            resultView = getInflatedView(viewHolder, homeBlinks);
        else
            viewHolder = (ViewHolder) resultView.getTag();
        setValueToInflatedView(viewHolder, homeBlinks);
        return resultView;
    }

    private void setValueToInflatedView(final ViewHolder viewHolder,
                                        final HomeBlinksData homeBlinksData) {
        viewHolder.frameTitle.setText(homeBlinksData.getTitle());

        loadToImageView(homeBlinksData.getHomeImage(), viewHolder.frameImage);
    }

    private View getInflatedView(final ViewHolder viewHolder,
                                 final HomeBlinksData homeBlinksData) {
        LayoutInflater vi = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final int layoutId = R.layout.home_blink_preview;
        View resultView = vi.inflate(layoutId, null);

        final ImageView frameImage = (ImageView) resultView.findViewById(R.id.frame_blink_image);
        final TextView frameTitle = (TextView) resultView.findViewById(R.id.frame_title);

        viewHolder.frameImage = frameImage;
        viewHolder.frameTitle = frameTitle;
        // Storing the holder in the tag lets later getView calls skip findViewById for this row.
        resultView.setTag(viewHolder);
        return resultView;
    }

    private void loadToImageView(final String imageUri,
                                 final ImageView imageView) {
        // The bitmap is set from the callback, so it arrives after getView has returned. The view
        // keeps the last URI asked for it, so a recycled row skips an earlier row's late image.
        imageView.setTag(imageUri);
        ImageLoader.getInstance().loadImage(imageUri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The tag equals this URI only when no later row bound to this view has requested
                // another image.
                if (!imageUri.equals(imageView.getTag()))
                    return;

                int bitmapWidth = loadedImage.getWidth();
                int bitmapHeight = loadedImage.getHeight();

                double imageAspectRatio;

                // Ratio of the shorter side to the longer one
                if (bitmapWidth <= bitmapHeight) {
                    imageAspectRatio = (double) bitmapWidth / bitmapHeight;
                } else {
                    imageAspectRatio = (double) bitmapHeight / bitmapWidth;
                }

                // A 400x600 image gives 0.667, at most 0.9, so it is cropped to fill the view; a
                // 500x520 image gives about 0.96 and is shown whole inside the view.
                if (imageAspectRatio <= 0.9)
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                else
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                imageView.setImageBitmap(loadedImage);
            }
        });
    }

    /**
     * Caches the row's views so a recycled row is filled without another lookup.
     */
    private static class ViewHolder {
        public ImageView frameImage;
        public TextView frameSubtitle;
        public TextView frameTitle;
    }
}
