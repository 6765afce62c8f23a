/*
 * Shows a bundled HTML page from the app's assets in a full-screen WebView. It then starts a
 * background thread that calls Util.requestServer, and the key map that call returns is discarded.
 */
package com.ixmevex.yulu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.ixmevex.yaochen.R;

public class UserDetailActivity extends Activity {
	WebView webView;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail);
		String url = "file:///android_asset/user.html";
		webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(url);
		// a network call: off the UI thread
		new Thread() {
			public void run() {
				Util.requestServer();
			}
		}.start();
	}
}
