/*
 * Robolectric tests of the broker search results screen against the stub server. start builds the
 * screen from the form's three extras, and search also waits until rows arrive. row asks the
 * adapter for a fresh view, so tests can read a row's texts and click its children. The tests
 * cover result counts, paging, dialing with and without CALL_PHONE, the contact form for brokers
 * without a phone, and the message shown when no server answers.
 */
package cn.com.torvefen.wanjiake.map;

import static cn.com.torvefen.wanjiake.map.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrokerListActivityTest {

    /** The list screen with the extras the broker form sends. */
    private static BrokerListActivity start(String first, String last, String org) {
        // Empty strings leave a field unfiltered, which the empty search test relies on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrokerListActivity.class)
                .putExtra("FirstName", first).putExtra("LastName", last).putExtra("Organization", org);
        return Robolectric.buildActivity(BrokerListActivity.class, intent).setup().get();
    }

    private static BrokerListActivity search(String first, String last, String org) throws Exception {
        BrokerListActivity a = start(first, last, org);
        // Results load asynchronously; the wait ends once the adapter holds at least one row.
        TestSupport.waitFor(() -> list(a).getCount() > 0);
        return a;
    }

    private static ListView list(BrokerListActivity a) {
        return a.findViewById(R.id.listView);
    }

    private static View row(BrokerListActivity a, int position) {
        // With no recycled view, getView binds a fresh row; binding the last loaded row also
        // starts loading the next page, which the paging test counts through dialogs.
        return list(a).getAdapter().getView(position, null, list(a));
    }

    @Test
    public void nameSearchListsBrokersAndRowOpensDetail() throws Exception {
        TestSupport.useServer();
        BrokerListActivity a = search("marie", "", "");
        // The name filter matches two brokers, and the header states the total.
        assertEquals(2, list(a).getCount());
        assertEquals("共检索到2个经纪人信息", text(a.getWindow().getDecorView(), R.id.textview_top));
        View row = row(a, 0);
        assertEquals("Marie Tremblay", text(row, R.id.text_people));
        assertEquals("Residential Real Estate Broker", text(row, R.id.text_people_career));
        assertEquals("Agence Immobilière Rive-Nord", text(row, R.id.text_people_des));
        assertEquals("450 555-1000", text(row, R.id.text_people_phone));
        // Clicking a row starts BrokerDetailActivity with that broker serialized as JSON in the
        // data extra.
        list(a).performItemClick(row, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(BrokerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2001", new JSONObject(detail.getStringExtra("data")).getString("IndividualID"));
    }

    @Test
    public void emptyFieldsLoadTwentyThenTheRestAtTheLastRow() throws Exception {
        TestSupport.useServer();
        BrokerListActivity a = search("", "", "");
        // The first page holds 20 rows, while the header already shows the server's total of 24.
        assertEquals(20, list(a).getCount());
        assertEquals("共检索到24个经纪人信息", text(a.getWindow().getDecorView(), R.id.textview_top));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Row 18 is not the last loaded row, so binding it shows no loading dialog.
        row(a, 18);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        row(a, 19);
        // Binding the last row twice adds only one dialog, so no second request starts while one
        // is pending.
        row(a, 19);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // The last four rows are appended after the first twenty rather than replacing them.
        TestSupport.waitFor(() -> list(a).getCount() == 24);
        assertEquals("Pierre Fortin", text(row(a, 20), R.id.text_people));
        dialogs = ShadowDialog.getShownDialogs().size();
        // Once all 24 rows are loaded, reaching the last one starts no further request.
        row(a, 23);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void phoneDialsOrAsksForCallPermission() throws Exception {
        TestSupport.useServer();
        BrokerListActivity a = search("marie", "tremblay", "");
        View phone = row(a, 0).findViewById(R.id.text_people_phone);
        phone.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("电话不可用", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Without the permission, the explaining dialog's positive button requests CALL_PHONE.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(204, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result shows the hint toast and dials nothing.
        a.onRequestPermissionsResult(204, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("请开启权限", ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, the click dials directly with no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:450555-1000", dial.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        phone.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomePageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void brokerWithoutPhoneLeavesContactDetails() throws Exception {
        TestSupport.useServer();
        BrokerListActivity a = search("", "gauthier", "rive");
        View phone = row(a, 0).findViewById(R.id.text_people_phone);
        // Rows for brokers without a phone show text_phonebtn in place of a number.
        assertEquals(a.getString(R.string.text_phonebtn), ((TextView) phone).getText().toString());
        phone.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        content.findViewById(R.id.btn_ok).performClick();
        // An empty form is refused with text_tip1, and so is a form with only a name.
        assertEquals(a.getString(R.string.text_tip1), ShadowToast.getTextOfLatestToast());
        ((EditText) content.findViewById(R.id.edittext)).setText("Paul");
        // Clears the earlier toast, so the next assertion proves that a new one was shown.
        ShadowToast.reset();
        content.findViewById(R.id.btn_ok).performClick();
        assertEquals(a.getString(R.string.text_tip1), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        ((EditText) content.findViewById(R.id.edittext2)).setText("450 555 9999");
        content.findViewById(R.id.btn_ok).performClick();
        // A complete form closes the popup before the post finishes.
        assertFalse(popup.isShowing());
        TestSupport.waitFor(() -> a.getString(R.string.text_postok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverDownShowsTheErrorText() throws Exception {
        // Binding port 0 gets a free port, and closing it leaves a port that refuses connections.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // Requests are routed to that closed port, so Volley reports a NoConnectionError, which
        // ErrorMessages turns into error_no_connection.
        TestSupport.useProxy(closed.getLocalPort());
        BrokerListActivity a = start("", "", "");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        // On failure the loading dialog is dismissed and the list stays empty.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list(a).getCount());
    }
}
