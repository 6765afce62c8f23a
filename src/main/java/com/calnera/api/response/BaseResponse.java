/*
 * Common immutable part of every parsed API response: an expiry value and a background flag, built
 * either directly or from the raw attribute strings of the root element.
 */
package com.calnera.api.response;

import java.io.Serializable;

/**
 * API请求返回对象
 */
public class BaseResponse implements Serializable {
	private static final long serialVersionUID = 8554918283880593982L;
	static final String resultKey = "result";
	static final String statusKey = "status";
	static final String expiresKey = "expires";
	static final String backgroundKey = "background";

	/**
	 * 过期时间
	 */
	public final long expires;
	/**
	 * background 标志
	 */
	public final boolean background;

	/**
	 * 构造方法
	 * 
	 * @param expires
	 *            过期时间
	 * @param background
	 *            background 标志
	 */
	public BaseResponse(long expires, boolean background) {
		this.expires = expires;
		this.background = background;
	}

	/**
	 * String form used by the parsers. A missing or non-numeric expires becomes 0, and background
	 * is true unless the text is "false" in any case, so a missing attribute gives true.
	 */
	BaseResponse(String expires, String background) {
		long expireTime;
		try {
			expireTime = Long.parseLong(expires);
		} catch (Exception e) {
			expireTime = 0;
		}
		this.expires = expireTime;
		this.background = !"false".equalsIgnoreCase(background);
	}
}
