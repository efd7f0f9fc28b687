/*
 * Opens WebViewActivity with "url" and "title" extras and checks that the title is shown, the URL
 * is loaded, a progress bar follows the chrome client's progress callbacks, and the back arrow
 * finishes the activity.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String URL = "http://files.example/org/501.html";

    private WebViewActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", URL).putExtra("title", "Les Immeubles");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheTitleAndLoadsThePageWithItsProgressBar() {
        WebViewActivity activity = open();
        assertEquals("Les Immeubles", ((TextView) activity.findViewById(R.id.textview_title)).getText().toString());
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // The progress bar is expected as the WebView's first child view.
        ProgressBar bar = (ProgressBar) webView.getChildAt(0);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Progress is fed straight through the registered WebChromeClient, as the WebView would
        // report it.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        // At 40 the bar stays visible with that progress; at 100 it must be hidden with GONE.
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void backArrowCloses() {
        WebViewActivity activity = open();
        // Clicking the back arrow must finish the activity.
        activity.findViewById(R.id.btn_left_return).performClick();
        assertTrue(activity.isFinishing());
    }
}
