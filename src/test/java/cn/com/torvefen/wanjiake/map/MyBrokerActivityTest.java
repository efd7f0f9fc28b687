/*
 * Fills "my brokers" by searching in BrokerListActivity and adding each found broker from its
 * detail screen. It then checks that MyBrokerActivity lists both and that tapping a row reopens
 * the detail with the stored data. The second test covers the empty state: a single disabled
 * header showing text_nodata.
 */
package cn.com.torvefen.wanjiake.map;

import static cn.com.torvefen.wanjiake.map.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.util.AgentStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBrokerActivityTest {

    @Test
    public void addedBrokersShowAndRowOpensTheirDetail() throws Exception {
        TestSupport.useServer();
        // Searches by first name only, with the other fields as empty strings; the server returns
        // two brokers.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), BrokerListActivity.class)
                .putExtra("FirstName", "marie").putExtra("LastName", "").putExtra("Organization", "");
        BrokerListActivity brokers = Robolectric.buildActivity(BrokerListActivity.class, search).setup().get();
        ListView found = brokers.findViewById(R.id.listView);
        TestSupport.waitFor(() -> found.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            found.performItemClick(found.getAdapter().getView(i, null, found), i, i);
            BrokerDetailActivity detail = TestSupport.next(brokers);
            // On a broker not yet stored this control adds the broker; once stored it carries the
            // delete label asserted at the end.
            detail.findViewById(R.id.text_people_del).performClick();
        }

        MyBrokerActivity mine = Robolectric.buildActivity(MyBrokerActivity.class).setup().get();
        assertEquals("我的经纪人", text(mine.getWindow().getDecorView(), R.id.textview_title));
        ListView list = mine.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // Rows are mapped from name to position because the store does not fix their order.
        Map<String, Integer> rows = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            rows.put(text(list.getAdapter().getView(i, null, list), R.id.text_people), i);
        }
        assertEquals(Set.of("Marie Tremblay", "Marie-Ève Bélanger"), rows.keySet());
        View eve = list.getAdapter().getView(rows.get("Marie-Ève Bélanger"), null, list);
        assertEquals("Courtier immobilier résidentiel", text(eve, R.id.text_people_career));
        assertEquals("Groupe Lanaudière Immobilier", text(eve, R.id.text_people_des));

        int pos = rows.get("Marie Tremblay");
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        BrokerDetailActivity detail = TestSupport.next(mine);
        // The detail gets exactly the string AgentStore keeps under key "2001".
        assertEquals(new AgentStore(mine, "BrokerHistoryUtil").getValue("2001"), detail.getIntent().getStringExtra("data"));
        assertEquals("Marie Tremblay", text(detail.getWindow().getDecorView(), R.id.text_people));
        assertEquals("从我的经纪人中删除", text(detail.getWindow().getDecorView(), R.id.text_people_del));
    }

    @Test
    public void noStoredBrokersShowsTheNoDataText() {
        MyBrokerActivity mine = Robolectric.buildActivity(MyBrokerActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.listView);
        // With nothing stored, the only entry is the header, and it cannot be clicked.
        assertEquals(1, list.getCount());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals(mine.getString(R.string.text_nodata), ((TextView) header).getText().toString());
        assertFalse(list.getAdapter().isEnabled(0));
    }
}
