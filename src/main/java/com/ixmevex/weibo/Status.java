package com.ixmevex.weibo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One status of a timeline, parsed from the API's JSON; the author and a retweeted status are
 * nested.
 */
public class Status {
	private long id;
	private Date createdAt;
	private String text;
	private String source;
	private String thumbnailPic;
	private String bmiddlePic;
	private String originalPic;
	private User user;
	private Status retweetedStatus;

	Status(JSONObject json) throws WeiboException {
		try {
			id = json.getLong("id");
			// e.g. "Tue Nov 30 17:15:29 +0800 2010"
			createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy",
					Locale.US).parse(json.getString("created_at"));
			text = getString(json, "text");
			source = getString(json, "source");
			thumbnailPic = getString(json, "thumbnail_pic");
			bmiddlePic = getString(json, "bmiddle_pic");
			originalPic = getString(json, "original_pic");
			if (!json.isNull("user"))
				user = new User(json.getJSONObject("user"));
			if (!json.isNull("retweeted_status"))
				retweetedStatus = new Status(json.getJSONObject("retweeted_status"));
		} catch (JSONException e) {
			throw new WeiboException(e);
		} catch (ParseException e) {
			throw new WeiboException(e);
		}
	}

	/**
	 * Builds the statuses of a timeline reply, in the reply's order.
	 */
	public static List<Status> constructStatuses(JSONArray list) throws WeiboException {
		List<Status> statuses = new ArrayList<Status>(list.length());
		try {
			for (int i = 0; i < list.length(); i++) {
				statuses.add(new Status(list.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new WeiboException(e);
		}
		return statuses;
	}

	/**
	 * The field as a string, null when it is missing or JSON null.
	 */
	static String getString(JSONObject json, String name) throws JSONException {
		return json.isNull(name) ? null : json.getString(name);
	}

	public long getId() {
		return id;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getText() {
		return text;
	}

	public String getSource() {
		return source;
	}

	public String getThumbnail_pic() {
		return thumbnailPic;
	}

	public String getBmiddle_pic() {
		return bmiddlePic;
	}

	public String getOriginal_pic() {
		return originalPic;
	}

	public User getUser() {
		return user;
	}

	/**
	 * Null when this status is not a retweet.
	 */
	public Status getRetweeted_status() {
		return retweetedStatus;
	}
}
