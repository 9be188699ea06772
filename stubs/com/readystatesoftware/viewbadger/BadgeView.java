// Stand-in for the BadgeView library: a TextView shown over a corner of its target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    public static final int POSITION_TOP_RIGHT = 2;

    public BadgeView(Context context, View target) {
        super(context);
        // A plain red box here; the library draws a rounded badge by default.
        setBackgroundColor(Color.RED);
        setTextColor(Color.WHITE);
        setPadding(6, 0, 6, 0);
        setVisibility(View.GONE);
        // the target is put in a frame that lays the badge over it
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(target);
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(frame, index, params);
        setBadgePosition(POSITION_TOP_RIGHT);
    }

    public void setBadgePosition(int position) {
        // only the top-right corner is used
        ((FrameLayout.LayoutParams) getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;
        requestLayout();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
