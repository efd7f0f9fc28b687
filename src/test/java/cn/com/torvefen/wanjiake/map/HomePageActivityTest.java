/*
 * Tests for the home screen, with a fresh HomePageActivity built in setUp for every test.
 * searchFor taps a tab, types a keyword, presses Enter, and checks that ListActivity starts with
 * that keyword; the tab chosen decides the Type extra. The other tests cover the clear icon, the
 * menu items and buttons, the map call from the web page's JavaScript bridge, and the first back
 * press.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    private HomePageActivity home;

    @Before
    public void setUp() {
        TestSupport.initApp();
        home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
    }

    private void assertOpened(Class<?> screen) {
        // getNextStartedActivity takes intents in the order they started, so each check uses the
        // next launch.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private Intent searchFor(int tab, String keyword) {
        home.findViewById(tab).performClick();
        EditText edit = home.findViewById(R.id.edittext);
        edit.setText(keyword);
        // Only an ACTION_DOWN Enter is sent, and that alone starts the search.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(keyword, intent.getStringExtra("keyword"));
        return intent;
    }

    @Test
    public void enterSearchesWithTheTabsType() {
        // The first tab searches with Type "3" and the second with Type "1".
        assertEquals("3", searchFor(R.id.layout_text1, "joliette").getStringExtra("Type"));
        assertEquals("1", searchFor(R.id.layout_text2, "sorel").getStringExtra("Type"));
    }

    @Test
    public void clearIconEmptiesTheSearchField() {
        EditText edit = home.findViewById(R.id.edittext);
        edit.setText("joliette");
        home.findViewById(R.id.clear_edittext).performClick();
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void menuItemsAndButtonsOpenTheirScreens() {
        // views and screens are parallel: clicking views[i] must open screens[i].
        int[] views = {R.id.textview_item1, R.id.textview_item2, R.id.textview_item3, R.id.textview_item4,
                R.id.renthouse_item1, R.id.renthouse_item2, R.id.renthouse_item3};
        Class<?>[] screens = {MyBrokerActivity.class, MyLikeListActivity.class, SearchListActivity.class,
                HistoryListActivity.class, MapActivity.class, ListActivity.class, BrokerActivity.class};
        for (int i = 0; i < views.length; i++) {
            home.findViewById(views[i]).performClick();
            assertOpened(screens[i]);
        }
    }

    @Test
    public void webMapCallOpensMapSearch() {
        WebView webView = home.findViewById(R.id.webView);
        // The page's script reaches the bridge under the name "myObj", and the test calls it the
        // way that script would.
        HomePageActivity.JsBridge bridge =
                (HomePageActivity.JsBridge) shadowOf(webView).getJavascriptInterface("myObj");
        bridge.funFromAndroid("joliette");
        // The map screen starts only once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertOpened(MapActivity.class);
    }

    @Test
    public void oneBackPressAsksForAnother() {
        // One back press shows the toast and leaves the activity open; the second press is not
        // exercised.
        home.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }
}
