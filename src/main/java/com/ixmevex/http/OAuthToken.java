/*
 * Holds an OAuth token and its secret, either given directly or parsed from a form-encoded reply
 * body, and compares tokens by both values. The parsing constructor reads name=value pairs, keeps
 * only oauth_token and oauth_token_secret, and throws WeiboException unless both were found.
 */
package com.ixmevex.http;

import com.ixmevex.weibo.WeiboException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * An OAuth token and its secret.
 */
public class OAuthToken implements java.io.Serializable {
	private static final long serialVersionUID = 3891133932519746686L;
	private String token;
	private String tokenSecret;

	OAuthToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/**
	 * Reads a reply body such as "oauth_token=ab&oauth_token_secret=cd".
	 */
	OAuthToken(Response res) throws WeiboException {
		String body = res.asString().trim();
		try {
			// A pair with no '=' is skipped, and a repeated name overwrites the earlier value;
			// "oauth_token=ab&oauth_token_secret=c%2Bd" gives token "ab" and secret "c+d".
			for (String pair : body.split("&")) {
				int i = pair.indexOf('=');
				if (i < 0)
					continue;
				String name = pair.substring(0, i);
				// Only the value is percent-decoded; the name is compared as sent.
				String value = URLDecoder.decode(pair.substring(i + 1), "UTF-8");
				if ("oauth_token".equals(name))
					token = value;
				else if ("oauth_token_secret".equals(name))
					tokenSecret = value;
			}
		} catch (UnsupportedEncodingException e) {
			throw new WeiboException(e);
		}
		if (token == null || tokenSecret == null)
			throw new WeiboException("no token in the reply: " + body);
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof OAuthToken))
			return false;

		OAuthToken that = (OAuthToken) o;

		// Null-safe: two null tokens count as equal.
		if (token != null ? !token.equals(that.token) : that.token != null)
			return false;
		if (tokenSecret != null ? !tokenSecret.equals(that.tokenSecret)
				: that.tokenSecret != null)
			return false;

		return true;
	}

	public int hashCode() {
		int result = token != null ? token.hashCode() : 0;
		result = 31 * result + (tokenSecret != null ? tokenSecret.hashCode() : 0);
		return result;
	}
}
