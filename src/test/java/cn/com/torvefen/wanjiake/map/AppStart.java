/*
 * Runs the launcher activity under Robolectric and prints what the user would see. start waits in
 * TestSupport.waitFor until StartActivity finishes or shows a toast. If it finished, start follows
 * it to the next activity, and print then walks that window's view tree depth first.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (not a test: surefire runs it only when named, see README): starts the app
 * from its launcher entry against the stub server, waits for the version answer and prints the
 * screen it reached with that screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Set before the activity is built, because setup() runs its lifecycle and it may send
        // requests right away.
        TestSupport.useServer();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start, resume and becoming visible.
        final StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // Either event ends the wait: finishing means the app moved on, and a toast means it
        // stayed with a message.
        TestSupport.waitFor(() -> start.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        // TestSupport.next takes the finished activity and returns the screen it started.
        Activity screen = start.isFinishing() ? TestSupport.next(start) : start;
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        print(screen.getWindow().getDecorView());
    }

    private void print(View view) {
        // Views that are hidden or gone are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in brackets, e.g. [Phone]. Other empty TextViews
            // give an empty string and are skipped below.
            String shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText().toString() : "[" + text.getHint() + "]";
            if (shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
