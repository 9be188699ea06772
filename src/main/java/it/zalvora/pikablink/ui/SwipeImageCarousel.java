package it.zalvora.pikablink.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extension of the ViewPager. This class loads Image and display them as a carousel.
 */
public class SwipeImageCarousel extends ViewPager
{
	public static final int TOGGLE_LEFT_RIGHT = 0;
	public static final int TOGGLE_RIGHT_LEFT = 1;
	/**
	 * toggle() and setMode() compare these by name, so the values only need to be distinct, not
	 * ordered.
	 */
	public static final int TOGGLE_LEFT_RIGHT_INFINITE = 3;
	public static final int TOGGLE_RIGHT_LEFT_INFINITE = 2;
	private ImagePagerAdapter adapter;
	/**
	 * Flip period in milliseconds (5000). It is kept when an initializer without an interval is
	 * used.
	 */
	private int interval = 5*1000;
	private Timer timer;
	private boolean scrollingForward = true;
    private ScrollerCustomDuration mScroller = null;
    private int mode = TOGGLE_LEFT_RIGHT;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
	
    public SwipeImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before any initializer, because setExtraData() calls setScrollDurationFactor()
        // on the scroller created here.
        postInitViewPager();
    }
    
    public SwipeImageCarousel(Context activity) {
        super(activity);
        postInitViewPager();
    }
    
	private class ImagePagerAdapter extends PagerAdapter
	{
		private int[] imageIds = null;
		private ArrayList<String> imageURLs = null;
		
		ImagePagerAdapter(ArrayList<String> imageURLs)
		{
			this.imageURLs = imageURLs;
		}
		
		ImagePagerAdapter(int[] imageIds)
		{
			this.imageIds = imageIds;
		}
		
		public String getImageAtIndex(int index)
		{
			// Returns an empty string for resource-backed adapters, which have no URLs.
			return imageURLs!=null?imageURLs.get(index):"";
		}
		
		@Override
		public int getCount() 
		{
			// Resource ids take precedence over URLs. With neither set, the count is 0.
			return imageIds!=null?imageIds.length:(imageURLs!=null?imageURLs.size():0);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			// Works because instantiateItem returns the ImageView itself as the page key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			Context context = getContext();
			final ImageView imageView = new ImageView(context);
			imageView.setScaleType(scaleType);
			if(imageIds!=null) imageView.setImageResource(imageIds[position]);
			// The bitmap arrives asynchronously, so the page stays blank until loading finishes.
			// The first completed load turns the carousel background white.
			if(imageURLs!=null) setImageViewFromURL(imageView, imageURLs.get(position));
			container.addView(imageView, 0);
			return imageView;
		}
		
		private void setImageViewFromURL(final ImageView resource, String imagePath){
			ImageLoader.getInstance().loadImage(imagePath, new SimpleImageLoadingListener() {
				 @Override
				 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					 resource.setImageBitmap(loadedImage);
					 SwipeImageCarousel.this.setCarouselBackgroundColor(Color.WHITE);
				 }
			});
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			container.removeView((View) object);
		}
	}
	
	/**
	 * Sets the parameters for initializing the View Pager.
	 * ViewPager Params: time between flip and image resources
	 *
	 * @param int interval - how often the ViewPager flips
	 * @param int[] imageIds - list of image resources to use
	 */
	public void initializeWithImageResources(int interval, int[] imageIds)
	{
		this.interval = interval;
		adapter = new ImagePagerAdapter(imageIds);
		setExtraData();
	}

	/**
	 * Same as before but without interval needed.
	 * @param int[] imageIds - list of image resources to use
	 */
	public void initializeWithImageResources(int[] imageIds)
	{
		adapter = new ImagePagerAdapter(imageIds);
		setExtraData();
	}
	
	/**
	 * Sets the parameters for initializing the View Pager.
	 * ViewPager Params: time between flip and image URLs
	 *
	 * @param int interval - how often the ViewPager flips
	 * @param ArrayList<String> imageURLs - list of image resources to use
	 */
	public void initializeWithUrls(int interval, ArrayList<String> imageURLs)
	{
		this.interval = interval;
		adapter = new ImagePagerAdapter(imageURLs);
		setExtraData();
	}
	
	/**
	 * Initialize the View Pager using URLs formatted as a List (ArrayList) of strings (paths)
	 *
	 * @param ArrayList<String> imageURLs - URLs of images to fill ViewPager with.
	 */
	public void initializeWithUrls(ArrayList<String> imageURLs)
	{
		adapter = new ImagePagerAdapter(imageURLs);
		setExtraData();
	}
	
	/**
	 * Returns the current item in the viewpager.
	 * @return String imagePath: the URL of the current image, or an empty string if local resources are used.
	 */
	public String getCurrentItemPath()
	{
		return adapter!=null?adapter.getImageAtIndex(getCurrentItem()):"";
	}
	
	/**
	 * Goes to the next item.
	 */
	public void next()
	{
		// The index may reach getCount(), which is one past the last page. ViewPager clamps it, so
		// the last page stays selected.
		setCurrentItem(Math.min(getCurrentItem()+1, getCount()), true);
	}

	/**
	 * Goes to the previous item.
	 */
	public void previous()
	{
		setCurrentItem(Math.max(getCurrentItem()-1,0), true);
	}
	
	/**
	 * Sets the scale type for each image.
	 * @param ScaleType scaleType: the ScaleType new value.
	 */
	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
	}
	
	/**
	 * Utility method for preparing all the data to be ready for usage.
	 * Shared by the init methods to prevent duplication.
	 */
	private void setExtraData()
	{
		this.setAdapter(adapter);
		// Each initializer resets the scroll factor to 3 and triples every page animation,
		// overriding any earlier setScrollDurationFactor call.
		setScrollDurationFactor(3);
	}
	
	/**
	 * Sets the mode in which this ViewPager will flip.
	 * @param int mode: one of the TOGGLE_* constants
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		// Requires an adapter, so an initializer must be called first. Otherwise adapter is null
		// here.
		if(mode == TOGGLE_RIGHT_LEFT || mode == TOGGLE_RIGHT_LEFT_INFINITE)
			this.setCurrentItem(adapter.getCount()-1);
	}
	
	/**
	 * The way in which the ViewPager is going to flip depending on the set mode.
	 */
	private void toggle()
	{ 
		switch(mode)
		{
		case TOGGLE_LEFT_RIGHT: leftRight(); 
		break;
		// RIGHT_LEFT reuses the bouncing logic. setMode placed the pager on the last page, so the
		// first step goes backward.
		case TOGGLE_RIGHT_LEFT: leftRight(); 
		break;
		case TOGGLE_LEFT_RIGHT_INFINITE: infiniteLoopLeftRight(); 
		break;
		case TOGGLE_RIGHT_LEFT_INFINITE: infiniteLoopRightLeft(); 
		break;
		}
	}
	
	/**
	 * Getter for how many items there are in this ViewPager
	 * @return int adapter.getCount()
	 */
	public int getCount()
	{
		return this.adapter.getCount();
	}
	
	/**
	 * Left to Right and vice versa method for loopin through ViewPager.
	 */
	private void leftRight()
	{
		if(adapter != null)
		{
			// With a single page both checks match. The start check runs last and wins, so the
			// pager moves forward and ViewPager clamps the index.
			if(this.getCurrentItem() == (adapter.getCount()-1))
				scrollingForward = false;
			if(this.getCurrentItem() == 0)
				scrollingForward =true;
	
			if(scrollingForward)
				this.setCurrentItem(this.getCurrentItem()+1);
			else
				this.setCurrentItem(this.getCurrentItem()-1);	
		}
	}

	public void setCarouselBackgroundColor(int color){
		setBackgroundColor(color);
	}

	/**
	 * Similar to leftRight() but settings item to 0 when we reach the end, giving the illusion of
	 * an infinitely scrolling ViewPager.
	 */
	private void infiniteLoopLeftRight()
	{
		if(this.getCurrentItem() == (adapter.getCount()-1))
			this.setCurrentItem(0);
		else
			this.setCurrentItem(this.getCurrentItem()+1);
	}
	
	/**
	 * Right to Left method, jumping to the last item after the first, for making this ViewPager infinitely loop.
	 */
	private void infiniteLoopRightLeft()
	{
		if(this.getCurrentItem() == 0)
			this.setCurrentItem(adapter.getCount()-1);
		else
			this.setCurrentItem(this.getCurrentItem()-1);
	}
	
	/**
	 * This method will call the toggle method based on the specified period (in ms) on the ViewPager inside the TimerTask.
	 */
	public void startSpinning()
	{
		// Each call cancels the Timer of an earlier call and creates a new one, so stopSpinning
		// cancels the one that runs.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The first toggle fires after one full interval. The Context must be an Activity, because
		// toggle() touches the view and has to run on the UI thread.
		timer.scheduleAtFixedRate(new TimerTask()
		{            
            @Override
            public void run() 
            {
                 ((Activity) getContext()).runOnUiThread(new Runnable()
                 {
                     public void run()
                     {
                    	 toggle();
                     }
                 });
            }
        }, interval, interval);
	}
	
	public void stopSpinning()
	{
		// Requires an earlier startSpinning call. A cancelled Timer cannot be rescheduled, which
		// is why startSpinning always creates a new one.
		timer.cancel();
		timer.purge();
	}
	
	/**
	 * Post init function for setting this ViewPagers settings (reflections).
	 */
	private void postInitViewPager()
    {
        try 
        {
            Class<?> viewpager = ViewPager.class;
            // Depends on ViewPager's private fields mScroller and sInterpolator. If either lookup
            // fails, the exception is only printed, mScroller stays null and ViewPager keeps its
            // own scroller.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // Reusing ViewPager's own interpolator changes only the duration, not the easing
            // curve.
            mScroller = new ScrollerCustomDuration(getContext(),
                                  (Interpolator)interpolator.get(null));
            scroller.set(this, mScroller);
        } 
        catch (Exception e) { e.printStackTrace(); }
    }

	/**
	 * Setting for the ViewPager to scroll how much (want the timing to be faster or slower) 
	 * @param scrollFactor The factor by which the scroll duration is multiplied
	 */
    public void setScrollDurationFactor(double scrollFactor) 
    {
        if (mScroller != null)
            mScroller.setScrollDurationFactor(scrollFactor);
    }

	/**
	 * Changing the scroll duration of the ViewPager swipe.
	 */
    private class ScrollerCustomDuration extends Scroller 
    {

        private double mScrollFactor = 1;

        public ScrollerCustomDuration(Context context) { super(context); }

        public ScrollerCustomDuration(Context context, Interpolator interpolator) { 
            super(context, interpolator);
        }

        @SuppressLint("NewApi")
        public ScrollerCustomDuration(Context context, Interpolator interpolator, 
                boolean flywheel) 
        {
            super(context, interpolator, flywheel);
        }

        /**
         * Set the factor by which the duration will change
         */
        public void setScrollDurationFactor(double scrollFactor) {
            mScrollFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // For example, a requested duration of 200 ms with factor 3 becomes 600 ms. The result
            // is truncated to int.
            super.startScroll(startX, startY, dx, dy, 
                              (int) (duration * mScrollFactor));
        }
    }
}
