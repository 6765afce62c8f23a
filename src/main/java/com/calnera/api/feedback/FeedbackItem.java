/*
 * Plain holder of one feedback answer: a type plus the key and value that sendRequest turns into a
 * request parameter.
 */
package com.calnera.api.feedback;

public class FeedbackItem implements IFeedBackItem {
	private String key;

	private String value;
	private FeedBackType type;

	/**
	 * Leaves key and value null until they are set, and sendRequest skips an item whose key stays
	 * null.
	 */
	public FeedbackItem(FeedBackType type) {
		this.type = type;
	}

	public FeedbackItem(FeedBackType type, String key, String value) {
		this.type = type;
		this.key = key;
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public FeedBackType getType() {
		return type;
	}
}
