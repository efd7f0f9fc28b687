/*
 * Robolectric tests of BrokerActivity's search form and its two tabs. Each test builds the
 * activity with setup() and idles the main looper so fragment transactions commit. It then acts
 * through clicks and tears the controller down at the end. Fragments are looked up by tag, so the
 * tags here must match the ones the activity uses when it adds them.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import cn.com.torvefen.wanjiake.map.fragment.HouseSaleFragment;
import cn.com.torvefen.wanjiake.map.fragment.MyBrokerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrokerActivityTest {

    /**
     * Returns null while no fragment with that tag has been added.
     */
    private static Fragment tagged(BrokerActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void tap(BrokerActivity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work a click posts, such as a fragment transaction, before the test inspects
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formButtonOpensBrokerListWithTheNames() {
        ActivityController<BrokerActivity> c = Robolectric.buildActivity(BrokerActivity.class).setup();
        BrokerActivity broker = c.get();
        // Lets the first fragment transaction finish before the fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) broker.findViewById(R.id.edittext_1)).setText("Marie");
        ((EditText) broker.findViewById(R.id.edittext_2)).setText("Tremblay");
        ((EditText) broker.findViewById(R.id.edittext_5)).setText("Rive-Nord");
        broker.findViewById(R.id.textview_btn).performClick();
        // The shadow records the started intent instead of launching the activity.
        Intent intent = shadowOf(broker).getNextStartedActivity();
        assertEquals(BrokerListActivity.class.getName(), intent.getComponent().getClassName());
        // Fields 1, 2 and 5 travel as the extras FirstName, LastName and Organization.
        assertEquals("Marie", intent.getStringExtra("FirstName"));
        assertEquals("Tremblay", intent.getStringExtra("LastName"));
        assertEquals("Rive-Nord", intent.getStringExtra("Organization"));
        // Destroying the activity keeps its fragments and views from outliving the test.
        c.pause().stop().destroy();
    }

    @Test
    public void tabsSwitchBetweenFormAndHouses() {
        ActivityController<BrokerActivity> c = Robolectric.buildActivity(BrokerActivity.class).setup();
        BrokerActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment form = tagged(a, "MyBrokerFragment");
        assertTrue(form instanceof MyBrokerFragment);
        // The form's root view sits directly in the fragment_center container.
        assertSame(a.findViewById(R.id.fragment_center), form.getView().getParent());
        assertTrue(form.isVisible());

        tap(a, R.id.layout_text2);
        Fragment houses = tagged(a, "HouseSaleFragment");
        assertTrue(houses instanceof HouseSaleFragment);
        assertTrue(houses.isVisible());
        // Switching tabs hides the other fragment rather than removing it, so the same form
        // instance is checked again after switching back.
        assertTrue(form.isHidden());
        assertEquals(View.VISIBLE, a.findViewById(R.id.line2).getVisibility());
        // line1 and line2 mark the active tab: the chosen one is VISIBLE and the other INVISIBLE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.line1).getVisibility());

        tap(a, R.id.layout_text1);
        assertTrue(form.isVisible());
        assertTrue(houses.isHidden());
        assertEquals(View.VISIBLE, a.findViewById(R.id.line1).getVisibility());

        tap(a, R.id.layout_text2);
        assertTrue(houses.isVisible());
        assertTrue(form.isHidden());

        // Recreation restores fragments from saved state; finding exactly one form afterwards
        // shows the activity does not add a second one.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int forms = 0;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            forms += f instanceof MyBrokerFragment ? 1 : 0;
        }
        assertEquals(1, forms);
        c.pause().stop().destroy();
    }
}
