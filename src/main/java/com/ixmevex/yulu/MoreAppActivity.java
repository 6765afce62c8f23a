package com.ixmevex.yulu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.ixmevex.yaochen.R;

/**
 * Shows the page of other apps packaged in the app assets.
 */
public class MoreAppActivity extends Activity {
	WebView webView;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail);
		webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/more_app.html");
	}
}
