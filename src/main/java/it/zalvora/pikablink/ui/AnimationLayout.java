/*
 * Slides child 1 over child 0 with a timed translation and reports the end of each slide to an
 * optional Listener. The opening flag is set at the start of a slide, so isOpening already gives
 * the target state during the animation. onInterceptTouchEvent reads the same flag to divert
 * touches on the content while the sidebar is open.
 */
package it.zalvora.pikablink.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the sidebar (first child) under the content (second child). Opening the sidebar slides the
 * content aside by the sidebar's width, closing slides it back.
 */
public class AnimationLayout extends FrameLayout {

	public interface Listener {
		void onSidebarOpened();

		void onSidebarClosed();

		/**
		 * Called for a touch on the content while the sidebar is open.
		 * @return true if the content should still receive the touch.
		 */
		boolean onContentTouchedWhenOpening();
	}

	private static final int DURATION = 250;

	private Listener listener;
	private boolean opening = false;

	public AnimationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isOpening() {
		return opening;
	}

	public void toggleSidebar() {
		slide(!opening);
	}

	public void closeSidebar() {
		slide(false);
	}

	/** Slides the content aside by the sidebar's width, or back, then tells the listener. */
	private void slide(final boolean open) {
		opening = open;
		// Example: with a 200 px wide sidebar, opening moves the content to an x offset of 200 and
		// closing moves it back to 0.
		getChildAt(1).animate().translationX(open ? getChildAt(0).getWidth() : 0).setDuration(DURATION)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						if (listener == null) return;
						if (open)
							listener.onSidebarOpened();
						else
							listener.onSidebarClosed();
					}
				});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View content = getChildAt(1);
		// while the sidebar is open, a touch on the content is reported instead of delivered
		if (opening && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() >= content.getTranslationX()) {
			// Returning true keeps the touch from the content; with no listener set, the touch is
			// always kept.
			return listener == null || !listener.onContentTouchedWhenOpening();
		}
		return super.onInterceptTouchEvent(ev);
	}
}
