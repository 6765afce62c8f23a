/*
 * Shows a feedback page inside an alert-styled window. onCreate builds the dialog frame around a
 * WebView titled "loading..." and asks CacheManager to fetch the page named by the intent extra
 * extra_web_feedback_url. The fetch answers through one of the two onResponse overloads. On
 * success the response is read as a content Uri into a string and loaded into the WebView, after
 * which FeedbackWebViewClient swaps the title. The activity itself serves as the DialogInterface,
 * so cancel and dismiss close it.
 */
package com.calnera.api.feedback;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.android.internal.app.AlertController;
import com.calnera.api.Constants;
import com.calnera.api.cache.CacheManager;
import com.calnera.api.cache.DataFormat;
import com.calnera.api.cache.ResourceRequest;
import com.calnera.api.cache.ResponseListener;
import com.calnera.api.response.ErrorResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FeedbackActivity extends Activity implements
		DialogInterface, Constants, ResponseListener {

	AlertController mAlert;
	
	private WebView 		mWebView;
	private CacheManager	mRequestManager;

	private AlertController.AlertParams mAlertParams;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAlert = AlertController.create(this, this, getWindow());
        
        mAlertParams = new AlertController.AlertParams(this);
        
        mWebView = new WebView(this);
        mWebView.setWebViewClient(new FeedbackWebViewClient(this));
        
        mAlertParams.mTitle = "loading...";
        mAlertParams.mView = mWebView;
        mAlertParams.mForceInverseBackground = true;
        
        this.mAlertParams.apply(mAlert);
        
        // installContent builds the window from the controller, so the params are applied to it
        // first.
        this.mAlert.installContent();
        
        mRequestManager = CacheManager.getInstance(this);
        String url = this.getIntent().getStringExtra("extra_web_feedback_url");
        ResourceRequest request = new ResourceRequest(DataFormat.raw, url, 3, null, null);
        // Action id 0; the result is delivered to one of this activity's onResponse overloads.
        mRequestManager.fetch(0, request, this);
	}
	
	@Override
	public void cancel() {
        finish();
	}

	@Override
	public void dismiss() {
        // Guards against finishing twice when dismiss follows cancel or another finish.
        if (!isFinishing()) {
        	finish();
        }
	}

	@Override
	public void onResponse(int actionId, ResourceRequest request, ErrorResponse errorResponse) {
		// A failed fetch only writes a log line; nothing is loaded into the WebView.
		Log.d("eoeSDK", "Fetch web feedback page failed");
	}

	@Override
	public void onResponse(int actionId, ResourceRequest request, Object response) {
		Log.d("eoeSDK", "Fetch web feedback page success");

		StringBuilder html = new StringBuilder(2048);
		int charsRead;
		
		char[] charBuffer = new char[2048];
		InputStream is = null;
		InputStreamReader isr = null;
		try {
			// The response is expected to be a Uri to the fetched content; any other type fails
			// the cast and lands in the catch below.
			Uri webFeedbackUri = (Uri)response;
			is = getContentResolver().openInputStream(webFeedbackUri);
			isr = new InputStreamReader(is);

			// Reads 2048-char chunks until read returns -1, decoding with the platform default
			// charset. Appending only charsRead chars keeps a short final chunk from adding stale
			// buffer contents.
			while ((charsRead = isr.read(charBuffer)) >= 0) {
				html.append(charBuffer, 0, charsRead);
			}
			
            // Once this page finishes loading, FeedbackWebViewClient replaces the loading title.
            mWebView.loadDataWithBaseURL(null, html.toString(), null, "utf-8", null);
           
            mAlertParams.mView = mWebView;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the reader also closes the wrapped stream. The second close catches
			// Throwable so a null stream, left null when opening failed, does not escape.
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException ignored) {
				}
			}
			try {
				is.close();
			} catch (Throwable ignored) { }
		}
	}
}
