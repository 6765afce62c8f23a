package com.ixmevex.http;

import android.util.Base64;

import com.ixmevex.weibo.WeiboException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends HTTP requests signed with OAuth 1.0a (RFC 5849, HMAC-SHA1) by the consumer key and a
 * token, the signature going in the Authorization header.
 */
public class HttpClient implements java.io.Serializable {
	private static final long serialVersionUID = 808316282318432215L;
	private static final String OAUTH_URL = "http://api.t.sina.com.cn/oauth/";
	private static final int TIMEOUT = 20000;

	private String consumerKey;
	private String consumerSecret;
	private OAuthToken token;

	public void setOAuthConsumer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public void setToken(OAuthToken token) {
		this.token = token;
	}

	public String getAuthorizationURL() {
		return OAUTH_URL + "authorize";
	}

	public String getAuthenticationURL() {
		return OAUTH_URL + "authenticate";
	}

	/**
	 * Exchanges the authorized request token and the user's PIN for an access token.
	 */
	public AccessToken getOAuthAccessToken(RequestToken requestToken, String pin)
			throws WeiboException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("oauth_verifier", pin);
		return new AccessToken(request("POST", OAUTH_URL + "access_token", params, requestToken));
	}

	/**
	 * A GET with params in the query string, signed with the token set by setToken.
	 */
	public Response get(String url, Map<String, String> params) throws WeiboException {
		return request("GET", url, params, token);
	}

	/**
	 * Throws WeiboException with the reply's text and status for any status but 200.
	 */
	private Response request(String method, String url, Map<String, String> params,
			OAuthToken token) throws WeiboException {
		Map<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", consumerKey);
		oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_token", token.getToken());
		oauth.put("oauth_version", "1.0");
		Map<String, String> all = new HashMap<String, String>(params);
		all.putAll(oauth);
		oauth.put("oauth_signature",
				generateSignature(method, url, all, consumerSecret, token.getTokenSecret()));

		StringBuffer header = new StringBuffer("OAuth ");
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (header.length() > 6)
				header.append(", ");
			header.append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
		}
		StringBuffer query = new StringBuffer();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (query.length() > 0)
				query.append('&');
			query.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}

		HttpURLConnection con = null;
		try {
			boolean post = "POST".equals(method);
			String target = !post && query.length() > 0 ? url + "?" + query : url;
			con = (HttpURLConnection) new URL(target).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod(method);
			con.setRequestProperty("Authorization", header.toString());
			if (post) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = con.getOutputStream();
				os.write(query.toString().getBytes("UTF-8"));
				os.close();
			}
			Response res = new Response(con);
			if (res.getStatusCode() != 200)
				throw new WeiboException(res.asString(), res.getStatusCode());
			return res;
		} catch (IOException e) {
			throw new WeiboException(e);
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * The HMAC-SHA1 signature (Base64) of a request: params are all query, body and oauth_
	 * parameters but oauth_signature, url has no query string, tokenSecret may be null.
	 */
	public static String generateSignature(String method, String url, Map<String, String> params,
			String consumerSecret, String tokenSecret) {
		// Sorted by encoded name; names are unique, so values never need comparing.
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sorted.put(encode(e.getKey()), encode(e.getValue()));
		}
		StringBuffer normalized = new StringBuffer();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			if (normalized.length() > 0)
				normalized.append('&');
			normalized.append(e.getKey()).append('=').append(e.getValue());
		}
		String base = method.toUpperCase() + "&" + encode(url) + "&"
				+ encode(normalized.toString());
		String key = encode(consumerSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// every JDK has HmacSHA1
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Percent-encodes as RFC 3986: only letters, digits and "-._~" stay as they are.
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
