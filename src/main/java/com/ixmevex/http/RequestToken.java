/*
 * A request token that also holds the HttpClient used to build the authorization and
 * authentication URLs from its token and to exchange itself for an AccessToken. The token-string
 * constructor leaves that client null, so setHttpClient must be called before any of those three
 * methods, since each one dereferences the client. Equality and hash code cover the client as well
 * as the base token fields.
 */
package com.ixmevex.http;

import com.ixmevex.weibo.WeiboException;

public class RequestToken extends OAuthToken {
	private static final long serialVersionUID = -8214365845469757952L;
	private HttpClient httpClient;

	RequestToken(Response res, HttpClient httpClient) throws WeiboException {
		super(res);
		this.httpClient = httpClient;
	}

	/**
	 * Leaves httpClient null; getAuthorizationURL, getAuthenticationURL and getAccessToken all
	 * need a client set through setHttpClient first.
	 */
	RequestToken(String token, String tokenSecret) {
		super(token, tokenSecret);
	}

	public String getAuthorizationURL() {
		return httpClient.getAuthorizationURL() + "?oauth_token=" + getToken();
	}

	public String getAuthenticationURL() {
		return httpClient.getAuthenticationURL() + "?oauth_token="
				+ getToken();
	}

	public AccessToken getAccessToken(String pin) throws WeiboException {
		return httpClient.getOAuthAccessToken(this, pin);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Equal only for the same runtime class, equal base token fields through super.equals, and
	 * equal clients, where two null clients count as equal.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		RequestToken that = (RequestToken) o;

		if (httpClient != null ? !httpClient.equals(that.httpClient)
				: that.httpClient != null)
			return false;

		return true;
	}

	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (httpClient != null ? httpClient.hashCode() : 0);
		return result;
	}
}
