/*
 * Checks only that MarkActivity inflates a layout whose first view is a TextView showing the app
 * name.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkActivityTest {

    @Test
    public void opensWithItsLayout() {
        MarkActivity mark = Robolectric.buildActivity(MarkActivity.class).setup().get();
        // The content frame holds the inflated layout as its child, and the text view is that
        // layout's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) mark.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) root.getChildAt(0);
        assertEquals(mark.getString(R.string.app_name), text.getText().toString());
    }
}
