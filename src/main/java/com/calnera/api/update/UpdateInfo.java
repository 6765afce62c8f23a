package com.calnera.api.update;

/**
 * The newest version as the update server describes it.
 */
public class UpdateInfo {
	public Integer versionCode;
	public String versionName;
	public String uri;
	public String packageName;
	public Boolean force;
	public String title;
	public String content;
	public int size;
	public String sizeString;
	public String md5;
	/** Release time in seconds. */
	public Long timestamp;
}
