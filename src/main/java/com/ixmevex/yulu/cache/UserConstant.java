/*
 * Holds shared string names: keys for user and auth values, and the keys under which
 * CacheFiles.getCacheFile stores each status, author and retweet field in its maps. Interface
 * fields are implicitly public static final. CacheFiles implements this interface, so it uses
 * these names unqualified.
 */
package com.ixmevex.yulu.cache;

/**
 * 用户信息表.
 */
public interface UserConstant {
	/** public **/
	final String USER = "user";
	final String ID = "id";

	/** auth **/
	final String ACCESSTOKEN_SECRET = "token_secret";
	final String ACCESSTOKEN_KEY = "token";
	final String APP_SECRET = "app_secret";
	final String APP_KEY = "app_key";
	final String USER_ACCOUNT = "weibo.cfg";

	/** status **/
	final String STATUSES_COUNT = "statuses_count";
	final String FRIENDS_COUNT = "friends_count";
	final String FOLLOWERS_COUNT = "followers_count";
	final String GENDER = "gender";
	final String DOMAIN = "domain";
	final String PROFILE_IMAGE_URL = "profile_image_url";
	final String URL = "url";
	final String DESCRIPTION = "description";
	final String LOCATION = "location";
	final String CITY = "city";
	final String PROVINCE = "province";
	final String SCREEN_NAME = "screen_name";
	final String UID = "uid";
	final String ORIGINAL_PIC = "original_pic";
	final String BMIDDLE_PIC = "bmiddle_pic";
	final String THUMBNAIL_PIC = "thumbnail_pic";
	final String SOURCE = "source";
	/**
	 * The key "text" differs from the cache column countent that feeds it.
	 */
	final String TEXT = "text";
	final String RETWEETED_STATUS = "retweeted_status";
	final String RID = "rid";
	final String RSTATUSES_COUNT = "rstatuses_count";
	final String RFRIENDS_COUNT = "rfriends_count";
	final String RFOLLOWERS_COUNT = "rfollowers_count";
	final String RGENDER = "rgender";
	final String RDOMAIN = "rdomain";
	final String RPROFILE_IMAGE_URL = "rprofile_image_url";
	final String RURL = "rurl";
	final String RDESCRIPTION = "rdescription";
	final String RLOCATION = "rlocation";
	final String RCITY = "rcity";
	final String RPROVINCE = "rprovince";

	final String RUSER = "ruser";
	final String RBMIDDLE_PIC = "rbmiddle_pic";
	final String RORIGINAL_PIC = "roriginal_pic";
	final String RTHUMBNAIL_PIC = "rthumbnail_pic";
	final String RCREATED_AT = "rcreated_at";

	/**
	 * The value is "ruscreen_name", the same text as the cache column CacheFiles.IRSCREEN_NAME, so
	 * this map key and that column name coincide.
	 */
	final String RSCREEN_NAME = "ruscreen_name";
	final String RTEXT = "rtext";
	final String RSOURCE = "rsource";
	final String RUID = "ruid";

	final String CREATED_AT = "created_at";
}
