/*
 * Draws a bar chart from a list of markers, using MapMarker fields as chart data. setItemChatViews
 * stores the list and invalidates. onDraw scales every bar against the largest distance, so the
 * tallest bar fills the space between one text line at the top and one at the bottom.
 */
package cn.com.torvefen.wanjiake.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.com.torvefen.wanjiake.map.model.MapMarker;

import java.util.ArrayList;

/**
 * 柱状图：每个 marker 一根柱，高度按其 distance 与最大值之比，颜色为其 title，下方写 snippet，上方写数值。
 */
public class CustomChartView2 extends View {
	/**
	 * The list is held by reference, so later changes to the caller's list show on the next draw.
	 */
	private ArrayList<MapMarker> items = new ArrayList<MapMarker>();
	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomChartView2(Context context) {
		this(context, null);
	}

	public CustomChartView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		barPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0xFF666666);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	public void setItemChatViews(ArrayList<MapMarker> items) {
		this.items = items;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Three quarters of the width unless the height is fixed.
		setMeasuredDimension(width, resolveSize(width * 3 / 4, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A null list passed to setItemChatViews draws nothing instead of failing.
		if (items == null || items.isEmpty()) {
			return;
		}
		double max = 0;
		for (MapMarker marker : items) {
			// max starts at zero, so negative distances never raise it.
			max = Math.max(max, marker.getDistance());
		}
		float textHeight = textPaint.getFontSpacing();
		float left = getPaddingLeft();
		// Leaves one font line above the bars for the values and one below for the labels.
		float top = getPaddingTop() + textHeight;
		float bottom = getHeight() - getPaddingBottom() - textHeight;
		// The padded width is split into equal slots; e.g. 300 px and 5 markers give 60 px slots
		// with 36 px bars centred in them.
		float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) items.size();
		float barWidth = slot * 0.6f;
		for (int i = 0; i < items.size(); i++) {
			MapMarker marker = items.get(i);
			float cx = left + slot * i + slot / 2;
			// If no distance is above zero, max stays 0 and every bar is flat, with no division by
			// zero. For example, distances 50 and 200 with 150 px between top and bottom give bars
			// of 37.5 px and 150 px.
			float barHeight = max > 0 ? (float) (marker.getDistance() / max) * (bottom - top) : 0;
			// The title must be a colour string that Color.parseColor accepts, such as #FF8800, or
			// the call throws.
			barPaint.setColor(Color.parseColor(marker.getTitle()));
			canvas.drawRect(cx - barWidth / 2, bottom - barHeight, cx + barWidth / 2, bottom, barPaint);
			// 数值在柱上方，标签在柱下方
			canvas.drawText(format(marker.getDistance()), cx, bottom - barHeight - textPaint.descent(), textPaint);
			if (marker.getSnippet() != null) {
				// ascent is negative, so subtracting it puts the label's top just under the bars'
				// baseline.
				canvas.drawText(marker.getSnippet(), cx, bottom - textPaint.ascent(), textPaint);
			}
		}
	}

	// Whole numbers without ".0".
	private String format(double value) {
		// The rint test turns 12.0 into 12 and leaves 12.5 alone. Infinity is excluded because
		// casting it to long gives Long.MAX_VALUE, and NaN fails the equality, so it prints as
		// NaN.
		if (value == Math.rint(value) && !Double.isInfinite(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(value);
	}
}
