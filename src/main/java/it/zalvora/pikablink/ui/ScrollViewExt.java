/*
 * Forwards every scroll position change, after the ScrollView has applied it, to one optional
 * listener together with the new and old offsets.
 */
package it.zalvora.pikablink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its ScrollViewListener of each change of its scroll position.
 */
public class ScrollViewExt extends ScrollView {

	private ScrollViewListener scrollViewListener = null;

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// super runs first, so the view's scroll state is already updated when the listener reads
		// it.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
