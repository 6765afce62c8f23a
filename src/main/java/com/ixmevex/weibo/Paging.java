package com.ixmevex.weibo;

/**
 * Page, count and since id of a timeline request; only the values that were set are sent.
 */
public class Paging {
	/**
	 * -1 (or 0 for sinceId) means not set.
	 */
	private int page = -1;
	private int count = -1;
	private long sinceId = 0;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getSinceId() {
		return sinceId;
	}

	/**
	 * Only statuses newer than this id are returned.
	 */
	public void setSinceId(long sinceId) {
		this.sinceId = sinceId;
	}
}
