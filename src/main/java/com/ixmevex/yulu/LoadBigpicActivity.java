/*
 * Shows one image full screen, taken from the "url" intent extra, while a progress bar spins, and
 * closes on any touch. An AsyncTask does the loading off the UI thread. It opens http and https
 * strings with HttpURLConnection and treats any other string as a local file path. On the UI
 * thread it then sets the result as the view's background and hides the progress bar. An empty url
 * or a failed load leaves the bar showing until the user touches the screen.
 */
package com.ixmevex.yulu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixmevex.yaochen.R;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class LoadBigpicActivity extends Activity {
	ImageView imgView;
	ProgressBar pbar;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loadbigimg);
		String imgUrl = getIntent().getStringExtra("url");
		imgView = (ImageView) findViewById(R.id.bigImg);
		pbar = (ProgressBar) findViewById(R.id.proBar);
		// The ImageView is the task's single parameter; doInBackground reads it back as params[0].
		new AsyncViewTask(imgUrl,pbar).execute(imgView);
	}
	/**
	 * Any touch that reaches the activity finishes it, so tapping the picture dismisses it.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return super.onTouchEvent(event);
	}
	
	public class AsyncViewTask extends AsyncTask<View, Void, Drawable> {

		public AsyncViewTask(String urlString, ProgressBar pbar) {
			this.imgUrl = urlString;
			this.pbar = pbar;
			imageCache = new HashMap<String, SoftReference<Drawable>>();
		}
		String imgUrl;
		ProgressBar pbar;
		View mView;
		private HashMap<String, SoftReference<Drawable>> imageCache;

		/**
		 * Runs on a background thread and only fetches and decodes. It returns null for an empty
		 * url or on any exception, and a null result makes onPostExecute do nothing.
		 */
		protected Drawable doInBackground(View... params) {
			Drawable drawable = null;
			mView = params[0];
			if (!TextUtils.isEmpty(imgUrl)) {
				if (imageCache.containsKey(imgUrl)) {
					SoftReference<Drawable> cache = imageCache.get(imgUrl);
					drawable = cache.get();
					if (drawable != null)
						return drawable;
				}
				try {
					// Only http and https strings go over the network; anything else, such as a
					// path under the app's storage, is handed to Drawable.createFromPath.
					if (URLUtil.isHttpUrl(imgUrl) || URLUtil.isHttpsUrl(imgUrl)) {
						URL url = new URL(imgUrl);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setDoInput(true);
						conn.connect();
						InputStream is = conn.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						conn.disconnect();
						drawable = new BitmapDrawable(bitmap);
					} else {
						drawable = Drawable.createFromPath(imgUrl);
					}

					return drawable;

				} catch (Exception e) {
					return null;
				}

			}
			return null;
		}

		/**
		 * Runs on the UI thread, so the view and progress bar can be changed here; clearing mView
		 * drops the task's hold on the view.
		 */
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				mView.setBackgroundDrawable(result);
				pbar.setVisibility(View.GONE);
				mView = null;
			}
		}

	}
}
