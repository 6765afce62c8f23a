package com.ixmevex.yulu;

import com.ixmevex.http.AccessToken;
import com.ixmevex.weibo.Weibo;

/**
 * Holds the app's one Weibo client and the access token that MainActivity.initKey chose.
 */
public class OAuthConstant {
	private static OAuthConstant instance;
	private Weibo weibo;
	private AccessToken accessToken;

	private OAuthConstant() {
	}

	public static synchronized OAuthConstant getInstance() {
		if (instance == null)
			instance = new OAuthConstant();
		return instance;
	}

	/**
	 * Made on first use, after initKey has set Weibo's consumer keys.
	 */
	public synchronized Weibo getWeibo() {
		if (weibo == null)
			weibo = new Weibo();
		return weibo;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public String getToken() {
		return accessToken.getToken();
	}

	public String getTokenSecret() {
		return accessToken.getTokenSecret();
	}
}
