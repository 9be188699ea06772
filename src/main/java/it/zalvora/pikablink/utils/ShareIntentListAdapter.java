/*
 * Shows a list of share targets, each given as a ResolveInfo, with its label and icon. Rows are
 * inflated fresh on every getView call rather than recycled.
 */
package it.zalvora.pikablink.utils;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalvora.pikablink.R;

public class ShareIntentListAdapter extends ArrayAdapter  {
    private final Context context;
    /**
     * Kept alongside the superclass's copy so getView can index and cast entries directly.
     */
    Object[] items;

    public ShareIntentListAdapter(Context context, Object[] items) {
        super(context, R.layout.share_layout, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.share_layout, null, true);

        TextView shareName = (TextView) rowView.findViewById(R.id.shareName);
        ImageView imageShare = (ImageView) rowView.findViewById(R.id.shareImage);

        try {
            shareName.setText(((ResolveInfo) items[position]).loadLabel(context.getPackageManager()));
            // One fixed package name is given the bundled Facebook icon instead of the icon
            // reported by the package manager.
            if(((ResolveInfo) items[position]).activityInfo.packageName.equals("web.zalvora.share.facebook"))
                imageShare.setImageResource(R.drawable.facebook_icon);
            else
                imageShare.setImageDrawable(((ResolveInfo) items[position]).loadIcon(context.getPackageManager()));
        } catch (Exception e) {
            shareName.setText("Facebook");
            imageShare.setImageResource(R.drawable.facebook_icon);
        }
        return rowView;
    }
}
