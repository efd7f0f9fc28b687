/*
 * Shows demographic charts as pages of a ViewPager with one tab per entry in titles. onCreate sets
 * up the header and tab strip, then loadFragments builds ten fragments from the JSON array passed
 * in the "data" extra. Element i of that array must be an object holding the key titles[i]. Its
 * string value and the title reach the fragment as the "str" and "title" arguments. The
 * FragmentPagerAdapter takes its page count from fragments and its tab labels from titles by
 * position.
 */
package cn.com.torvefen.wanjiake.map;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.fragment.ChartFragment;
import cn.com.torvefen.wanjiake.map.fragment.ChartFragment2;
import cn.com.torvefen.wanjiake.map.util.ScreenUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartActivity extends FragmentActivity {

    private ViewPager viewPager = null;
    private PagerTabStrip tabStrip = null;
    /**
     * Index i is both the JSON key looked up in array element i and the tab label at page i, so
     * reordering changes which data each tab shows. The second entry goes to ChartFragment2; the
     * others go to ChartFragment.
     */
    private String[] titles = new String[] {
            "Population by Age Group", "Population Growth/Projection", "Education", "Marital Status", "Languages",
            "Household income", "Children at Home", "Ownership", "Construction Date", "Occupations"};
    private TextView titleView;
    /**
     * Filled once by loadFragments; left empty when the outer array fails to parse, leaving the
     * pager with no pages.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * A bad element only leaves its own fragment without arguments, and that fragment is still
     * added as a tab. An unparsable outer string adds no fragments at all.
     */
    private void loadFragments(String jsonStr) {

        try {
            JSONArray array = new JSONArray(jsonStr);
            ChartFragment chartFragment1 = new ChartFragment();
            ChartFragment2 chartFragment2 = new ChartFragment2();
            ChartFragment chartFragment3 = new ChartFragment();
            ChartFragment chartFragment4 = new ChartFragment();
            ChartFragment chartFragment5 = new ChartFragment();
            ChartFragment chartFragment6 = new ChartFragment();
            ChartFragment chartFragment7 = new ChartFragment();
            ChartFragment chartFragment8 = new ChartFragment();
            ChartFragment chartFragment9 = new ChartFragment();
            ChartFragment chartFragment10 = new ChartFragment();

            for (int i = 0; i < titles.length; i++) {
                try {
                    // Android's JSONArray throws JSONException for an index past the end. With an
                    // 8-element array, fragments 9 and 10 get no arguments but still appear as
                    // tabs.
                    JSONObject object = array.getJSONObject(i);
                    String str = object.getString(titles[i]);

                    Bundle bundle = new Bundle();
                    bundle.putString("str", str);
                    bundle.putString("title", titles[i]);

                    // Maps loop index to the fragment at the same page position.
                    switch (i) {
                        case 0:
                            chartFragment1.setArguments(bundle);
                            break;
                        case 1:
                            chartFragment2.setArguments(bundle);
                            break;
                        case 2:
                            chartFragment3.setArguments(bundle);
                            break;
                        case 3:
                            chartFragment4.setArguments(bundle);
                            break;
                        case 4:
                            chartFragment5.setArguments(bundle);
                            break;
                        case 5:
                            chartFragment6.setArguments(bundle);
                            break;
                        case 6:
                            chartFragment7.setArguments(bundle);
                            break;
                        case 7:
                            chartFragment8.setArguments(bundle);
                            break;
                        case 8:
                            chartFragment9.setArguments(bundle);
                            break;
                        case 9:
                            chartFragment10.setArguments(bundle);
                            break;
                    }
                } catch (JSONException e) {
                    // The error is only logged and the loop moves on to the next title.
                    ScreenUtils.logLong(e.toString());
                }
            }

            // All ten are added in title order, whether or not their arguments were set.
            fragments.add(chartFragment1);
            fragments.add(chartFragment2);
            fragments.add(chartFragment3);
            fragments.add(chartFragment4);
            fragments.add(chartFragment5);
            fragments.add(chartFragment6);
            fragments.add(chartFragment7);
            fragments.add(chartFragment8);
            fragments.add(chartFragment9);
            fragments.add(chartFragment10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        ImageView returnBtn = (ImageView) findViewById(R.id.btn_left_return);
        returnBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.textview_title);
        titleView.setText("Demographics");
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabStrip = (PagerTabStrip) findViewById(R.id.tabstrip);
        tabStrip.setDrawFullUnderline(false);
        tabStrip.setBackgroundColor(Color.WHITE);
        tabStrip.setTextColor(Color.BLACK);
        tabStrip.setTabIndicatorColor(Color.RED);
        // Wide spacing between the current and neighbouring tab labels in the strip.
        tabStrip.setTextSpacing(200);

        // Must run before setAdapter, because the adapter's getCount reads fragments.size().
        loadFragments(getIntent().getStringExtra("data"));

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Labels come from titles by position, which matches the order fragments were
                // added.
                return titles[position];
            }
        });
    }
}
