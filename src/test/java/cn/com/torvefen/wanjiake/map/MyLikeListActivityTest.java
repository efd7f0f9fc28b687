/*
 * Writes rows into the "LikeHistory" FavoriteStore, shaped like the server's List answer, and
 * checks how MyLikeListActivity renders them. The second line of a row shows the interior size
 * when there is one and falls back to beds and baths. Hearts start red, and clicking one removes
 * the favourite and turns that position black. A row still opens the detail with its stored
 * fields.
 */
package cn.com.torvefen.wanjiake.map;

import static cn.com.torvefen.wanjiake.map.TestSupport.heart;
import static cn.com.torvefen.wanjiake.map.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.util.FavoriteStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyLikeListActivityTest {
    /** A row as the List answer gives it; more: optional fields (SizeInterior). */
    private static String row(String id, String more) {
        // The fields are joined as plain text, so a non-empty more must end with a comma.
        return "{\"info_id\":\"" + id + "\",\"Latitude\":46.08,\"Longitude\":-73.17,\"Address\":\"" + id
                + " Rue Montcalm\",\"MlsNumber\":\"M" + id + "\",\"Price\":\"432000\",\"Bedrooms\":\"4\","
                + "\"BathroomTotal\":\"3\"," + more + "\"Photo\":\"listing/" + id + "/1.jpg\"}";
    }

    @Test
    public void favouritesShowTheHeartRemovesOneAndARowOpensTheDetail() throws Exception {
        FavoriteStore store = new FavoriteStore(RuntimeEnvironment.getApplication(), "LikeHistory");
        // 10020 has a size and 10007 does not, so both forms of the second line are shown.
        store.addFavorite("10020", row("10020", "\"SizeInterior\":\"1600 sqft\","));
        store.addFavorite("10007", row("10007", ""));
        MyLikeListActivity likes = Robolectric.buildActivity(MyLikeListActivity.class).setup().get();
        ListView list = likes.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // the store's order is unspecified
        int big = text(list.getAdapter().getView(0, null, list), R.id.textview_la).equals("编号:M10020") ? 0 : 1;
        View row = list.getAdapter().getView(big, null, list);
        assertEquals("10020 Rue Montcalm", text(row, R.id.textview_addr));
        assertEquals("面积:1600 sqft", text(row, R.id.textview_lo));
        assertEquals(R.drawable.heart_red, heart(row));
        View small = list.getAdapter().getView(1 - big, null, list);
        // Without SizeInterior the line falls back to Bedrooms 4 and BathroomTotal 3.
        assertEquals("床位:4 卫浴:3", text(small, R.id.textview_lo));

        row.findViewById(R.id.img_xin).performClick();
        assertFalse(store.contains("10020"));
        // The row at that position turns black once the store no longer holds 10020.
        assertEquals(R.drawable.heart_black, heart(list.getAdapter().getView(big, null, list)));

        list.performItemClick(small, 1 - big, 1 - big);
        // The detail gets the MlsNumber taken from the stored row, M10007.
        assertEquals("M10007", TestSupport.openedDetail(likes, "10007", true).getString("MlsNumber"));
    }

    @Test
    public void noFavouritesShowsTheNoDataText() {
        MyLikeListActivity likes = Robolectric.buildActivity(MyLikeListActivity.class).setup().get();
        ListView list = likes.findViewById(R.id.listView);
        // The empty state is a header view, not an item.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(likes.getString(R.string.text_nodata),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertFalse(list.getAdapter().isEnabled(0));
    }
}
