/*
 * Draws one dot per ViewPager page, with the dot for the selected page filled. setViewPager moves
 * the single listener from any previous pager to the new one, copies the current item and requests
 * layout. onMeasure sizes the view from the adapter's page count, and onDraw centres the row of
 * dots in whatever space the view receives. The listener only updates currentPage and redraws, so
 * a new page count is reflected only at the next measure.
 */
package cn.com.torvefen.wanjiake.map.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of the bound ViewPager: the current page filled, the others stroked.
 */
public class CirclePageIndicator extends View {
    /**
     * Dot radius in pixels: 3 dp, e.g. 6 px at density 2.
     */
    private float radius;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    /**
     * Index of the filled dot, taken from the pager at binding time and from onPageSelected
     * afterwards.
     */
    private int currentPage;

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            // Without this, page changes on the old pager would still move the filled dot.
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = view;
        // The argument must be non-null, because it is dereferenced here.
        viewPager.addOnPageChangeListener(pageListener);
        currentPage = viewPager.getCurrentItem();
        // The page count sets the width.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        // Returns zero before setViewPager or while the pager has no adapter; then nothing is
        // drawn and the width is padding only.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Centres are three radii apart; the row is centred in the view.
        float step = radius * 3;
        // Example: 3 pages at radius 6 give 36 px of dots plus 12 px of gaps, 48 px in all.
        float rowWidth = count * 2 * radius + (count - 1) * radius;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // A stroke is centred on its path, so shrinking the radius by half the stroke gives
        // outlined dots the same outer size as the filled one.
        float strokeRadius = radius - strokePaint.getStrokeWidth() / 2;
        for (int i = 0; i < count; i++) {
            float cx = left + radius + i * step;
            // If currentPage is outside 0..count-1, every dot is outlined.
            if (i == currentPage) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            } else {
                canvas.drawCircle(cx, cy, strokeRadius, strokePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(count * 2 * radius + Math.max(count - 1, 0) * radius);
        // The diameter is rounded up, with one extra pixel of slack.
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius) + 1;
        // resolveSize keeps EXACTLY sizes and caps the result at AT_MOST limits.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
