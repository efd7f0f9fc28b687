/*
 * Writes searches into the "SearchHistory" SavedSearchStore in the map's save format and checks
 * SearchListActivity. Rows are ordered by savetime, newest first. Tapping a row starts
 * ListActivity with the saved filters turned into intent extras. Delete asks for confirmation
 * first, and with nothing saved a no-data header shows. countLine runs the resulting intent
 * against the test server to show that the filters reach the query.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.model.SavedSearch;
import cn.com.torvefen.wanjiake.map.util.SavedSearchStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchListActivityTest {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores a search as MapActivity's save button writes it; v = price min, max, start y/m/d, end
     * y/m/d, or none for an unset search (-1 prices and years, as the map saves empty fields).
     */
    private static void save(String name, long time, String type, int beds, int baths, int... v) {
        // The default holds both prices at -1, the start at -1/1/1 and the end at -1/0/0; the -1
        // years mark the dates as unset.
        if (v.length == 0) {
            v = new int[] {-1, -1, -1, 1, 1, -1, 0, 0};
        }
        // Every value is written as a string. v[2..4] fill minYear, minMonth and minDay, v[5..7]
        // fill the max fields, and savetime decides the row order.
        new SavedSearchStore(app(), "SearchHistory").put(name, String.format("{\"Type\":\"%s\",\"bedNumbers\":\"%d\","
                + "\"bathsNumbers\":\"%d\",\"price_min\":\"%d\",\"price_max\":\"%d\",\"maxYear\":\"%d\",\"maxMonth\":\"%d\","
                + "\"savetime\":\"%d\",\"maxDay\":\"%d\",\"minYear\":\"%d\",\"minMonth\":\"%d\",\"minDay\":\"%d\"}",
                type, beds, baths, v[0], v[1], v[5], v[6], time, v[7], v[2], v[3], v[4]));
    }

    private static SearchListActivity open() {
        return Robolectric.buildActivity(SearchListActivity.class).setup().get();
    }

    private static View row(SearchListActivity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(SearchListActivity screen) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ((ListView) screen.findViewById(R.id.listView)).getCount(); i++) {
            names.add(((TextView) row(screen, i).findViewById(R.id.itemTextview1)).getText().toString());
        }
        return names;
    }

    private static Intent click(SearchListActivity screen, int position) {
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(row(screen, position), position, position);
        // Reads the intent the tap started without launching it.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the ListActivity the saved search asked for and reads its count line. */
    private static String countLine(Intent intent) throws Exception {
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> list.listView1.getAdapter().getCount() > 0);
        return ((TextView) list.findViewById(R.id.textview_top1)).getText().toString();
    }

    @Test
    public void savedSearchesShowNewestFirstAndReopenWithTheirFilters() throws Exception {
        TestSupport.useServer();
        save("older", 1000L, "House", 1, 1);
        // The newest entry has type "" and every filter set; it comes back with ints for beds,
        // baths and prices and with dates as zero-padded yyyyMMdd.
        save("newest", 3000L, "", 9, 2, 400000, 700000, 2024, 3, 1, 2024, 11, 30);
        save("middle", 2000L, "", 0, 0);
        SearchListActivity screen = open();
        assertEquals(Arrays.asList("newest", "middle", "older"), names(screen));

        Intent intent = click(screen, 0);
        assertEquals("", intent.getStringExtra("Type"));
        assertEquals(9, intent.getIntExtra("bedNumbers", -9));
        assertEquals(2, intent.getIntExtra("bathsNumbers", -9));
        assertEquals(400000, intent.getIntExtra("price_min", -9));
        assertEquals(700000, intent.getIntExtra("price_max", -9));
        // 2024, 3, 1 is padded to "20240301" and 2024, 11, 30 becomes "20241130".
        assertEquals("20240301", intent.getStringExtra("start_time"));
        assertEquals("20241130", intent.getStringExtra("end_time"));
        assertEquals("共检索到3记录", countLine(intent));

        // With the default values, no date extras are sent at all, and the server returns the
        // unfiltered 24.
        intent = click(screen, 1); // unset filters: -1 prices and years
        assertFalse(intent.hasExtra("start_time"));
        assertFalse(intent.hasExtra("end_time"));
        assertEquals("共检索到24记录", countLine(intent));
    }

    @Test
    public void deleteAsksThenRemovesTheSearch() {
        save("first", 2000L, "House", 0, 0);
        save("second", 1000L, "Duplex", 0, 0);
        SearchListActivity screen = open();
        // The expected question comes from inflating the layout, so the test does not depend on
        // its wording.
        CharSequence question = ((TextView) LayoutInflater.from(screen)
                .inflate(R.layout.dialog_view1, null)).getText();

        row(screen, 0).findViewById(R.id.itemTextview2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, ((TextView) shadowOf(dialog).getCustomTitleView()).getText());
        // The negative button cancels, and both rows stay.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first", "second"), names(screen));

        row(screen, 0).findViewById(R.id.itemTextview2).performClick();
        // The positive button deletes row 0, "first", the newest, from the screen and from the
        // store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("second"), names(screen));
        List<SavedSearch> stored = new SavedSearchStore(app(), "SearchHistory").loadSearches();
        assertEquals(1, stored.size());
        assertEquals("second", stored.get(0).getKey());
    }

    @Test
    public void noSavedSearchesShowsTheNoDataText() {
        SearchListActivity screen = open();
        ListView list = screen.findViewById(R.id.listView);
        // With no saved searches, the list holds just the no-data header.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getCount());
        assertEquals(app().getString(R.string.text_nodata),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertFalse(list.getAdapter().isEnabled(0));
    }
}
