/*
 * Adds an absolutely positioned ProgressBar as a child of the WebView and drives it from load
 * progress. The chrome client updates or hides the bar. The view client keeps navigation in this
 * view. onScrollChanged moves the bar by the scroll offset.
 */
package cn.com.torvefen.wanjiake.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * A WebView with a thin progress bar along its top that hides once the page has loaded. Links
 * open inside it.
 */
public class ProgressWebView extends WebView {
	private ProgressBar progressBar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// Three density-independent pixels, e.g. 6 px at density 2.
		int height = (int) (3 * getResources().getDisplayMetrics().density);
		// WebView's AbsoluteLayout params: full width, the given height, at x 0 and y 0.
		progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
		addView(progressBar);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar shows again whenever a new load reports progress below 100.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 在本控件内打开链接
				return false;
			}
		});
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Keep the bar at the top of the visible page.
		LayoutParams lp = (LayoutParams) progressBar.getLayoutParams();
		// Child positions are in content coordinates, so copying the scroll offset pins the bar to
		// the visible top-left.
		lp.x = l;
		lp.y = t;
		progressBar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
