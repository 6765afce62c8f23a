/*
 * Reads an account's profile from one JSON object and exposes it through getters. The id is
 * required. Text fields come through Status.getString, so a missing or JSON-null key gives null.
 * The two address fields become URL objects or null, and the three counts use optInt.
 */
package com.ixmevex.weibo;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The author of a status, parsed from the "user" object of the API's JSON.
 */
public class User {
	private long id;
	private String screenName;
	private String province;
	private String city;
	private String location;
	private String description;
	private URL url;
	private URL profileImageURL;
	private String userDomain;
	private String gender;
	private int followersCount;
	private int friendsCount;
	private int statusesCount;

	User(JSONObject json) throws JSONException {
		// getLong throws JSONException when "id" is missing or not a number; the constructor
		// passes it to the caller, so no User is built.
		id = json.getLong("id");
		screenName = Status.getString(json, "screen_name");
		province = Status.getString(json, "province");
		city = Status.getString(json, "city");
		location = Status.getString(json, "location");
		description = Status.getString(json, "description");
		url = toURL(Status.getString(json, "url"));
		profileImageURL = toURL(Status.getString(json, "profile_image_url"));
		userDomain = Status.getString(json, "domain");
		gender = Status.getString(json, "gender");
		// optInt yields 0 for a missing or non-numeric value, so an absent count reads as 0.
		followersCount = json.optInt("followers_count");
		friendsCount = json.optInt("friends_count");
		statusesCount = json.optInt("statuses_count");
	}

	/**
	 * Null for an empty, missing or malformed address.
	 */
	private static URL toURL(String s) {
		if (s == null || s.length() == 0)
			return null;
		try {
			return new URL(s);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getLocation() {
		return location;
	}

	public String getDescription() {
		return description;
	}

	public URL getURL() {
		return url;
	}

	public URL getProfileImageURL() {
		return profileImageURL;
	}

	public String getUserDomain() {
		return userDomain;
	}

	public String getGender() {
		return gender;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public int getStatusesCount() {
		return statusesCount;
	}
}
