/*
 * Builds request URLs for a web API and caches device facts and host resource ids in static state.
 * buildUrl hands off to buildSignedUrl. For a positive level, that method appends device
 * parameters from appendDeviceParams and then a signed block from appendSignedParams. The
 * signature comes from signParams, which hashes the key, nonce, timestamp and secret through
 * Md5Util.md5. loadResourceIds must run before getResourceId, which reads the four maps it fills.
 */
package com.calnera.api.res;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.calnera.api.Constants;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helpers to build signed request urls and to look up resource ids.
 */
public final class DeviceInfo implements Constants {



	/**
	 * This field and the ones down to sdkVersion are filled by the first appendDeviceParams call
	 * and reused for every later URL; before that they hold 0 or null.
	 */
	private static int versionCode;

	private static String versionName;

	private static String packageName;

	private static int displayWidth;

	private static int displayHeight;

	private static int dpi;

	private static String sdkVersion;

	private static String phoneModel = "phone_model";

	private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static final int LIMIT = 40;

	private static final String PROTOCOL_VERSION = "1.0";

	/**
	 * One generator for all nonces; the static block below mixes extra seed into it once when the
	 * class loads.
	 */
	private static final SecureRandom random = new SecureRandom();

	private static final StringBuilder signBuffer = new StringBuilder();

	private DeviceInfo() {
	}

	private static final String KEY_DEV_KEY = "dev_key";

	private static final String KEY_DEV_SIG = "dev_sig";

	private static final String KEY_APP_KEY = "app_key";

	private static final String KEY_CHANNEL = "channel";

	private static final String KEY_NONCE = "nonce";

	private static final String KEY_TIMESTAMP = "timestamp";

	private static final String KEY_API_VERSION = "v";

	private static final String KEY_PHONE_MODEL = "phone_model";

	private static final String KEY_HEIGHT = "h";

	private static final String KEY_WIDTH = "w";

	private static final String KEY_DPI = "dpi";

	private static final String KEY_SDK = "sdk";

	private static final String KEY_LOCALE = "locale";

	private static final String KEY_VERSION = "ver";

	private static final String KEY_VERSION_NAME = "ver_name";

	private static final String KEY_UNIQUE_CODE = "uniquely_code";

	private static final String KEY_PACKAGE = "package";

	private static String userId = "";

	private static String deviceToken = "";

	public static String deviceId;

	/**
	 * Guards the one-time collection in appendDeviceParams; it is set even when the package lookup
	 * fails, so that lookup is never retried.
	 */
	private static boolean initialized = false;

	/**
	 * Sent as the channel parameter; setChannel ignores empty names, so it stays other until a
	 * non-empty one is given.
	 */
	private static String channel = "other";

	/**
	 * Sent as both dev_key and app_key and mixed into the signature, while devSecret is only
	 * hashed and never placed in the URL.
	 */
	private static String devKey = "";

	private static String devSecret = "";

	public static final int TYPE_DEFAULT = 0;

	public static final int TYPE_NONE = 0;

	public static final int TYPE_ONE = 1;

	public static final int TYPE_TWO = 2;

	public static final int TYPE_THREE = 3;

	public static final int TYPE_LAST = TYPE_THREE;

	static {
		// SecureRandom.setSeed adds to the existing seed rather than replacing it, so this mixes
		// in 20 freshly generated seed bytes.
		random.setSeed(random.generateSeed(20));
	}

	/** Resource ids of the host application, filled by loadResourceIds. */
	public static HashMap drawableIds = new HashMap();

	public static HashMap layoutIds = new HashMap();

	public static HashMap viewIds = new HashMap();

	public static HashMap stringIds = new HashMap();

	/**
	 * Picks the map for drawable, layout, id or string; any other type gives 0. A name that is
	 * absent yields null from the map, and the toString call then throws NullPointerException, so
	 * loadResourceIds must have loaded that name first.
	 */
	public static int getResourceId(String type, String resName) {
		int id = 0;

		if ("drawable".equals(type)) {
			id = Integer.parseInt((drawableIds.get(resName)).toString());
		} else if ("layout".equals(type)) {
			id = Integer.parseInt(layoutIds.get(resName).toString());
		} else if ("id".equals(type)) {
			id = Integer.parseInt(viewIds.get(resName).toString());
		} else if ("string".equals(type)) {
			id = Integer.parseInt(stringIds.get(resName).toString());
		}
		return id;
	}

