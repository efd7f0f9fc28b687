/*
 * Draws a ring chart centred in the view from a list of markers. Nothing appears until setSize
 * gives a positive diameter and setItemChatViews gives a non-empty list. Each setter invalidates,
 * and onDraw lays the arcs end to end.
 */
package cn.com.torvefen.wanjiake.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.com.torvefen.wanjiake.map.model.MapMarker;

import java.util.ArrayList;

/**
 * 环形图：每个 marker 一段弧，从顶部顺时针排列，弧长为其 rating（百分比），颜色为其 title。
 */
public class CustomChatView extends View {
	private ArrayList<MapMarker> items = new ArrayList<MapMarker>();
	/**
	 * Outer diameter in pixels; it stays zero until setSize, and nothing is drawn before then.
	 */
	private float size;
	private float strokeWidth;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public CustomChatView(Context context) {
		super(context);
	}

	public CustomChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param r the ring's outer diameter
	 * @param strokeWidth the ring's thickness
	 */
	public void setSize(float r, float strokeWidth) {
		this.size = r;
		this.strokeWidth = strokeWidth;
		invalidate();
	}

	public void setItemChatViews(ArrayList<MapMarker> items) {
		this.items = items;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (items == null || items.isEmpty() || size <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		// The stroke is centred on the oval, so inset it by half the stroke.
		float radius = (size - strokeWidth) / 2;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// Canvas angles start at 3 o'clock and grow clockwise, so -90 is the top.
		float start = -90;
		for (MapMarker marker : items) {
			// A rating of 25 sweeps 90 degrees; if the ratings add up to less than 100, a gap is
			// left before the top.
			float sweep = marker.getRating() * 360 / 100;
			paint.setColor(Color.parseColor(marker.getTitle()));
			canvas.drawArc(oval, start, sweep, false, paint);
			start += sweep;
		}
	}
}
