/*
 * Shows a web page under a title bar. The page address comes from the starting intent's "url"
 * extra and the title text from its "title" extra. The return button just finishes the activity.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.view.ProgressWebView;

public class WebViewActivity extends Activity{
	ProgressWebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		findViewById(R.id.btn_left_return).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView textView = (TextView) findViewById(R.id.textview_title);
		webView = (ProgressWebView) findViewById(R.id.webView);
		textView.setText(getIntent().getStringExtra("title"));
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
