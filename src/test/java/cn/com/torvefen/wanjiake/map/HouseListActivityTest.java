/*
 * Drives HouseListActivity with Robolectric against the test server, opening it with an individual
 * ID, an organization ID and a title in the intent. The open helper returns once the list adapter
 * has rows, because the listings arrive after setup. Each test then reads rows built straight from
 * the adapter. One test checks the header, the row fields, the newest-first order and that tapping
 * a row opens the detail. The other checks that the heart toggles the "LikeHistory" FavoriteStore
 * and that the stored state outlives the activity.
 */
package cn.com.torvefen.wanjiake.map;

import static cn.com.torvefen.wanjiake.map.TestSupport.heart;
import static cn.com.torvefen.wanjiake.map.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.com.torvefen.wanjiake.map.util.FavoriteStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HouseListActivityTest {

    /** Isabelle Gauthier's listings in her agency, as her detail screen's company list opens them. */
    private static HouseListActivity open() throws Exception {
        // Runs before the activity is built, because setup() runs the lifecycle and starts the
        // first load.
        TestSupport.useServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HouseListActivity.class)
                .putExtra("IndividualID", "2005").putExtra("OrganizationID", "501")
                .putExtra("title", "Agence Immobilière Rive-Nord");
        HouseListActivity a = Robolectric.buildActivity(HouseListActivity.class, intent).setup().get();
        // Returns as soon as any row exists; the tests then expect the whole answer, three rows,
        // to have arrived in that one load.
        TestSupport.waitFor(() -> list(a).getCount() > 0);
        return a;
    }

    private static ListView list(HouseListActivity a) {
        return a.findViewById(R.id.listView);
    }

    /**
     * A null convertView makes the adapter build a fresh row on every call, so a row read after a
     * click shows the adapter's current state; that is why the heart test fetches row(a, 1) again
     * after each click.
     */
    private static View row(HouseListActivity a, int position) {
        return list(a).getAdapter().getView(position, null, list(a));
    }

    @Test
    public void listsTheBrokersListingsNewestFirstAndRowOpensDetail() throws Exception {
        HouseListActivity a = open();
        View screen = a.getWindow().getDecorView();
        assertEquals("Agence Immobilière Rive-Nord", text(screen, R.id.textview_title));
        assertEquals("共检索到3记录", text(screen, R.id.textview_top));
        assertEquals(3, list(a).getCount());
        View first = row(a, 0);
        assertEquals("1204 Rue Montcalm, Berthierville, QC J0K 4N3", text(first, R.id.textview_addr));
        assertEquals("编号:12161887", text(first, R.id.textview_la));
        // The price is a dollar sign followed by the digits with no grouping, so 403000 shows as
        // $403000.
        assertEquals("$403000", text(first, R.id.text_price));
        assertEquals("1204 Rue Saint-Louis, Joliette, QC J6E 5G2", text(row(a, 1), R.id.textview_addr));
        assertEquals("331 Boulevard Manseau, Joliette, QC J6E 2B3", text(row(a, 2), R.id.textview_addr));

        list(a).performItemClick(first, 0, 0);
        // false is passed here, where nothing has been liked; the tests that click a heart first
        // pass true.
        assertEquals("10022", TestSupport.openedDetail(a, "10022", false).getString("info_id"));
    }

    @Test
    public void heartTogglesAFavourite() throws Exception {
        HouseListActivity a = open();
        // A second store under the same name reads what the row's heart wrote, so the assertions
        // check stored data rather than the adapter.
        FavoriteStore likes = new FavoriteStore(RuntimeEnvironment.getApplication(), "LikeHistory");
        assertEquals(R.drawable.heart_black, heart(row(a, 1)));
        row(a, 1).findViewById(R.id.img_xin).performClick();
        assertTrue(likes.contains("10005"));
        // loadListings gives back the listing itself, so the heart stores the row's data and not
        // only its id.
        assertEquals("10005", likes.loadListings().get(0).getInfoId());
        assertEquals(R.drawable.heart_red, heart(row(a, 1)));
        list(a).performItemClick(row(a, 1), 1, 1);
        // After the like, opening the same row passes islike true to the next activity.
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("islike", false));

        row(a, 1).findViewById(R.id.img_xin).performClick();
        assertFalse(likes.contains("10005"));
        assertEquals(R.drawable.heart_black, heart(row(a, 1)));

        row(a, 1).findViewById(R.id.img_xin).performClick();
        // The first activity likes the listing again, then a new activity is opened; its red heart
        // can only come from the store, and un-liking there removes the entry.
        HouseListActivity again = open();
        assertEquals(R.drawable.heart_red, heart(row(again, 1)));
        row(again, 1).findViewById(R.id.img_xin).performClick();
        assertFalse(likes.contains("10005"));
    }
}
