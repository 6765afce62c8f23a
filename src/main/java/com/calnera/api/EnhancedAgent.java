package com.calnera.api;

import android.content.Context;

import com.calnera.api.res.DeviceInfo;
import com.calnera.api.stat.EoeCrashHandler;
import com.calnera.api.stat.SessionTracker;
import com.calnera.api.update.UpdateInfo;
import com.calnera.api.update.UpdateManager;

/**
 * Entry point of the SDK for the host application.
 */
public class EnhancedAgent {

	/** True once verify found the SDK able to run in this process. */
	public static boolean verified = false;

	private static final SessionTracker tracker = new SessionTracker();

	/**
	 * Loads the host's resource ids and installs the crash handler once.
	 */
	public static void init(Context context) {
		DeviceInfo.loadResourceIds(context);
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof EoeCrashHandler)) {
			new EoeCrashHandler().init(context);
		}
	}

	/** Records the start of an activity. */
	public static void onResume(Context context) {
		tracker.recordStartup(context);
	}

	/** Records the exit of an activity. */
	public static void onPause(Context context) {
		tracker.recordExit(context);
	}

	/**
	 * Makes sure the resource ids are loaded in this process, which services and tasks need
	 * when no activity called init.
	 */
	public static boolean verify(Context context) {
		if (DeviceInfo.stringIds.isEmpty()) {
			DeviceInfo.loadResourceIds(context);
		}
		verified = !DeviceInfo.stringIds.isEmpty();
		return verified;
	}

	/** Starts downloading the given update. */
	public static void downloadUpdate(Context context, UpdateInfo info) {
		new UpdateManager(context, info).start();
	}
}
