/*
 * Robolectric tests of the broker detail screen, reached the way a user reaches it. open searches
 * in BrokerListActivity against the stub server, clicks the first row and follows the started
 * intent with TestSupport.next. The tests check the shown texts and the saved-broker toggle in
 * AgentStore. They also cover the call permission flow, the contact form for brokers without a
 * phone, and the links to the company website and listings.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.util.AgentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrokerDetailActivityTest {

    /** The detail screen as the broker list opens it for the first broker found. */
    private static BrokerDetailActivity open(String first, String last, String org) throws Exception {
        // Must be set before the list activity is built, since its search goes to the configured
        // server.
        TestSupport.useServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrokerListActivity.class)
                .putExtra("FirstName", first).putExtra("LastName", last).putExtra("Organization", org);
        BrokerListActivity brokers = Robolectric.buildActivity(BrokerListActivity.class, intent).setup().get();
        ListView list = brokers.findViewById(R.id.listView);
        // Results arrive asynchronously; waiting for rows keeps the click from landing on an empty
        // list.
        TestSupport.waitFor(() -> list.getCount() > 0);
        // Clicks position 0 with a row view built by the adapter, as a real tap would supply.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The started detail intent carries the chosen broker as JSON in the data extra, which the
        // store test compares against.
        return TestSupport.next(brokers);
    }

    private static String text(BrokerDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBrokerAndAddsOrRemovesIt() throws Exception {
        BrokerDetailActivity a = open("marie", "tremblay", "");
        // The title and the name field both show first and last name joined by a space.
        assertEquals("Marie Tremblay", text(a, R.id.textview_title));
        assertEquals("Marie Tremblay", text(a, R.id.text_people));
        assertEquals("Residential Real Estate Broker", text(a, R.id.text_people_career));
        assertEquals("450 555-1000", text(a, R.id.text_people_phone));
        assertEquals("Agence Immobilière Rive-Nord", text(a, R.id.text_company));
        assertEquals("455 Boulevard Manseau, Joliette, QC J6E 3E8", text(a, R.id.text_company_del));
        assertEquals("450 555-0100", text(a, R.id.text_company_phone));

        // Opens the same store the activity writes, named BrokerHistoryUtil and keyed by broker
        // id.
        AgentStore store = new AgentStore(RuntimeEnvironment.getApplication(), "BrokerHistoryUtil");
        assertEquals("添加到我的经纪人", text(a, R.id.text_people_del));
        a.findViewById(R.id.text_people_del).performClick();
        // Adding saves the whole data extra under the broker's IndividualID.
        assertEquals(a.getIntent().getStringExtra("data"), store.getValue("2001"));
        assertEquals("从我的经纪人中删除", text(a, R.id.text_people_del));
        // A new instance reads the store when it starts, so the saved state persists after leaving
        // the screen.
        BrokerDetailActivity again = Robolectric.buildActivity(BrokerDetailActivity.class, a.getIntent()).setup().get();
        assertEquals("从我的经纪人中删除", text(again, R.id.text_people_del));
        a.findViewById(R.id.text_people_del).performClick();
        // A second click removes the entry, so the same button adds and removes.
        assertNull(store.getValue("2001"));
        assertEquals("添加到我的经纪人", text(a, R.id.text_people_del));
    }

    @Test
    public void callAsksForPermissionThenDials() throws Exception {
        BrokerDetailActivity a = open("marie", "tremblay", "");
        a.findViewById(R.id.text_people_phone).performClick();
        // Without CALL_PHONE granted, the click first shows an explaining dialog, and its positive
        // button leads to the permission request.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("电话不可用", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request is made from posted work, so the looper is idled before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        // 204 is the request code the activity uses for the call permission.
        assertEquals(204, shadowOf(a).getLastRequestedPermission().requestCode);
        // An empty result, as from a cancelled request, counts as a refusal and shows the hint
        // toast.
        a.onRequestPermissionsResult(204, new String[0], new int[0]);
        assertEquals("请开启权限", ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(204, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The space is removed from the displayed number before it goes into the tel: URI, while
        // the hyphen is kept.
        assertEquals("tel:450555-1000", dial.getDataString());
    }

    @Test
    public void brokerWithoutPhoneLeavesContactDetails() throws Exception {
        BrokerDetailActivity a = open("", "boucher", "");
        // With no phone on record, both phone fields show the leave-details label instead of a
        // number.
        assertEquals("留下联系方式", text(a, R.id.text_people_phone));
        assertEquals("留下联系方式", text(a, R.id.text_company_phone));
        a.findViewById(R.id.text_people_phone).performClick();
        // The click opens a popup form rather than a dialog; its content view holds the fields.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.btn_ok).performClick();
        // Submitting with empty fields shows text_tip1 and sends nothing.
        assertEquals(a.getString(R.string.text_tip1), ShadowToast.getTextOfLatestToast());
        ((EditText) popup.findViewById(R.id.edittext)).setText("Paul");
        ((EditText) popup.findViewById(R.id.edittext2)).setText("450 555 9999");
        popup.findViewById(R.id.btn_ok).performClick();
        // The form is posted to the stub server, so success shows only when the text_postok toast
        // appears.
        TestSupport.waitFor(() -> a.getString(R.string.text_postok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void companyWebsiteAndListingsOpenTheirScreens() throws Exception {
        BrokerDetailActivity a = open("marie", "tremblay", "");
        // The website link opens WebViewActivity with the page URL and the company name as title.
        a.findViewById(R.id.text_company_page).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://files.example/org/501.html", web.getStringExtra("url"));
        assertEquals("Agence Immobilière Rive-Nord", web.getStringExtra("title"));

        a.findViewById(R.id.text_company_list).performClick();
        Intent houses = shadowOf(a).getNextStartedActivity();
        assertEquals(HouseListActivity.class.getName(), houses.getComponent().getClassName());
        // The listings screen receives both the broker's id and the company's id.
        assertEquals("2001", houses.getStringExtra("IndividualID"));
        assertEquals("501", houses.getStringExtra("OrganizationID"));
        assertEquals("Agence Immobilière Rive-Nord", houses.getStringExtra("title"));

        // For a broker whose company has no website, the link is hidden entirely.
        BrokerDetailActivity noSite = open("marie", "", "lanaud");
        assertEquals(View.GONE, noSite.findViewById(R.id.text_company_page).getVisibility());
    }
}
