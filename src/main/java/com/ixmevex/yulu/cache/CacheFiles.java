/*
 * Caches timeline statuses in one SQLite table, one row per status. The author, any retweeted
 * status and that status's author are spread into prefixed columns of the same row. A static
 * SQLiteOpenHelper set by the constructor creates the table on first open and drops and rebuilds
 * it when the stored version differs from DATABASE_VERSION. insertCache writes rows and
 * getCacheFile reads up to 20 of the newest back as maps keyed by the UserConstant names. getMaxId
 * and removeCache work on the auto-assigned _id to delete rows inserted earlier. The constructor
 * must run before any other method, because every method reaches the database through the static
 * helper.
 */
package com.ixmevex.yulu.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ixmevex.weibo.Status;
import com.ixmevex.weibo.User;
import com.ixmevex.yulu.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据库工具，存放用户信息和缓存的微博。
 */
public final class CacheFiles implements BaseColumns, UserConstant {
	public static final String CONTENT_NAME = "cache_content";
	public static final String TABLE_NAME = "cache_content";

	private static final String DATABASE_NAME = "cache.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Shared by every instance; each constructor call replaces it with a helper built from the
	 * newest context.
	 */
	private static SQLiteOpenHelper mOpenHelper;

	public CacheFiles(Context context) {
		super();
		mOpenHelper = new DatabaseHelper(context);
	}

	public static String IID = "id";
	public static String ICREATED_AT = "created_at";
	public static String ITEXT = "countent";
	public static String ISOURCE = "source";
	public static String ITHUMBNAIL_PIC = "thumbnail_pic";
	public static String IBMIDDLE_PIC = "bmiddle_pic";
	public static String IORIGINAL_PIC = "original_pic";
	public static String IRETWEETED_STATUS = "retweeted_status";
	public static String IRTHUMBNAIL_PIC = "rthumbnail_pic";
	public static String IRBMIDDLE_PIC = "rbmiddle_pic";
	public static String IRORIGINAL_PIC = "roriginal_pic";

	public static String IUID = "uid";
	public static String ISCREEN_NAME = "screen_name";
	public static String IPROVINCE = "province";
	public static String ICITY = "city";
	public static String ILOCATION = "location";
	public static String IDESCRIPTION = "description";
	public static String IURL = "url";
	public static String IPROFILE_IMAGE_URL = "profile_image_url";
	public static String IDOMAIN = "domain";
	public static String IGENDER = "gender";
	public static String IFOLLOWERS_COUNT = "followers_count";
	public static String IFRIENDS_COUNT = "friends_count";
	public static String ISTATUSES_COUNT = "statuses_count";

	public static String IRID = "rid";
	public static String IRCREATED_AT = "rcreated_at";
	public static String IRTEXT = "rtext";
	public static String IRSOURCE = "rsource";
	public static String IRUID = "ruid";
	public static String IRSCREEN_NAME = "ruscreen_name";
	public static String IRPROVINCE = "rprovince";
	public static String IRCITY = "rcity";
	public static String IRLOCATION = "rlocation";
	public static String IRDESCRIPTION = "rdescription";
	public static String IRURL = "rurl";
	public static String IRPROFILE_IMAGE_URL = "rprofile_image_url";
	public static String IRDOMAIN = "rdomain";
	public static String IRGENDER = "rgender";
	public static String IRFOLLOWERS_COUNT = "rfollowers_count";
	public static String IRFRIENDS_COUNT = "rfriends_count";
	public static String IRSTATUSES_COUNT = "rstatuses_count";

	public static final String DESC = " desc ";
	/**
	 * Kept as strings because SQLiteDatabase.query takes its LIMIT clause as text; DEL_LIMIT_COUNT
	 * makes getMaxId fetch only the single top row.
	 */
	public static final String QUERY_LIMIT_COUNT = "20";
	public static final String DEL_LIMIT_COUNT = "1";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		Context mContext;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(mContext, db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Example: oldVersion 0 runs the empty transaction, sets version to 1, matches
			// DATABASE_VERSION and keeps the table; if an SQLException skips that step, version
			// stays 0 and the table is rebuilt.
			int version = oldVersion;
			if (version < 1) {
				db.beginTransaction();
				try {
					// 数据升级成功的操作，这里先不写
					db.setTransactionSuccessful();
					version = 1;
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
			}
			// 版本不符时重建表
			if (version != DATABASE_VERSION) {
				// Dropping discards every cached status; onCreate then makes an empty table with
				// the current columns.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				onCreate(db);
				db.close();
			}
		}
	}

