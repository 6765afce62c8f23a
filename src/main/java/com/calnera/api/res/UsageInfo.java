package com.calnera.api.res;

/**
 * One day's usage of the app as read from dumpsys usagestats.
 */
public class UsageInfo {
	public int runCount;
	public long totalRunTime;
	public String currentTime;

	public UsageInfo(int runCount, long totalRunTime, String currentTime) {
		this.runCount = runCount;
		this.totalRunTime = totalRunTime;
		this.currentTime = currentTime;
	}
}
