/*
 * Tests for the listing detail screen against the test server: the fields shown, the photo
 * indicator's width, the launches of the map and chart screens, calling the agent through the
 * runtime permission, the contact form for an agent with no phone, and the error for an unknown
 * listing. row fetches a listing's JSON the way the list screen receives it. open starts
 * DetailActivity with that row and waits until loading ends. submit fills in the contact form and
 * taps OK.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;


import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.initApp();
        TestSupport.useServer();
    }

    /** The listing's row as the List answer gives it. */
    private static String row(String id) throws Exception {
        // setDoOutput turns the request into a POST, and the form body asks for one page of 40
        // rows. The loop has no end test, so an id missing from those rows ends in the
        // JSONException that getJSONObject throws past the end of the array.
        HttpURLConnection c = (HttpURLConnection) new URL("http://listings-api.example/api/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("act=List&page_size=40".getBytes(StandardCharsets.UTF_8));
        JSONArray rows = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("data");
        for (int i = 0; ; i++) {
            if (rows.getJSONObject(i).getString("info_id").equals(id)) {
                return rows.getJSONObject(i).toString();
            }
        }
    }

    private static DetailActivity open(String id, String row) throws Exception {
        // The data extra may be null, as in unknownListing, and then the screen has only info_id
        // to go on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("info_id", id).putExtra("islike", false).putExtra("data", row);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Waits for either a filled title or any toast, so a server error also ends the wait
        // instead of blocking.
        TestSupport.waitFor(() -> text(detail, R.id.textview_title).length() > 0 || ShadowToast.shownToastCount() > 0);
        return detail;
    }

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * edittext holds the name and edittext2 the phone number.
     */
    private static void submit(View form, String name, String tel) {
        ((EditText) form.findViewById(R.id.edittext)).setText(name);
        ((EditText) form.findViewById(R.id.edittext2)).setText(tel);
        form.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void showsTheListingAndOpensMapAndCharts() throws Exception {
        DetailActivity detail = open("10002", row("10002"));
        // ids and texts are parallel arrays, and each text is matched literally, including the
        // Chinese labels and the newline after them.
        int[] ids = {R.id.textview_title, R.id.detail_item1, R.id.detail_item2, R.id.detail_item3, R.id.text_number,
                R.id.text_people, R.id.text_people_career, R.id.text_people_des, R.id.text_otype, R.id.text_btype,
                R.id.text_floor};
        String[] texts = {"331 Boulevard Manseau, Joliette, QC J6E 2B3", "售价\n$696000", "户型\n6床3卫", "面积\n3200 sqft",
                "编号:10102947", "Jean Gagnon", "Real Estate Broker", "Agence Immobilière Rive-Nord", "Triplex",
                "Triplex", "3"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(detail, ids[i]));
        }
        assertTrue(text(detail, R.id.text_des).startsWith("Solid triplex"));
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.view_pager)).getAdapter().getCount());
        // the indicator: one circle (2 radii of 3dp) per page, a radius apart
        View indicator = detail.findViewById(R.id.indicator);
        // Two pages give 2 circles of 6dp plus a 3dp gap, 15dp in all. At density 1.5 that is
        // 22.5px, rounded up to 23, plus the padding.
        indicator.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(indicator.getPaddingLeft() + indicator.getPaddingRight()
                + (int) Math.ceil(15 * detail.getResources().getDisplayMetrics().density), indicator.getMeasuredWidth());

        detail.findViewById(R.id.bottom_btn2).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), map.getComponent().getClassName());
        // The map opens as a web page whose URL carries info_id, and it is titled with the
        // listing's address.
        assertEquals("http://api.homelistings.example/api/map.php?action=info&info_id=10002", map.getStringExtra("url"));
        assertEquals(texts[0], map.getStringExtra("title"));

        detail.findViewById(R.id.detail_item4).performClick();
        Intent charts = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), charts.getComponent().getClassName());
        // The chart extra holds ten tables, one for each ChartActivity page.
        assertEquals(10, new JSONArray(charts.getStringExtra("data")).length());
    }

    @Test
    public void callingTheAgentNeedsThePermissionThenDials() throws Exception {
        DetailActivity detail = open("10002", row("10002"));
        // Without the CALL_PHONE permission, the tap first shows a dialog, and its positive button
        // then asks for the permission.
        detail.findViewById(R.id.text_people_phone).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("电话不可用", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(detail).getNextStartedActivity().getAction());
        // Empty result arrays count as a denial, and a toast asks the user to turn the permission
        // on.
        detail.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals("请开启权限", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so the call intent starts with the
        // agent's number.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertEquals("tel:450555-1037", shadowOf(detail).getNextStartedActivity().getDataString());
        // The bottom button dials the same number by ACTION_DIAL, without the dialog.
        detail.findViewById(R.id.bottom_btn1).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:450555-1037", dial.getDataString());
    }

    @Test
    public void agentWithoutPhoneGetsTheContactForm() throws Exception {
        // Listing 10005's agent has no phone, so the phone tap opens the contact popup instead of
        // a dialog.
        DetailActivity detail = open("10005", row("10005"));
        detail.findViewById(R.id.text_people_phone).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // An empty phone number is rejected on the spot with text_tip1, and the popup stays open.
        submit(popup.getContentView(), "Marie", "");
        assertEquals(detail.getString(R.string.text_tip1), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        // a blank number passes the form's check: the server's own message shows
        submit(popup.getContentView(), "Marie", " ");
        assertFalse(popup.isShowing());
        // The server's reply comes later than the tap, hence the wait on the toast text.
        TestSupport.waitFor(() -> "请填写您的电话".equals(ShadowToast.getTextOfLatestToast()));

        // The bottom button opens the same form for this agent; a real number posts it and
        // text_postok is shown.
        detail.findViewById(R.id.bottom_btn1).performClick();
        submit(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Marie", "450 555 0000");
        TestSupport.waitFor(() -> detail.getString(R.string.text_postok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unknownListingShowsTheServerError() throws Exception {
        // There is no row to show and the server knows no listing 99999, so the only result is the
        // error_server toast.
        DetailActivity detail = open("99999", null);
        assertEquals(detail.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
    }
}
