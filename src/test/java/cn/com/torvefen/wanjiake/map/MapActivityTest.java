/*
 * Covers MapActivity's filter menu, date checks, saved searches, deal-type toggle and the bottom
 * popup that a map spot opens. setUp builds a fresh activity for each test after initApp. Only the
 * spot test needs the server; the others read the started intent through
 * shadowOf(map).getNextStartedActivity() without launching it. The helpers find popups and dialogs
 * as the latest one Robolectric recorded, so each helper has to run right after the click that
 * opens its widget.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.model.Listing;
import cn.com.torvefen.wanjiake.map.util.FavoriteStore;
import cn.com.torvefen.wanjiake.map.util.SavedSearchStore;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * A new activity is built in setUp for every test.
     */
    private MapActivity map;

    @Before
    public void setUp() {
        TestSupport.initApp();
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
    }

    /**
     * The helpers rely on the latest popup being the one opened by the click just before.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    /** Opens a grid popup from its label and taps the cell at position. */
    private void pick(int labelId, int position) {
        map.findViewById(labelId).performClick();
        PopupWindow popup = latestPopup();
        GridView grid = popup.getContentView().findViewById(R.id.gridView);
        // The tap goes through the grid so the popup's own item listener sets the label, and the
        // popup must then close.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        assertFalse(popup.isShowing());
    }

    /** Opens the date field's DatePickerDialog, picks the date (month 1-12) and presses OK. */
    private void pickDate(int id, int year, int month, int day) {
        map.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 2 becomes 1 here; a pick of 2024, 6, 15 shows
        // "2024-6-15" in the field and goes out as "20240615".
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that work posted by the OK click has run before the caller reads the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent search() {
        // Clicks the menu's search button and returns the intent it started, after checking that
        // it targets ListActivity.
        map.findViewById(R.id.mapleft_bottombtn_right).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void spotFromTheMapPageListsItsListings() throws Exception {
        TestSupport.useServer();
        // Gets the object MapActivity registered on the WebView as "myObj" and calls it the way
        // the page's script would, with a place keyword.
        Object bridge = shadowOf(map.webView).getJavascriptInterface("myObj");
        ((MapActivity.JsBridge) bridge).funFromAndroid("joliette");
        // The bottom popup shows only after the spot's listings arrive from the server.
        TestSupport.waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        PopupWindow bottom = latestPopup();
        ListView list = bottom.getContentView().findViewById(R.id.listView);
        assertEquals(6, list.getCount());
        // The ids are sorted, so the order the listings arrived in does not matter.
        assertEquals(Arrays.asList("10001", "10002", "10003", "10004", "10005", "10006"),
                map.items.stream().map(Listing::getInfoId).sorted().collect(Collectors.toList()));

        View row = list.getAdapter().getView(0, null, list);
        FavoriteStore likes = new FavoriteStore(map, "LikeHistory");
        String id = map.items.get(0).getInfoId();
        row.findViewById(R.id.img_xin).performClick();
        assertTrue(likes.contains(id));
        list.performItemClick(row, 0, 0);
        assertEquals(id, TestSupport.openedDetail(map, id, true).getString("info_id"));
        row.findViewById(R.id.img_xin).performClick();
        assertFalse(likes.contains(id));

        // The arrow replaces the bottom popup with another one that shows the same six listings.
        bottom.getContentView().findViewById(R.id.imageView_arrow).performClick();
        assertTrue(latestPopup().isShowing());
        assertFalse(bottom.isShowing());
        assertEquals(6, ((ListView) latestPopup().getContentView().findViewById(R.id.listView)).getCount());
    }

    @Test
    public void filterMenuSearchSendsItsFilters() {
        View menu = map.findViewById(R.id.mapleft_bottombtn_right);
        // The menu stays hidden until map_btn toggles it, and a second click hides it again.
        assertFalse(menu.isShown());
        map.findViewById(R.id.map_btn).performClick();
        assertTrue(menu.isShown());

        // Type cell 0 shows "House", bed cell 2 shows "1+" and bath cell 4 shows "2+"; the intent
        // carries 6 and 7 for those bed and bath cells, not the numbers on the labels.
        pick(R.id.textview_t, 0);
        assertEquals("House", text(R.id.textview_t));
        pick(R.id.textview_bed, 2);
        assertEquals("1+", text(R.id.textview_bed));
        pick(R.id.textview_baths, 4);
        assertEquals("2+", text(R.id.textview_baths));
        ((EditText) map.findViewById(R.id.edittext_pricemin)).setText("400000");
        ((EditText) map.findViewById(R.id.edittext_pricemax)).setText("500000");
        pickDate(R.id.edittext_date1, 2024, 2, 1);
        pickDate(R.id.edittext_date2, 2024, 12, 31);

        Intent intent = search();
        assertEquals("House", intent.getStringExtra("Type"));
        assertEquals(6, intent.getIntExtra("bedNumbers", -9));
        assertEquals(7, intent.getIntExtra("bathsNumbers", -9));
        assertEquals(400000, intent.getIntExtra("price_min", -9));
        assertEquals(500000, intent.getIntExtra("price_max", -9));
        // Dates go out as yyyyMMdd, so 2024, 2, 1 becomes "20240201".
        assertEquals("20240201", intent.getStringExtra("start_time"));
        assertEquals("20241231", intent.getStringExtra("end_time"));

        map.findViewById(R.id.map_btn).performClick();
        assertFalse(menu.isShown());
    }

    @Test
    public void endDateBeforeTheStartIsRefused() {
        // The start is 2024-06-15, and every earlier end date (2023-12-31, 2024-05-30, 2024-06-14)
        // is refused and leaves the field empty. An end equal to the start is accepted, and a
        // later, earlier pick does not replace it.
        pickDate(R.id.edittext_date1, 2024, 6, 15);
        pickDate(R.id.edittext_date2, 2023, 12, 31);
        pickDate(R.id.edittext_date2, 2024, 5, 30);
        pickDate(R.id.edittext_date2, 2024, 6, 14);
        assertEquals("", text(R.id.edittext_date2));
        pickDate(R.id.edittext_date2, 2024, 6, 15);
        assertEquals("2024-6-15", text(R.id.edittext_date2));
        pickDate(R.id.edittext_date2, 2024, 6, 1);
        assertEquals("2024-6-15", text(R.id.edittext_date2));
        assertEquals("20240615", search().getStringExtra("end_time"));
    }

    @Test
    public void savedSearchReopensWithTheMenusFilters() {
        // Picks a non-default value for every filter so the comparison below checks each extra.
        pick(R.id.textview_t, 1);
        pick(R.id.textview_bed, 7);
        pick(R.id.textview_baths, 6);
        ((EditText) map.findViewById(R.id.edittext_pricemin)).setText("300000");
        ((EditText) map.findViewById(R.id.edittext_pricemax)).setText("500000");
        pickDate(R.id.edittext_date1, 2024, 3, 5);
        pickDate(R.id.edittext_date2, 2024, 11, 30);

        map.findViewById(R.id.mapleft_bottombtn_left).performClick();
        PopupWindow namePopup = latestPopup();
        // OK with an empty name closes the popup and saves nothing.
        namePopup.getContentView().findViewById(R.id.btn_ok).performClick();
        assertFalse(namePopup.isShowing());
        assertTrue(new SavedSearchStore(map, "SearchHistory").loadSearches().isEmpty());

        // The second click reuses the same PopupWindow, which is why namePopup's view is filled in
        // below.
        map.findViewById(R.id.mapleft_bottombtn_left).performClick();
        ((EditText) namePopup.getContentView().findViewById(R.id.edittext)).setText("townhouses");
        namePopup.getContentView().findViewById(R.id.btn_ok).performClick();
        Intent fromMenu = search();

        // SearchListActivity reads the same "SearchHistory" store; tapping the saved row must
        // rebuild every extra the menu's search sent.
        Activity saved = Robolectric.buildActivity(SearchListActivity.class).setup().get();
        ListView list = saved.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("townhouses", ((TextView) row.findViewById(R.id.itemTextview1)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent fromSaved = shadowOf(saved).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), fromSaved.getComponent().getClassName());
        // Values are compared through Bundle.get, so an int saved back as a String would also
        // fail.
        for (String key : new String[] {"Type", "bedNumbers", "bathsNumbers", "price_min", "price_max",
                "start_time", "end_time"}) {
            assertTrue(key, fromMenu.hasExtra(key));
            assertEquals(key, fromMenu.getExtras().get(key), fromSaved.getExtras().get(key));
        }
    }

    @Test
    public void dealTypeTogglesAndEnterSearchesWithIt() {
        EditText edit = map.findViewById(R.id.edittext_search);
        edit.setText("joliette");
        // Enter starts ListActivity with the keyword and the current deal type, which is "3" by
        // default.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("joliette", intent.getStringExtra("keyword"));
        assertEquals("3", intent.getStringExtra("Type"));

        // Each tap toggles the deal-type label: after one tap Enter sends "1", and a second tap
        // brings the first label back.
        map.findViewById(R.id.textview_type).performClick();
        assertEquals("房屋出售", text(R.id.textview_type));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("1", shadowOf(map).getNextStartedActivity().getStringExtra("Type"));
        map.findViewById(R.id.textview_type).performClick();
        assertEquals("房屋出租", text(R.id.textview_type));
    }
}
