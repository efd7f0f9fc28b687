/*
 * Exercises ListActivity's two tabs against the test server. The first tab is backed by listView1
 * and items1, the second by listView2. The tests cover paging at the last row, a tab that loads
 * once, the sort label, the heart and row click, Enter starting a new search, a refused connection
 * and the filter extras the map sends. open builds the activity and waits for the first rows.
 * Whether a load happened is judged from ShadowDialog: a load that does not run leaves the latest
 * dialog unchanged.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.model.Listing;
import cn.com.torvefen.wanjiake.map.util.FavoriteStore;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts on the test server; serverErrorShowsTheErrorText then points at a
        // proxy on a dead port.
        TestSupport.useServer();
    }

    private static ListActivity open(Intent intent) throws Exception {
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        // Waits because rows arrive only after the load finishes; a null intent gives the default
        // launch, which opens on the first tab.
        TestSupport.waitFor(() -> list.listView1.getAdapter().getCount() > 0);
        return list;
    }

    private static String countLine(ListActivity list) {
        return ((TextView) list.findViewById(R.id.textview_top1)).getText().toString();
    }

    private static List<String> ids(List<Listing> items) {
        return items.stream().map(Listing::getInfoId).collect(Collectors.toList());
    }

    @Test
    public void saleTabLoadsAtOnceAndPagesAtTheLastRow() throws Exception {
        ListActivity list = open(null);
        // The server reports 24 matches, but the first page holds only 20 rows.
        assertEquals("共检索到24记录", countLine(list));
        assertEquals(20, list.listView1.getAdapter().getCount());
        // Building row 19, the last row of the first page, triggers the next page, and 20 + 4
        // gives 24.
        list.listView1.getAdapter().getView(19, null, list.listView1);
        TestSupport.waitFor(() -> list.listView1.getAdapter().getCount() == 24);
        // The set is as large as the list, so the second page added new listings and repeated none
        // from the first.
        assertEquals(24, new HashSet<>(ids(list.items1)).size());

        Dialog lastLoad = ShadowDialog.getLatestDialog();
        list.listView1.getAdapter().getView(23, null, list.listView1);
        // Idles the main looper so anything that getView posted has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Building row 23 once all 24 rows are in must not show a new loading dialog, so
        // assertSame proves no further request was made.
        assertSame(lastLoad, ShadowDialog.getLatestDialog());
        assertEquals(24, list.listView1.getAdapter().getCount());
    }

    @Test
    public void rentTabLoadsOnItsFirstVisitOnly() throws Exception {
        ListActivity list = open(null);
        // The first click on the second tab loads its 12 rows.
        list.findViewById(R.id.layout_text2).performClick();
        TestSupport.waitFor(() -> list.listView2.getAdapter().getCount() == 12);
        assertEquals("共检索到12记录", countLine(list));

        Dialog rentLoad = ShadowDialog.getLatestDialog();
        // Back on the first tab its own count line returns; the second click on tab 2 must start
        // no load, so the same dialog stays latest and there are still 12 rows.
        list.findViewById(R.id.layout_text1).performClick();
        assertEquals("共检索到24记录", countLine(list));
        list.findViewById(R.id.layout_text2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(rentLoad, ShadowDialog.getLatestDialog());
        assertEquals(12, list.listView2.getAdapter().getCount());
    }

    @Test
    public void sortLabelFlipsTheDateOrderFromTheFirstPage() throws Exception {
        ListActivity list = open(null);
        assertEquals(Arrays.asList("10020", "10022", "10005"), ids(list.items1).subList(0, 3));
        // The click reloads from the first page in the reverse order, so the count stays at 20
        // instead of growing; a second click restores 10020 as the first row.
        list.findViewById(R.id.textview_type1).performClick();
        TestSupport.waitFor(() -> list.items1.get(0).getInfoId().equals("10001"));
        assertEquals(Arrays.asList("10001", "10035", "10016"), ids(list.items1).subList(0, 3));
        assertEquals(20, list.listView1.getAdapter().getCount());
        list.findViewById(R.id.textview_type1).performClick();
        TestSupport.waitFor(() -> list.items1.get(0).getInfoId().equals("10020"));
        assertEquals(20, list.listView1.getAdapter().getCount());
    }

    @Test
    public void heartTogglesAFavouriteAndARowOpensTheDetail() throws Exception {
        ListActivity list = open(null);
        FavoriteStore likes = new FavoriteStore(list, "LikeHistory");
        View row = list.listView1.getAdapter().getView(0, null, list.listView1);
        row.findViewById(R.id.img_xin).performClick();
        assertTrue(likes.contains("10020"));

        list.listView1.performItemClick(row, 0, 0);
        // true because the heart was clicked just before.
        assertEquals("10020", TestSupport.openedDetail(list, "10020", true).getString("info_id"));

        // The same row view's heart is clicked a second time and removes the listing, so one view
        // toggles both ways.
        row.findViewById(R.id.img_xin).performClick();
        assertFalse(likes.contains("10020"));
    }

    @Test
    public void enterOpensANewSearchWithTheKeywordAndTheTabsType() throws Exception {
        ListActivity list = open(null);
        // Switches to the second tab first, so the new search carries that tab's type "3".
        list.findViewById(R.id.layout_text2).performClick();
        EditText edit = list.findViewById(R.id.edittext_search);
        edit.setText("joliette");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        ListActivity next = TestSupport.next(list);
        assertEquals("joliette", next.getIntent().getStringExtra("keyword"));
        assertEquals("3", next.getIntent().getStringExtra("Type"));
        TestSupport.waitFor(() -> next.listView1.getAdapter().getCount() > 0);
        // The new ListActivity gets the keyword, and the server narrows the result to 4.
        assertEquals("共检索到4记录", countLine(next));
    }

    @Test
    public void serverErrorShowsTheErrorText() throws Exception {
        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so every request through the proxy is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        TestSupport.useProxy(socket.getLocalPort());
        Robolectric.buildActivity(ListActivity.class).setup();
        String expected = RuntimeEnvironment.getApplication().getString(R.string.error_no_connection);
        TestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // On failure the error_no_connection text is toasted and the loading dialog is no longer
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The extras exactly as MapActivity's search button puts them. */
    @Test
    public void filtersFromTheMapMenuAreSent() throws Exception {
        // Beds, baths and prices are ints and the dates are yyyyMMdd strings; the server answers
        // with exactly three listings in this order.
        Intent intent = new Intent()
                .putExtra("Type", "House")
                .putExtra("bedNumbers", 6)
                .putExtra("bathsNumbers", 7)
                .putExtra("price_min", 400000)
                .putExtra("price_max", 500000)
                .putExtra("start_time", "20240201")
                .putExtra("end_time", "20241231");
        ListActivity list = open(intent);
        assertEquals("共检索到3记录", countLine(list));
        assertEquals(Arrays.asList("10013", "10034", "10010"), ids(list.items1));
    }
}
