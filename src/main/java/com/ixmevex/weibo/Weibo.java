package com.ixmevex.weibo;

import android.content.Context;

import com.ixmevex.http.AccessToken;
import com.ixmevex.http.HttpClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the micro-blog API; every call is signed with the consumer key and the access token.
 */
public class Weibo {
	/**
	 * Built-in keys; MainActivity.initKey replaces the consumer pair with saved keys.
	 */
	public static String CONSUMER_KEY = "3105114937";
	public static String CONSUMER_SECRET = "985e8ba0ad5a1c0c2c7ff69fba5e3a1e";
	public static final String ACCESSTOKEN_KEY = "b5ef7e32e8c84b3f4d29a12eb83e2d1a";
	public static final String ACCESSTOKEN_SECRET = "e0ac1a8e1c4a4b1e9a2c33c52e1b4f36";

	private static final String BASE_URL = "http://api.t.sina.com.cn/";

	private HttpClient http = new HttpClient();

	/**
	 * Starts with the consumer keys current at creation, until setOAuth changes them.
	 */
	public Weibo() {
		http.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	public void setToken(String token, String tokenSecret) {
		http.setToken(new AccessToken(token, tokenSecret));
	}

	public void setOAuth(String consumerKey, String consumerSecret) {
		http.setOAuthConsumer(consumerKey, consumerSecret);
	}

	/**
	 * Statuses of the account screenName, newest first; page, count and since id are sent only
	 * where paging has them set.
	 */
	public List<Status> getUserTimeline(Context context, String screenName, Paging paging)
			throws WeiboException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("screen_name", screenName);
		if (paging.getPage() != -1)
			params.put("page", String.valueOf(paging.getPage()));
		if (paging.getCount() != -1)
			params.put("count", String.valueOf(paging.getCount()));
		if (paging.getSinceId() != 0)
			params.put("since_id", String.valueOf(paging.getSinceId()));
		return Status.constructStatuses(http.get(BASE_URL + "statuses/user_timeline.json", params)
				.asJSONArray());
	}
}
