package it.zalvora.pikablink.ui;

/**
 * Listener notified when a ScrollViewExt scrolls.
 */
public interface ScrollViewListener {
	
	/**
	 * Called when the scroll position changes.
	 * @param ScrollViewExt scrollView: the ScrollView instance.
	 * @param int x: the x axis coordinate.
	 * @param int y: the y axis coordinate.
	 * @param int oldx: the old x axis coordinate.
	 * @param int oldy: the old y axis coordinate.
	 */
    void onScrollChanged(ScrollViewExt scrollView,
            int x, int y, int oldx, int oldy);

}