	static final void createTable(Context context, SQLiteDatabase db) {
		// _ID as integer primary key aliases SQLite's rowid, so each insert gets an increasing
		// value without supplying one, which getMaxId and removeCache rely on. Only id,
		// created_at, the text column and source are not null, so a row lacking any of them is
		// rejected. Counts and ids are stored as text.
		String sql = "create table " + CONTENT_NAME + " ( "
				+ _ID
				+ " integer primary key  not null," + IID
				+ " varchar(50) not null," + ICREATED_AT
				+ " varchar(50) not null," + ITEXT
				+ " text not null,"
				+ ISOURCE
				+ " varchar(20) not null," + ITHUMBNAIL_PIC + " varchar(100),"
				+ IBMIDDLE_PIC + " varchar(100)," + IORIGINAL_PIC
				+ " varchar(100)," + IUID + " varchar(100)," + ISCREEN_NAME
				+ " varchar(100)," + IPROVINCE + " varchar(20)," + ICITY
				+ " varchar(20)," + ILOCATION + " varchar(150)," + IDESCRIPTION
				+ " text," + IURL + " varchar(100)," + IPROFILE_IMAGE_URL
				+ " varchar(100)," + IDOMAIN + " varchar(100)," + IGENDER
				+ " varchar(10)," + IFOLLOWERS_COUNT + " varchar(50),"
				+ IFRIENDS_COUNT + " varchar(50)," + ISTATUSES_COUNT
				+ " varchar(50)," + IRID + " varchar(50) ," + IRCREATED_AT
				+ " varchar(50) ," + IRTEXT + " text ," + IRSOURCE
				+ " varchar(150)," + IRTHUMBNAIL_PIC + " varchar(100),"
				+ IRBMIDDLE_PIC + " varchar(100)," + IRORIGINAL_PIC
				+ " varchar(100)," + IRUID + " varchar(100)," + IRSCREEN_NAME
				+ " varchar(100)," + IRPROVINCE + " varchar(20)," + IRCITY
				+ " varchar(20)," + IRLOCATION + " varchar(150)," + IRDESCRIPTION
				+ " text," + IRURL + " varchar(100)," + IRPROFILE_IMAGE_URL
				+ " varchar(100)," + IRDOMAIN + " varchar(100)," + IRGENDER
				+ " varchar(10)," + IRFOLLOWERS_COUNT + " varchar(50),"
				+ IRFRIENDS_COUNT + " varchar(50)," + IRSTATUSES_COUNT
				+ " varchar(50))";
		db.execSQL(sql);
	}

