package com.ixmevex.http;

import com.ixmevex.weibo.WeiboException;

/**
 * The access token that signs the API calls of one account.
 */
public class AccessToken extends OAuthToken {
	private static final long serialVersionUID = -6404137622419543573L;

	public AccessToken(String token, String tokenSecret) {
		super(token, tokenSecret);
	}

	AccessToken(Response res) throws WeiboException {
		super(res);
	}
}
