/*
 * Replaces the feedback dialog's loading title once the WebView finishes a page, using the
 * activity's shared alert controller.
 */
package com.calnera.api.feedback;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class FeedbackWebViewClient extends WebViewClient {
	final FeedbackActivity activity;
	
	FeedbackWebViewClient(FeedbackActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void onPageFinished(WebView view, String url) {
        activity.mAlert.setTitle("Feedback");
    }
}
