/*
 * Tests for the recently viewed list. view creates a DetailActivity for each id, as a tap on a
 * list row does, and that alone records the visit. open builds HistoryListActivity and returns its
 * ListView. addresses reads each row's address up to the first space, which is the listing id
 * given how row builds it. The tests cover order, the limit of ten, toggling favourites with the
 * heart against the "LikeHistory" FavoriteStore, and the empty state.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.util.FavoriteStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {

    /** A row as the List answer gives it. */
    private static String row(int id) {
        // The Address begins with the id and MlsNumber is "M" followed by the id, so tests can
        // tell rows apart by either one.
        return "{\"info_id\":\"" + id + "\",\"Latitude\":46.02,\"Longitude\":-73.44,\"Address\":\"" + id
                + " Rue Principale\",\"MlsNumber\":\"M" + id + "\",\"Price\":\"400000\",\"Bedrooms\":\"3\","
                + "\"BathroomTotal\":\"2\",\"Photo\":\"listing/" + id + "/1.jpg\"}";
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.initApp();
        TestSupport.useServer();
    }

    /** Opens each listing's DetailActivity, as a list row does. */
    private static void view(int... ids) {
        for (int id : ids) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                    .putExtra("info_id", "" + id).putExtra("islike", false).putExtra("data", row(id));
            // Only create() is called; onCreate is enough to record the visit, and nothing is
            // drawn or resumed.
            Robolectric.buildActivity(DetailActivity.class, intent).create();
        }
    }

    private static ListView open() {
        return Robolectric.buildActivity(HistoryListActivity.class).setup().get().findViewById(R.id.listView);
    }

    private static List<String> addresses(ListView list) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            found.add(((TextView) row.findViewById(R.id.textview_addr)).getText().toString().split(" ")[0]);
        }
        return found;
    }

    private static int heart(ListView list, int position) {
        return TestSupport.heart(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void viewedListingsShowNewestFirstAndARowOpensTheDetail() throws Exception {
        view(10001, 10002, 10003, 10001);
        ListView list = open();
        // 10001 was viewed again last, yet it stays in last place: a repeat view neither adds a
        // second row nor moves the first one up.
        assertEquals(List.of("10003", "10002", "10001"), addresses(list));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Row 1 is 10002, so the detail it opens carries 10002's data, with islike false.
        assertEquals("M10002", TestSupport.openedDetail((HistoryListActivity) list.getContext(), "10002", false).getString("MlsNumber"));
    }

    @Test
    public void keepsOnlyTheLastTenViewed() {
        for (int id = 10001; id <= 10012; id++) {
            view(id);
        }
        // After twelve views, only 10012 down to 10003 remain; the two oldest, 10001 and 10002,
        // are dropped.
        assertEquals(List.of("10012", "10011", "10010", "10009", "10008", "10007", "10006", "10005", "10004",
                "10003"), addresses(open()));
    }

    @Test
    public void theHeartTogglesAFavourite() throws Exception {
        // Favourites are kept in the store named "LikeHistory"; the hearts change with its
        // contents, so the list reads this same store.
        FavoriteStore store = new FavoriteStore(RuntimeEnvironment.getApplication(), "LikeHistory");
        store.addFavorite("10001", row(10001));
        view(10001, 10002);
        ListView list = open();
        // Newest first puts 10002 at position 0 with a black heart, and the favourite 10001 at
        // position 1 with a red one.
        assertEquals(R.drawable.heart_black, heart(list, 0));
        assertEquals(R.drawable.heart_red, heart(list, 1));

        // Tapping a red heart removes the favourite, and tapping a black one adds that row's
        // listing, as MlsNumber M10002 shows.
        list.getAdapter().getView(1, null, list).findViewById(R.id.img_xin).performClick();
        assertFalse(store.contains("10001"));
        assertEquals(R.drawable.heart_black, heart(list, 1));
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_xin).performClick();
        assertEquals(R.drawable.heart_red, heart(list, 0));
        assertEquals("M10002", store.loadListings().get(0).getMlsNumber());
    }

    @Test
    public void noHistoryShowsTheNoDataText() {
        ListView list = open();
        // With no history, the list holds just one header row carrying text_nodata. It is
        // disabled, so tapping it opens nothing.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_nodata),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertFalse(list.getAdapter().isEnabled(0));
    }
}