	/**
	 * 获取之前缓存的微博,按创建时间从新到旧排序
	 * 
	 * @param qid
	 *            不为空时只取id小于qid的微博
	 */
	public List<HashMap<String, Object>> getCacheFile(Context context,
			String qid) {
		// Reads only part of the row: original pictures, uid, province, city and url, plus the
		// retweeted status's id, are stored but not returned.
		String[] projection = new String[] { IID, ICREATED_AT, ITEXT, ISOURCE,
				ITHUMBNAIL_PIC, IBMIDDLE_PIC, ISCREEN_NAME, ILOCATION,
				IDESCRIPTION, IPROFILE_IMAGE_URL, IDOMAIN, IGENDER,
				IFOLLOWERS_COUNT, IFRIENDS_COUNT, ISTATUSES_COUNT,
				IRCREATED_AT, IRTEXT, IRSOURCE, IRTHUMBNAIL_PIC,
				IRBMIDDLE_PIC, IRSCREEN_NAME, IRLOCATION, IRDESCRIPTION,
				IRPROFILE_IMAGE_URL, IRDOMAIN, IRGENDER, IRFOLLOWERS_COUNT,
				IRFRIENDS_COUNT, IRSTATUSES_COUNT };
		List<HashMap<String, Object>> status = new ArrayList<HashMap<String, Object>>();
		// An empty selection adds no WHERE clause, so without qid the newest 20 rows of the whole
		// table are returned.
		String selection = "";
		String[] selectionArgs = null;
		// Sorting compares the stored text; this matches time order only while every value uses
		// the same fixed-width pattern written by insertCache.
		String sortOrder = ICREATED_AT + DESC;// 以创建时间降序排列
		if (!TextUtils.isEmpty(qid)) {
			// qid is bound as an argument rather than concatenated into the SQL.
			// ids are stored as text: compared as numbers, not alphabetically
			selection = "CAST(" + IID + " AS INTEGER) < ?";
			// Example: with qid "105", a row with id "99" passes and one with "1000" does not, the
			// reverse of a plain text comparison.
			selectionArgs = new String[] { qid };
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null,
				null, sortOrder, QUERY_LIMIT_COUNT);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Keys can differ from column names: the column countent is returned under key
				// "text". Columns holding NULL come back as null map values.
				map.put(ID, cursor.getString(cursor.getColumnIndex(IID)));
				map.put(CREATED_AT,
						cursor.getString(cursor.getColumnIndex(ICREATED_AT)));
				map.put(TEXT,
						cursor.getString(cursor.getColumnIndex(ITEXT)));
				map.put(SOURCE,
						cursor.getString(cursor.getColumnIndex(ISOURCE)));
				map.put(THUMBNAIL_PIC,
						cursor.getString(cursor.getColumnIndex(ITHUMBNAIL_PIC)));
				map.put(BMIDDLE_PIC,
						cursor.getString(cursor.getColumnIndex(IBMIDDLE_PIC)));
				map.put(SCREEN_NAME,
						cursor.getString(cursor.getColumnIndex(ISCREEN_NAME)));
				map.put(LOCATION,
						cursor.getString(cursor.getColumnIndex(ILOCATION)));
				map.put(DESCRIPTION,
						cursor.getString(cursor.getColumnIndex(IDESCRIPTION)));
				map.put(PROFILE_IMAGE_URL, cursor.getString(cursor
						.getColumnIndex(IPROFILE_IMAGE_URL)));
				map.put(DOMAIN,
						cursor.getString(cursor.getColumnIndex(IDOMAIN)));
				map.put(GENDER,
						cursor.getString(cursor.getColumnIndex(IGENDER)));
				map.put(FOLLOWERS_COUNT, cursor.getString(cursor
						.getColumnIndex(IFOLLOWERS_COUNT)));
				map.put(FRIENDS_COUNT,
						cursor.getString(cursor.getColumnIndex(IFRIENDS_COUNT)));
				map.put(STATUSES_COUNT,
						cursor.getString(cursor.getColumnIndex(ISTATUSES_COUNT)));
				map.put(RCREATED_AT,
						cursor.getString(cursor.getColumnIndex(IRCREATED_AT)));
				map.put(RTEXT,
						cursor.getString(cursor.getColumnIndex(IRTEXT)));
				map.put(RSOURCE,
						cursor.getString(cursor.getColumnIndex(IRSOURCE)));
				map.put(RTHUMBNAIL_PIC,
						cursor.getString(cursor.getColumnIndex(IRTHUMBNAIL_PIC)));
				map.put(RBMIDDLE_PIC,
						cursor.getString(cursor.getColumnIndex(IRBMIDDLE_PIC)));
				map.put(RSCREEN_NAME,
						cursor.getString(cursor.getColumnIndex(IRSCREEN_NAME)));
				map.put(RLOCATION,
						cursor.getString(cursor.getColumnIndex(IRLOCATION)));
				map.put(RDESCRIPTION,
						cursor.getString(cursor.getColumnIndex(IRDESCRIPTION)));
				map.put(RPROFILE_IMAGE_URL, cursor.getString(cursor
						.getColumnIndex(IRPROFILE_IMAGE_URL)));
				map.put(RDOMAIN,
						cursor.getString(cursor.getColumnIndex(IRDOMAIN)));
				map.put(RGENDER,
						cursor.getString(cursor.getColumnIndex(IRGENDER)));
				map.put(RFOLLOWERS_COUNT,
						cursor.getString(cursor.getColumnIndex(IRFOLLOWERS_COUNT)));
				map.put(RFRIENDS_COUNT,
						cursor.getString(cursor.getColumnIndex(IRFRIENDS_COUNT)));
				map.put(RSTATUSES_COUNT,
						cursor.getString(cursor.getColumnIndex(IRSTATUSES_COUNT)));
				status.add(map);
			}
		} else {
			// A null cursor yields null. A query that matches nothing still returns an empty list.
			return null;
		}
		cursor.close();
		return status;
	}

	/**
	 * 缓存微博
	 */
	public void insertCache(Context context, List<Status> list) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < list.size(); i++) {
			Status status = list.get(i);
			// The same ContentValues is reused, so clearing stops optional columns of the previous
			// status leaking into this row.
			values.clear();
			values.put(IID, status.getId());
			// The main created_at is reformatted with this pattern. The retweet's created_at is
			// stored with getCreatedAt().toString() instead.
			values.put(ICREATED_AT,
					Util.parseDate(status.getCreatedAt(),
							"yyyy-MM-dd HH:mm:ss"));
			values.put(ITEXT, status.getText());
			values.put(ISOURCE, status.getSource());
			// Picture columns are set only for non-empty values and otherwise stay NULL.
			if (!TextUtils.isEmpty(status.getThumbnail_pic())) {
				values.put(ITHUMBNAIL_PIC, status.getThumbnail_pic());
			}
			if (!TextUtils.isEmpty(status.getBmiddle_pic())) {
				values.put(IBMIDDLE_PIC, status.getBmiddle_pic());
			}
			if (!TextUtils.isEmpty(status.getOriginal_pic())) {
				values.put(IORIGINAL_PIC, status.getOriginal_pic());
			}
			User user = status.getUser();
			// Without an author every user column stays NULL for this row.
			if (user != null) {
				values.put(IUID, user.getId());
				values.put(ISCREEN_NAME, user.getScreenName());
				values.put(IPROVINCE, user.getProvince());
				values.put(ICITY, user.getCity());
				values.put(ILOCATION, user.getLocation());
				values.put(IDESCRIPTION, user.getDescription());
				// The url column is written only when a URL exists.
				if (user.getURL() != null)
					values.put(IURL, user.getURL().toString());
				values.put(IPROFILE_IMAGE_URL, user.getProfileImageURL()
						.toString());
				values.put(IDOMAIN, user.getUserDomain());
				values.put(IGENDER, user.getGender());
				values.put(IFOLLOWERS_COUNT, user.getFollowersCount());
				values.put(IFRIENDS_COUNT, user.getFriendsCount());
				values.put(ISTATUSES_COUNT, user.getStatusesCount());
			}
			Status retStatus = status.getRetweeted_status();
			if (retStatus != null) {
				values.put(IRCREATED_AT, retStatus.getCreatedAt().toString());
				values.put(IRID, retStatus.getId());
				values.put(IRTEXT, retStatus.getText());
				values.put(IRSOURCE, retStatus.getSource());
				if (!TextUtils.isEmpty(retStatus.getThumbnail_pic())) {
					values.put(IRTHUMBNAIL_PIC, retStatus.getThumbnail_pic());
				}
				if (!TextUtils.isEmpty(retStatus.getBmiddle_pic())) {
					values.put(IRBMIDDLE_PIC, retStatus.getBmiddle_pic());
				}
				if (!TextUtils.isEmpty(retStatus.getOriginal_pic())) {
					values.put(IRORIGINAL_PIC, retStatus.getOriginal_pic());
				}
				User ruser = retStatus.getUser();
				if (ruser != null) {
					values.put(IRUID, ruser.getId());
					values.put(IRSCREEN_NAME, ruser.getScreenName());
					values.put(IRPROVINCE, ruser.getProvince());
					values.put(IRCITY, ruser.getCity());
					values.put(IRLOCATION, ruser.getLocation());
					values.put(IRDESCRIPTION, ruser.getDescription());
					if (ruser.getURL() != null)
						values.put(IRURL, ruser.getURL().toString());
					values.put(IRPROFILE_IMAGE_URL, ruser.getProfileImageURL()
							.toString());
					values.put(IRDOMAIN, ruser.getUserDomain());
					values.put(IRGENDER, ruser.getGender());
					values.put(IRFOLLOWERS_COUNT, ruser.getFollowersCount());
					values.put(IRFRIENDS_COUNT, ruser.getFriendsCount());
					values.put(IRSTATUSES_COUNT, ruser.getStatusesCount());
				}
			}
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// Each status is inserted on its own, and any exception is printed and swallowed, so
			// one failing row does not stop the rest of the list.
			try {
				db.insert(TABLE_NAME, null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * 删除微博缓存
	 * 
	 * @param minId
	 *            删除_id小于等于此值的记录
	 * @return 删除的行数
	 */
	public int removeCache(Context context, int minId) {
		// Example: minId 40 deletes every row whose _id is 1 through 40 and keeps 41 onward. The
		// int is concatenated directly, so it needs no quoting.
		String where = _ID + " <= " + minId;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The return value is the number of rows removed, 0 if none qualified.
		int deleted = db.delete(TABLE_NAME, where, null);
		db.close();
		return deleted;
	}

	/**
	 * 获取最大缓存的id
	 */
	public int getMaxId(Context context) {
		String[] projection = new String[] { _ID };
		// Descending _id with a limit of one leaves only the largest _id in the cursor.
		String sortOrder = _ID + DESC;// 以_Id降序排列
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, projection, null, null, null,
				null, sortOrder, DEL_LIMIT_COUNT);
		// Stays 0 when the table is empty. SQLite starts rowids at 1, so 0 can only mean nothing
		// is cached.
		int maxID = 0;
		if (cursor != null && cursor.moveToFirst()) {
			// The integer _id is read as text and parsed back into an int.
			String _id = cursor.getString(cursor.getColumnIndex(_ID));
			if(!TextUtils.isEmpty(_id) ){
				maxID = Integer.parseInt(_id);
				cursor.close();
				db.close();
			}
		} else {
			cursor.close();
			db.close();
		}
		return maxID;
	}
}
