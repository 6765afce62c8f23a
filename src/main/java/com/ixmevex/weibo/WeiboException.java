package com.ixmevex.weibo;

/**
 * Thrown when the API answers an error or the call itself fails (network, bad reply).
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 3563184302553371544L;
	/**
	 * The HTTP status of an error reply, -1 when the call failed before any reply.
	 */
	private int statusCode = -1;

	public WeiboException(String msg) {
		super(msg);
	}

	/**
	 * msg is the API's error text, e.g. {"error_code":"401","error":"40113:Oauth Error: ..."}.
	 */
	public WeiboException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public WeiboException(Exception cause) {
		super(cause);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
