/*
 * Shows the activity_mark layout and does nothing beyond inflating it.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.os.Bundle;

public class MarkActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark);
    }
}
