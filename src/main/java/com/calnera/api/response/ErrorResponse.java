/*
 * Failure result of an API call: the base expiry and background fields plus an error code and
 * message, which ResponseHandler fills from the msg element of a failed result.
 */
package com.calnera.api.response;

public class ErrorResponse extends BaseResponse {
	private static final long serialVersionUID = -4589665501765994963L;
	public static final String messageKey = "msg";
	public static final String codeKey = "code";

	/**
	 * 错误码
	 */
	private int code = -1;
	/**
	 * 错误信息
	 */
	private String message = "";

	/**
	 * 构造方法
	 * 
	 * @param expires
	 *            过期时间
	 * @param background
	 *            background 标志
	 */
	public ErrorResponse(long expires, boolean background) {
		super(expires, background);
	}

	ErrorResponse(String expires, String background) {
		super(expires, background);
	}

	/**
	 * Package-private, so the code is set only from this package, as ResponseHandler does; it
	 * stays -1 when none was parsed.
	 */
	void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 返回错误码
	 * 
	 * @return 错误码
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 返回错误信息
	 * 
	 * @return 错误信息
	 */
	public String getMessage() {
		return message;
	}

}
