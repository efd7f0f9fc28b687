/*
 * Tests for the chart screen under Robolectric. The first test goes from a real detail screen
 * through its chart entry into ChartActivity, then checks the ten page titles, the ring legend and
 * the tab strip. The second builds ChartActivity directly from a hand-made data extra, then paints
 * the ring and bar views into bitmaps and checks colours at chosen pixels. The helper page selects
 * a pager page and lets queued main-thread work finish before that page's view is read. The helper
 * draw renders a view at an exact size. setUp runs TestSupport.initApp before every test.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.view.CustomChartView2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {
    /**
     * Page titles in pager order: entry i is checked against getPageTitle(i), and the second test
     * uses the first two as table keys in its data extra.
     */
    private static final String[] TITLES = {"Population by Age Group", "Population Growth/Projection", "Education",
            "Marital Status", "Languages", "Household income", "Children at Home", "Ownership", "Construction Date",
            "Occupations"};

    @Before
    public void setUp() {
        TestSupport.initApp();
    }

    /**
     * Selects page i with no smooth scroll, then idles the main looper so the pending fragment
     * work runs; only then is the fragment's view read, since before that it may not exist.
     */
    private static View page(ChartActivity charts, int i) {
        ViewPager pager = charts.findViewById(R.id.view_pager);
        pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /**
     * EXACTLY specs force the view to width by height whatever its layout params. Laying out at
     * the origin makes bitmap pixel coordinates equal view coordinates, and ARGB_8888 keeps alpha,
     * so untouched pixels read as 0.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void demographicsRowShowsTenChartPages() throws Exception {
        // The server is chosen before the activity is built, because setup() already starts the
        // detail load for info_id 10002.
        TestSupport.useServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("info_id", "10002");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The title fills only once the listing has loaded, and the chart entry is tapped after
        // that.
        TestSupport.waitFor(() -> ((TextView) detail.findViewById(R.id.textview_title)).length() > 0);
        detail.findViewById(R.id.detail_item4).performClick();
        // Takes the ChartActivity that the tap started, then idles so its pager and fragments are
        // created.
        ChartActivity charts = TestSupport.next(detail);
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = charts.findViewById(R.id.view_pager);
        assertEquals(10, pager.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            assertEquals(TITLES[i], pager.getAdapter().getPageTitle(i));
        }

        View ring = page(charts, 0);
        assertEquals("Legend - Population by Age Group", 
                ((TextView) ring.findViewById(R.id.textview_status)).getText().toString());
        GridView legend = ring.findViewById(R.id.gridView);
        // Legend rows read name:value, in table order; the five values 14+11+24+27+24 add up to
        // 100.
        String[] labels = {"0-14:14.0", "15-24:11.0", "25-44:24.0", "45-64:27.0", "65+:24.0"};
        assertEquals(labels.length, legend.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            View row = legend.getAdapter().getView(i, null, legend);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.itemTextview)).getText().toString());
        }

        View bars = page(charts, 1);
        // Page 1 holds the bar chart view, and its own title repeats the page title.
        assertTrue(bars.findViewById(R.id.chartView) instanceof CustomChartView2);
        assertEquals(TITLES[1], ((TextView) bars.findViewById(R.id.textview_title)).getText().toString());
        // the tab strip's middle text is the current page's title
        ViewGroup strip = charts.findViewById(R.id.tabstrip);
        assertEquals(TITLES[1], ((TextView) strip.getChildAt(1)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ringArcsAreSharesAndBarsScaleToTheLargest() throws Exception {
        // only the first two tables: the other pages stay, empty
        String data = new JSONArray()
                .put(new JSONObject().put(TITLES[0], "[\"Shares\", {\"a\": 30}, {\"b\": 10}]"))
                .put(new JSONObject().put(TITLES[1], "[\"Growth\", {\"2011\": 10}, {\"2016\": 5}]")).toString();
        // The data extra is a JSON array of one-key objects, each mapping a page title to a
        // string: a JSON array whose first element is a label, followed by one-key name/value
        // objects. Only two tables are given, yet the pager still has ten pages.
        ChartActivity charts = Robolectric.buildActivity(ChartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class).putExtra("data", data)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, ((ViewPager) charts.findViewById(R.id.view_pager)).getAdapter().getCount());

        View page = page(charts, 0);
        GridView legend = page.findViewById(R.id.gridView);
        // Colours of the first two legend entries, in order; the ring arcs and the bars are
        // expected in these same colours.
        int[] colors = {0xFFC68B0D, 0xFFB2C60D};
        for (int i = 0; i < 2; i++) {
            View row = legend.getAdapter().getView(i, null, legend);
            assertEquals(colors[i], ((ColorDrawable) row.findViewById(R.id.itemImageView).getBackground()).getColor());
        }

        // a ring 4/5 of the screen wide, 40dp thick, from the top clockwise: a 75% then b 25% (up to 270 degrees)
        int size = MapApplication.getInstance().getScreenWidth() * 4 / 5;
        // Distance from the centre to the middle of the 40dp band. For example, with size 800 and
        // density 2, the band runs from radius 320 to 400, and (800 - 80) / 2 = 360.
        float radius = (size - 40 * charts.getResources().getDisplayMetrics().density) / 2;
        Bitmap ring = draw(page.findViewById(R.id.chartView), size, size);
        // Canvas angles: 0 is to the right, and they grow clockwise because y points down, so the
        // top is -90. a is 30 of 40, so it spans -90 to 180; b spans 180 to 270. Each sample sits
        // 10 degrees inside one of these arcs.
        int[] degrees = {-80, 0, 90, 170, 190, 260};
        int[] expected = {colors[0], colors[0], colors[0], colors[0], colors[1], colors[1]};
        for (int i = 0; i < degrees.length; i++) {
            double a = Math.toRadians(degrees[i]);
            // The int cast truncates, which moves the sample by under a pixel, well inside the
            // band.
            int x = (int) (size / 2f + radius * Math.cos(a));
            int y = (int) (size / 2f + radius * Math.sin(a));
            assertEquals("at " + degrees[i] + " degrees", expected[i], ring.getPixel(x, y));
        }
        // The centre pixel is still 0, so the ring is hollow and its middle is left unpainted.
        assertEquals(0, ring.getPixel(size / 2, size / 2));

        // bars: 10 fills the chart's height, 5 only its lower half
        Bitmap bars = draw(page(charts, 1).findViewById(R.id.chartView), 400, 300);
        assertEquals(colors[0], bars.getPixel(140, 40));
        assertEquals(0, bars.getPixel(340, 140));
        assertEquals(colors[1], bars.getPixel(340, 160));
    }
}
