package com.ixmevex.http;

import com.ixmevex.weibo.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Status code and body of one HTTP reply, read whole when it is built.
 */
public class Response {
	private int statusCode;
	private String body;

	/**
	 * Reads the error stream for an error status, the input stream otherwise.
	 */
	Response(HttpURLConnection con) throws IOException {
		statusCode = con.getResponseCode();
		InputStream is = statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (is != null) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			is.close();
		}
		body = new String(out.toByteArray(), "UTF-8");
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String asString() {
		return body;
	}

	public JSONArray asJSONArray() throws WeiboException {
		try {
			return new JSONArray(body);
		} catch (JSONException e) {
			throw new WeiboException(e);
		}
	}
}
