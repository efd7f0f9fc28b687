/*
 * Scroller whose startScroll duration is multiplied by a settable factor, letting a pager slow
 * down or speed up its page animations.
 */
package cn.com.torvefen.wanjiake.map.autoscrollviewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller to control scroll duration.
 */
public class DurationScroller extends Scroller {
	/**
	 * Control scroll duration
	 */
	private double scrollFactor = 1;

	public DurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setScrollFactor(double scrollFactor) {
		this.scrollFactor = scrollFactor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// A factor of 2 turns a 250 ms scroll into 500 ms; the cast truncates any fraction.
		super.startScroll(startX, startY, dx, dy,
				(int) (duration * scrollFactor));
	}
}
