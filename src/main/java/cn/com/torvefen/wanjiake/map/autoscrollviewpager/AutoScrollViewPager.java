package cn.com.torvefen.wanjiake.map.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * ViewPager which could automatically switch to next page at a fixed rate.<br>
 * <br>
 * <li>Each scroller duration between two slide can be customized by invoking:<br>
 * {@link #setInterval(long)}<br>
 * for the first time after calling:<br>
 * {@link #startAutoScroll()}<br>
 * for next rounds, the interval spent on each round of slide is determined by
 * value passed to the last call of:<br>
 * {@link #setInterval(long)}
 * <p/>
 * <li>In AutoScrollViewPager, slide direction can be set by:<br>
 * {@link #setDirection(int)}
 */
@SuppressWarnings("deprecation")
public class AutoScrollViewPager extends ViewPager {
	/**
	 * Interval of between each slide action, 1500ms as default
	 */
	private long interval = 1500;

	/**
	 * Slide direction: 1 slides to the next item, 0 to the previous one
	 */
	private int direction = 1;

	/**
	 * Whether cycle slide when reach last item
	 */
	private boolean cycle = true;

	/**
	 * Whether automatic slide stops when touch happens
	 */
	private boolean stopOnTouch = true;

	/**
	 * Outer border slide mode: 0 slides back, 1 cycles, 2 hands the slide to
	 * the parent view; slides back by default
	 */
	private int slideBorderMode = 0;

	/**
	 * Whether slides across the border are animated
	 */
	private boolean borderAnimation = true;

	/**
	 * Whether sliding
	 */
	private boolean autoScrolling = false;

	/**
	 * This is set only when a touch paused scrolling, so ACTION_UP restarts a scroll that was
	 * already running.
	 */
	private boolean pausedByTouch = false;

	/**
	 * For slide border mode to parent
	 */
	private float touchX = 0f, downX = 0f;

	private DurationScroller scroller = null;

	/**
	 * Auxiliary Handler for scrolling action
	 */
	private Handler handler;

	/**
	 * Transmit next slide action message to AutoScrollViewPager with given
	 * delay in milliseconds
	 */
	private void scheduleNext(long delayMillis) {
		// Any pending message is removed first, so at most one slide is ever queued.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, delayMillis);
	}

	private void init() {
		handler = new ScrollHandler();
		replaceScroller();
	}

	@SuppressWarnings("unchecked")
	private void replaceScroller() {
		// swap in a scroller with scalable duration, reusing ViewPager's interpolator
		try {
			// Replaces ViewPager's private scroller by field name. If a field is not found, the
			// exception is printed, scroller stays null, and setScrollDurationFactor cannot be
			// used.
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);

			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);

			// The interpolator field is static, hence the null receiver.
			scroller = new DurationScroller(getContext(),
					(Interpolator) interpolatorField.get(null));
			scrollerField.set(this, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AutoScrollViewPager(Context context) {
		super(context);
		init();
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Any direction other than 0 counts as forward.
	 */
	public int getDirection() {
		return (this.direction == 0 ? 0
				: 1);
	}

	/**
	 * Get slide interval
	 */
	public long getInterval() {
		return interval;
	}

	/**
	 * Get slide border mode
	 */
	public int getSlideBorderMode() {
		return slideBorderMode;
	}

	/**
	 * Start automatic slide
	 */
	public void startAutoScroll() {
		autoScrolling = true;
		scheduleNext(interval);
	}

	/**
	 * Stop automatic slide action
	 */
	public void stopAutoScroll() {
		autoScrolling = false;
		handler.removeMessages(0);
	}

	/**
	 * Moves one page in the current direction. At either end it wraps only when cycle is set;
	 * otherwise it stays put.
	 */
	public void scrollToNext() {
		int nextItem = 0;
		PagerAdapter adapter = getAdapter();
		int currentItem = getCurrentItem();

		if (adapter != null) {
			int totalCount = adapter.getCount();
			// With zero or one page there is nowhere to move.
			if (totalCount <= 1)
				return;
			if (this.direction == 0) {
				nextItem = currentItem - 1;
			} else {
				nextItem = currentItem + 1;
			}
			/**
			 * Reach first item
			 */
			if (nextItem < 0) {

				/**
				 * If cycle is set to false, then slide action will stop
				 * automatically
				 */
				if (cycle) {
					// Going backward from page 0 jumps to the last page, for example page 4 of 5.
					setCurrentItem(totalCount - 1, borderAnimation);
				}

			}
			/**
			 * Reach last item
			 */
			else if (nextItem == totalCount) {
				// With 5 pages, moving forward from page 4 gives 5, which wraps to page 0.
				if (cycle)
					setCurrentItem(0, borderAnimation);
			} else {
				setCurrentItem(nextItem, true);
			}
		}
	}

	private class ScrollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				scrollToNext();
				// Rescheduling after every slide keeps the loop running until stopAutoScroll
				// removes the message.
				scheduleNext(interval);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (stopOnTouch) {
			// ACTION_DOWN pauses an active auto scroll, and the matching ACTION_UP resumes it.
			if (event.getAction() == MotionEvent.ACTION_DOWN && autoScrolling) {
				pausedByTouch = true;
				stopAutoScroll();
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& pausedByTouch) {
				pausedByTouch = false;
				startAutoScroll();
			}
		}

		// Border handling applies only to modes 1 and 2. Mode 0 falls through to the normal path.
		if (slideBorderMode == 2
				|| slideBorderMode == 1) {
			touchX = event.getX();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = touchX;
			}
			int currentItem = getCurrentItem();
			PagerAdapter adapter = getAdapter();
			int pageCount = adapter == null ? 0 : adapter.getCount();
			/**
			 * current index is first one and slide to right or current index is
			 * last one and slide to left.<br>
			 * If slide border mode is to parent, then
			 * requestDisallowInterceptTouchEvent false.<br>
			 * else, scroll to last one when current item is first one, scroll
			 * to first one when current item is last one.
			 */
			if ((currentItem == 0 && downX <= touchX)
					|| (currentItem == pageCount - 1 && downX >= touchX)) {
				// A rightward drag on page 0, or a leftward drag on the last page, counts as a
				// border drag.
				if (slideBorderMode == 2) {
					getParent().requestDisallowInterceptTouchEvent(false);
				} else {
					if (pageCount > 1) {
						// Jumps to the mirrored page: with 5 pages, page 0 goes to 4 and page 4
						// goes to 0.
						setCurrentItem(pageCount - currentItem - 1,
								borderAnimation);
					}
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return super.onTouchEvent(event);
			}
		}
		// Outside a border drag, the parent is kept from stealing the gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);

	}

	/**
	 * Set whether outer border slide with animation
	 */
	public void setBorderAnimation(boolean animation) {
		this.borderAnimation = animation;
	}

	/**
	 * Set cycle slide mode
	 */
	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	/**
	 * Set slide direction: 1 to the next item, 0 to the previous one
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * Set slide interval
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * Set the factor by which the scroll duration will change
	 */
	public void setScrollDurationFactor(double scrollFactor) {
		// Requires the scroller swap in init to have succeeded.
		scroller.setScrollFactor(scrollFactor);
	}

	/**
	 * Set slide border mode<br>
	 * 0: slide back<br>
	 * 1: cycle<br>
	 * 2: hand the slide to the parent view<br>
	 */
	public void setSlideBorderMode(int slideBorderMode) {
		this.slideBorderMode = slideBorderMode;
	}

	/**
	 * Set whether automatic slide stops when touch happens
	 */
	public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
		this.stopOnTouch = stopScrollWhenTouch;
	}
}
