/*
 * Helpers for screens that show remote images and emotion icons. An instance caches downloaded
 * pictures as PNG files in the app's private files directory: loadDrawable serves a cached file at
 * once, or downloads on a new thread through loadImageFromUrl and returns the result to a callback
 * through a Handler. The static helpers stand alone. They check connectivity, format dates and
 * fetch a four-key map from a server. They also turn bracketed phrases in text into image spans
 * using emotionMap, and fetch an emotion list whose "url" entries downloadEmotions saves into the
 * cache directory. All network helpers block and are meant for background threads.
 */
package com.ixmevex.yulu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.ixmevex.yaochen.R;
import com.ixmevex.yulu.cache.CacheFiles;
import com.ixmevex.yulu.cache.UserConstant;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Util implements UserConstant{
	Bitmap bitmap;
	String filePath;
	CacheFiles cacheFiles;
	File cacheFile;
	Context context;
	/**
	 * Resolves the private files directory once; loadDrawable and loadImageFromUrl both build
	 * cache paths from filePath.
	 */
	public Util(Context context){
		this.context = context;
		cacheFile = context.getFilesDir();
		filePath = cacheFile.getPath();
		cacheFiles = new CacheFiles(context);
	}
	
	/**
	 * Returns a drawable right away only when the cached file exists and decodes; otherwise it
	 * returns null and later passes the result to imageCallback. The no-argument Handler binds to
	 * the calling thread's Looper, so call this from a thread that has one, such as the UI thread,
	 * where imageLoaded then runs.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback){
		final String fileName = imageUrl.substring(imageUrl.lastIndexOf("/"));
		File file = new File(filePath+"/"+fileName);
		if(file.exists()){
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					return Drawable.createFromStream(in, fileName);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// A read failure falls through to the download path below instead of returning.
				e.printStackTrace();
			}
		}
		final Handler handler = new Handler() { 
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl); 
			} 	
		};
		new Thread() { 
			public void run() {
				Drawable drawable = null;
				if(isNetworkAvailable(context)){
					drawable = loadImageFromUrl(imageUrl,fileName);
				}
				// With no network, or when the download fails, the callback still gets a drawable:
				// the ic_def_app resource.
				if(drawable == null){
					drawable = context.getResources().getDrawable(R.drawable.ic_def_app);
				}
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}
	
	/**
	 * Blocking, so run it off the UI thread. Returns null for a non-200 status or any exception.
	 * The PNG copy is written only when nothing exists at the path yet, so an existing cached file
	 * is never overwritten.
	 */
	public Drawable loadImageFromUrl(String imgUrl, String fileName) {
		Drawable d = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(imgUrl);
		HttpResponse response = null;
		try {
			response = httpClient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream stream = response.getEntity().getContent();
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				String path = filePath + "/"+fileName;
				File file = new File(path);
				if(!file.exists()){
					FileOutputStream fos = new FileOutputStream(new File(path));
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					bos.flush();
					bos.close();
				}
				d = new BitmapDrawable(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}
	
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
	
	
	/**
	 * True as soon as any reported network is CONNECTED; false when the service can't be obtained
	 * or none is connected.
	 */
	public static boolean isNetworkAvailable(Context context) { 
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (connectivityManager == null) { 
			Log.w("ShowMr", "Couldn't get connectivity manager"); 
		} else { 
			NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo(); 
			if (networkInfos != null) { 
				for (int i = 0; i < networkInfos.length; i++) { 
					if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) { 
						return true;//网络连接 
					} 
				} 
			} 
		} 
		return false; 
	} 
	
	/**
	 * Builds a new formatter on each call, so callers on different threads never share a
	 * SimpleDateFormat instance.
	 */
	public static String parseDate(Date date,String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	/**
	 * Blocking; returns an empty map for a non-200 status or any failure. Keys are copied in
	 * order, so if a later field is missing, getString throws and the map keeps only the keys read
	 * before it.
	 */
	public static HashMap<String,String> requestServer(){
		String url = "https://ws.keyserver.example/weibo/keys?catelog=a";
		HashMap<String,String> map = new HashMap<String, String>();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response = null;
		try {
			response = httpClient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream stream = response.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				StringBuffer buf = new StringBuffer();
				String line;
				while(null!=(line=br.readLine())){
					buf.append(line).append("\n");
				}
				JSONObject jsonObject = new JSONObject(buf.toString());
				map.put("app_key", jsonObject.getString("app_key"));
				map.put("app_secret", jsonObject.getString("app_secret"));
				map.put("token", jsonObject.getString("token"));
				map.put("token_secret", jsonObject.getString("token_secret"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	/**
	 * Keys include their square brackets, because getEmotionToString looks up whole bracketed
	 * substrings.
	 */
	static HashMap<String,Integer> emotionMap = null;
	static{
		emotionMap = new HashMap<String, Integer>();

		emotionMap.put("[呵呵]", R.drawable.smile);
		emotionMap.put("[嘻嘻]", R.drawable.tooth);
		emotionMap.put("[哈哈]", R.drawable.laugh);
		emotionMap.put("[爱你]", R.drawable.love);
		emotionMap.put("[晕]", R.drawable.dizzy);
		emotionMap.put("[泪]", R.drawable.sad);
		emotionMap.put("[馋嘴]", R.drawable.cz_org);
		emotionMap.put("[抓狂]", R.drawable.crazy);
		emotionMap.put("[哼]", R.drawable.hate);
		emotionMap.put("[抱抱]", R.drawable.bb_org);
		emotionMap.put("[可爱]", R.drawable.tz_org);
		emotionMap.put("[怒]", R.drawable.angry);
		emotionMap.put("[汗]", R.drawable.sweat);
		emotionMap.put("[困]", R.drawable.sleepy);
		emotionMap.put("[害羞]", R.drawable.shame_org);
		emotionMap.put("[睡觉]", R.drawable.sleepy_org);
		emotionMap.put("[钱]", R.drawable.money_org);
		emotionMap.put("[偷笑]", R.drawable.hei_org);
		emotionMap.put("[酷]", R.drawable.cool_org);
		emotionMap.put("[衰]", R.drawable.cry);
		emotionMap.put("[吃惊]", R.drawable.cj_org);
		emotionMap.put("[闭嘴]", R.drawable.bz_org);
		emotionMap.put("[鄙视]", R.drawable.bs2_org);
		emotionMap.put("[挖鼻屎]", R.drawable.kbs_org);
		emotionMap.put("[花心]", R.drawable.hs_org);
		emotionMap.put("[鼓掌]", R.drawable.gz_org);
		emotionMap.put("[失望]", R.drawable.sw_org);
		emotionMap.put("[思考]", R.drawable.sk_org);
		emotionMap.put("[生病]", R.drawable.sb_org);
		emotionMap.put("[亲亲]", R.drawable.qq_org);
		emotionMap.put("[怒骂]", R.drawable.nm_org);
		emotionMap.put("[太开心]", R.drawable.mb_org);
		emotionMap.put("[右哼哼]", R.drawable.yhh_org);
		emotionMap.put("[左哼哼]", R.drawable.zhh_org);
		emotionMap.put("[嘘]", R.drawable.x_org);
		emotionMap.put("[吐]", R.drawable.t_org);
		emotionMap.put("[打哈气]", R.drawable.k_org);
		emotionMap.put("[顶]", R.drawable.d_org);
		emotionMap.put("[疑问]", R.drawable.yw_org);
		emotionMap.put("[握手]", R.drawable.ws_org);
		emotionMap.put("[耶]", R.drawable.ye_org);
		emotionMap.put("[赞]", R.drawable.z2_org);
		emotionMap.put("[太阳]", R.drawable.sun);
		emotionMap.put("[围观]", R.drawable.wg_org);
		emotionMap.put("[猪头]", R.drawable.pig);
	}
	/**
	 * Puts an ImageSpan over each '[...]' pair whose text is a key of emotionMap, and leaves
	 * unknown phrases as plain text. Example: for 'a[呵呵]b', start becomes 1 and end becomes 4,
	 * '[呵呵]' matches, and the span covers 1 to 5. Then start=4, i=4 and end=5, and the next pass
	 * finds no further '[' and stops.
	 */
	public static SpannableString getEmotionToString(Context context,String input) {
		SpannableString ss = new SpannableString(input);
		int start = 0;
		int end = 0;
		for(int i = 0;i<input.length();i++){
			// A '[' at or after start and a ']' after it must both exist; otherwise i is set to
			// the length, which ends the loop.
			if(input.indexOf("[",start)!=-1 && input.indexOf("]",Math.max(end, input.indexOf("[",start)))!=-1){
				start=input.indexOf("[",start);
				// the closing bracket must not come before the opening one
				end=input.indexOf("]",Math.max(end, start));
				
				String phrase = input.substring(start,end+1);
				if(emotionMap.containsKey(phrase)){
					int id = emotionMap.get(phrase);
					Drawable drawable = context.getResources().getDrawable(id);
					if (drawable != null) {
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
						ss.setSpan(span, start, end+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				// The next search starts from the closing bracket, and end++ moves the next ']'
				// search past it; i jumps ahead, so the loop counter serves only as an exit.
				start = end;
				i = end;
				end++;
			}else{
				i = input.length();
			}
		}
		return ss;
	}
	/**
	 * Starts one thread per entry. Each entry needs a "url" key, as built by getEmotions.
	 */
	public static void downloadEmotions(final Context context,final ArrayList<HashMap<String,String>> list){
		for(int i = 0;i<list.size();i++){
			final String url = list.get(i).get("url");
			final String name = url.substring(url.lastIndexOf("/"), url.lastIndexOf("."));
			new Thread(){
				public void run(){
					
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response = null;
					InputStream stream = null;
					try {
						response = httpClient.execute(get);
						if (response.getStatusLine().getStatusCode() == 200) {
							stream = response.getEntity().getContent();
						}
						if(stream!=null){
							String path = context.getCacheDir().getPath();
							// The file is opened before decoding, so a body that fails to decode
							// still leaves an empty file at this path.
							FileOutputStream fos = new FileOutputStream(path+"/"+name+".png");
							Bitmap bm = BitmapFactory.decodeStream(stream);
							// null when the body is no image
							if(bm != null){
								bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
							}
							fos.flush();
							fos.close();
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	/**
	 * Blocking. Each element of the JSON array becomes a map with keys 'phrease' and 'url', and
	 * downloadEmotions reads only 'url'. A failure partway through returns the entries built so
	 * far, and a non-200 status returns an empty list.
	 */
	public static ArrayList getEmotions(){
		String url = "http://api.t.sina.com.cn/emotions.json?source=YOUR_APP_KEY&language=cnname&type=face";
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response = null;
		try {
			response = httpClient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream stream = response.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				StringBuffer buf = new StringBuffer();
				String line;
				while(null!=(line=br.readLine())){
					buf.append(line).append("\n");
				}
				JSONArray json = new JSONArray(buf.toString());
				for(int i = 0;i<json.length();i++){
					HashMap<String,String> map = new HashMap<String, String>();
					JSONObject jsonObject = json.getJSONObject(i);
					map.put("phrease", jsonObject.getString("phrase"));
					map.put("url", jsonObject.getString("url"));
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	public static ArrayList<String> cacheList = new ArrayList<String>();	
	
}