	/**
	 * A null builder gives null. Otherwise the device facts are collected once and appended in a
	 * fixed order from h to package; the locale and device id are read on every call.
	 */
	private static Uri.Builder appendDeviceParams(Context context,
			Uri.Builder builder) {
		if (builder == null) {
			return null;
		}
		if (!initialized) {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			final Display display = windowManager.getDefaultDisplay();

			final int height = display.getHeight();
			final int width = display.getWidth();
			// A zero size is only reported as a logged stack trace; the URL still goes out with
			// the zero value.
			if (height == 0 || width == 0) {
				try {
					// print a stack trace when the display size is unknown
					throw new Throwable();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// getOrientation returns the current rotation; at 90 or 270 degrees width and height
			// are swapped back. For example, 1280 wide and 720 high at ROTATION_90 is stored as
			// height 1280 and width 720.
			int rotation = display.getOrientation();

			displayHeight = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? height : width;
			displayWidth = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? width : height;

			// The density comes from a DisplayMetrics filled by setToDefaults, not read from this
			// display; dpi is the rounded mean of both axes, e.g. 240.4 and 239.4 give 240.
			final DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			final float xdpi = metrics.xdpi;
			final float ydpi = metrics.ydpi;
			dpi = Math.round((xdpi + ydpi) / 2);
			if (dpi == 0) {
				try {
					// print a stack trace when the density is unknown
					throw new Throwable();
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
			sdkVersion = Build.VERSION.SDK;
			phoneModel = Build.MODEL;
			if (TextUtils.isEmpty(phoneModel)) {
				try {
					// print a stack trace when the model is unknown
					throw new Throwable();
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
			// If the own package cannot be found, versionCode stays 0 and both names stay null.
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo;

			try {
				packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;
				packageName = packageInfo.packageName;

			} catch (PackageManager.NameNotFoundException e) {
			}
			initialized = true;
		}

		String uniquelyCode = getDeviceId(context);
		Locale locale = context.getResources().getConfiguration().locale;

		return builder.appendQueryParameter(KEY_HEIGHT,
				String.valueOf(displayHeight)).appendQueryParameter(KEY_WIDTH,
				String.valueOf(displayWidth)).appendQueryParameter(KEY_DPI,
				String.valueOf(dpi)).appendQueryParameter(KEY_SDK, sdkVersion)
				.appendQueryParameter(KEY_LOCALE, String.valueOf(locale))
				.appendQueryParameter(KEY_VERSION, String.valueOf(versionCode))
				.appendQueryParameter(KEY_VERSION_NAME, versionName)
				.appendQueryParameter(KEY_UNIQUE_CODE, uniquelyCode)
				.appendQueryParameter(KEY_PACKAGE, packageName);
	}

	/**
	 * A null builder gives null. Each URL gets a fresh nonce, and the signature covers only the
	 * key, nonce and millisecond timestamp, not the other parameters.
	 */
	private static Uri.Builder appendSignedParams(Uri.Builder builder,
			long timestamp) {
		if (builder == null) {
			return null;
		}
		String nonce = generateNonce();
		String signature = signParams(timestamp, nonce);
		return builder.appendQueryParameter(KEY_DEV_KEY, devKey)
				.appendQueryParameter(KEY_DEV_SIG, signature)
				.appendQueryParameter(KEY_APP_KEY, devKey).appendQueryParameter(
						KEY_NONCE, nonce).appendQueryParameter(KEY_TIMESTAMP,
						String.valueOf(timestamp)).appendQueryParameter(
						KEY_API_VERSION, PROTOCOL_VERSION)
				.appendQueryParameter(KEY_CHANNEL, channel).
				appendQueryParameter(KEY_PHONE_MODEL, phoneModel);
	}

	public static String generateNonce() {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);

		return toHex(bytes);
	}

	/**
	 * Joins name and value pairs in a fixed order, then the secret, and hashes the result to hex
	 * MD5. For example, key k, nonce ab, timestamp 5 and secret s give app_keyknonceabtimestamp5s.
	 * Changing this order changes every signature.
	 */
	private static String signParams(long timestamp, String nonce) {
		synchronized (signBuffer) {
			signBuffer.append(KEY_APP_KEY).append(devKey);
			signBuffer.append(KEY_NONCE).append(nonce);
			signBuffer.append(KEY_TIMESTAMP).append(timestamp);

			signBuffer.append(devSecret);

			String result = Md5Util.md5(signBuffer.toString());

			// Emptying the buffer inside the lock lets the next caller start clean; without it,
			// two signatures' inputs would run together.
			signBuffer.delete(0, signBuffer.length());

			return result;
		}
	}

	/**
	 * Tries the telephony device id first and falls back to the Wi-Fi MAC address. The result is
	 * cached in the public deviceId field; an empty value makes the next call look again.
	 */
	public static final String getDeviceId(Context context) {
		if(TextUtils.isEmpty(deviceId)){
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			if (TextUtils.isEmpty(deviceId)) {
				// fall back to the Wi-Fi MAC address
				WifiManager manager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				deviceId = manager.getConnectionInfo().getMacAddress();
			}
		}

		return deviceId;
	}

	public static String buildUrl(Context context, String url, int urlLevel) {

		return buildSignedUrl(context, url, urlLevel);

	}

	/**
	 * Writes two hex digits per byte, high nibble first; the unsigned shift and mask keep negative
	 * bytes in range, e.g. byte 0xA3 becomes a3. Null or empty input gives an empty string.
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null || bytes.length <= 0) {
			return "";
		}

		char[] chars = new char[bytes.length * 2];
		int index = 0;

		for (byte b : bytes) {
			int high = (b >>> 4) & 0xf;
			int low = b & 0xf;

			chars[index++] = HEX_DIGITS[high];
			chars[index++] = HEX_DIGITS[low];
		}

		return new String(chars);
	}

	public static void setUserId(String id) {
		userId = id;
	}

	/**
	 * judge if timestamp lies outside of today
	 */
	public static boolean isExpired(long timestamp) {
		if (timestamp == -1) {
			return true;
		}
		// formatDate leaves a trailing space after the date, so appending gives today's start, and
		// replacing everything after that space reuses the buffer for today's end.
		StringBuffer sb = new StringBuffer(formatDate("yyyy-MM-dd "));

		String todayStart = sb.append("00:00:00").toString();
		String todayEnd = sb.replace(sb.indexOf(" ") + 1, sb.length(),
				"23:59:59").toString();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		try {
			Date today = formatter.parse(todayStart);
			Date todayEndTime = formatter.parse(todayEnd);

			// Both ends are inclusive, so a time after 23:59:59.000 but within that last second
			// counts as expired.
			if (timestamp >= today.getTime()
					&& timestamp <= todayEndTime.getTime()) {
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {

		}

		// Reached only when parsing throws, which reports not expired.
		return false;
	}

	public static int getVersionCode(Context context) {

		int version = 0;
		try {
			String packagepath = context.getPackageName();
			final PackageManager packageManager = context.getPackageManager();
			PackageInfo pi = packageManager.getPackageInfo(packagepath, 0);
			version = pi.versionCode;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	public static String getYesterdayDate() {

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

		long time = new Date().getTime() - 24 * 3600 * 1000;
		return format.format(new Date(time));

	}

	/**
	 * A null url gives null, and urlLevel 0 or below only parses and rebuilds it. The device block
	 * must come first, because appendSignedParams sends the phone model that appendDeviceParams
	 * caches.
	 */
	private static String buildSignedUrl(Context context, String url,
			int urlLevel) {

		if (url == null) {
			return null;
		}
		Uri uri = Uri.parse(url);

		Uri.Builder builder = uri.buildUpon();

		long timestamp = System.currentTimeMillis();

		if (urlLevel > 0) {

			builder = appendDeviceParams(context, builder);

			builder = appendSignedParams(builder, timestamp);
		}

		return builder.toString();
	}

	public static void setDeviceToken(String token) {
		deviceToken = token;
	}

	/**
	 * Copies every public field of the host app's R$drawable, R$layout, R$id and R$string classes
	 * into the matching map. All four load inside one try, so a failure leaves the later kinds
	 * unloaded and is only logged.
	 */
	public static void loadResourceIds(Context context) {
		try {

			Class resClass = Class.forName(context.getPackageName() + ".R$"
					+ "drawable");
			Field[] idFields = resClass.getFields();
			for (int i = 0; i < idFields.length; i++) {
				String field = idFields[i].getName();
				// For a static field, Field.get ignores the object it is given; the value is
				// stored as an Integer.
				drawableIds.put(field, Integer.parseInt((idFields[i].get(field)
						.toString())));
			}

			resClass = Class.forName(context.getPackageName() + ".R$"
					+ "layout");
			idFields = resClass.getFields();

			for (int i = 0; i < idFields.length; i++) {
				String field = idFields[i].getName();
				layoutIds.put(field, Integer.parseInt((idFields[i]
						.get(field).toString())));
			}

			resClass = Class.forName(context.getPackageName() + ".R$" + "id");
			idFields = resClass.getFields();

			for (int i = 0; i < idFields.length; i++) {
				String field = idFields[i].getName();
				viewIds.put(field, Integer.parseInt((idFields[i]
						.get(field).toString())));
			}

			resClass = Class.forName(context.getPackageName() + ".R$"
					+ "string");
			idFields = resClass.getFields();

			for (int i = 0; i < idFields.length; i++) {
				String field = idFields[i].getName();
				stringIds.put(field, Integer.parseInt((idFields[i]
						.get(field).toString())));
			}
		} catch (Exception e) {
			Log.e("exception", e.getMessage());
		}
	}

	public static void setChannel(String ch) {
		if (!TextUtils.isEmpty(ch))
			channel = ch;
	}

	public static void setDevKey(String key) {
		devKey = key;
	}

	public static void setDevSecret(String secret) {
		devSecret = secret;
	}

	public static String formatDate(String formatter) {
		SimpleDateFormat format = new SimpleDateFormat(formatter);
		return format.format(new Date());
	}

}
