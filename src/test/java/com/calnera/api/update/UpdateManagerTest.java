/*
 * Robolectric tests of the app's update flow. An update check shows a dialog, and its positive
 * button downloads the APK, compares it with the MD5 the server announces, and moves the
 * notification from a progress bar to a "Tap to install" state. Other paths are also covered: a
 * wrong MD5, the negative button, a removed card, too little internal storage, and a lost network.
 * start resets the server switches and builds MainActivity before each test, and tap runs one
 * check and presses one button. The helpers shown, notification and await read the notification's
 * views and poll for results without running the main looper.
 */
package com.calnera.api.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnera.api.EnhancedAgent;
import com.calnera.api.StatJobsTest;
import com.ixmevex.yaochen.R;
import com.ixmevex.yulu.MainActivity;

import host.Launch;
import stubs.Stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * The expected APK bytes, read from a path relative to the working directory; read answers
	 * null on failure, so a missing file shows up as a failed comparison.
	 */
	static final byte[] APK = read(new File("stubs/data/yulu-2.apk"));
	MainActivity host;
	NotificationManager notifications;
	/**
	 * The download folder on the mounted card; the first test expects it to hold exactly one file.
	 */
	File card;

	@Before
	public void start() throws Exception {
		// Resets the server switches first, so switches such as wrong_md5 left on by an earlier
		// test are off before the activity starts.
		Stubs.admin("reset");
		Launch.install();
		// a device with a card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		card = new File(Environment.getExternalStorageDirectory(), "download");
		host = Robolectric.buildActivity(MainActivity.class).setup().get();
		Launch.settle(2000);
		notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Answers null instead of throwing, so a bad path cannot break the static initializer of APK
	 * with an ExceptionInInitializerError.
	 */
	static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only names ending in .apk count; listFiles answers null for a directory that does not exist.
	 */
	static File[] apks(File dir) {
		return dir.listFiles((d, name) -> name.endsWith(".apk"));
	}

	/** The texts a notification shows, its progress bar's too. */
	String shown(Notification n) {
		// Inflates the RemoteViews into a throwaway parent and reads its direct children in order,
		// e.g. "icon | 语录 2.0 | bar 100 | 100%". The cast assumes the layout's root is a
		// ViewGroup.
		View view = n.contentView.apply(host, new FrameLayout(host));
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			texts.add(child instanceof TextView ? ((TextView) child).getText().toString()
					: child instanceof ProgressBar ? "bar " + ((ProgressBar) child).getProgress() : "icon");
		}
		return String.join(" | ", texts);
	}

	/** The only notification. */
	Notification notification() {
		// Fails unless exactly one notification is posted, which is why each new tap is preceded
		// by cancelAll.
		assertEquals(1, shadowOf(notifications).size());
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	/** Waits without running the main looper, so what the download thread posts stays queued. */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		// At most 200 polls of 50 ms, about 10 seconds, then one last check whose answer is
		// returned.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	/** Checks for an update and taps a button of the update dialog; the dialog runs its listener, only that. */
	void tap(int button) throws Exception {
		// The dialog is found by polling for a showing AlertDialog that is not a ProgressDialog,
		// since ProgressDialog extends AlertDialog and a progress dialog may be the latest one.
		new UpdateChecker(host).checkUpdate();
		assertTrue(Launch.settle(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()));
		// Runs one main-looper task at a time, up to 50, until exactly one new toast appears, so
		// later work stays queued for the caller to observe step by step.
		int toasts = ShadowToast.shownToastCount();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		for (int i = 0; i < 50 && ShadowToast.shownToastCount() == toasts; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void okDownloadsTheApkChecksItsMd5AndNotifies() throws Exception {
		// await polls instead of running the looper, so the file and the 100% progress state are
		// seen before any completion work is run.
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(await(() -> card.list() != null && card.list().length == 1 && shadowOf(notifications).size() == 1
				&& shown(notification()).endsWith("100%")));
		assertEquals("icon | 语录 2.0 | bar 100 | 100%", shown(notification()));
		// During the download the notification carries the ongoing flag, so the user cannot
		// dismiss it.
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		File apk = card.listFiles()[0];
		assertArrayEquals(APK, read(apk));

		// settle gets the chance to run what the download posted; the same single notification
		// then shows the complete state.
		assertTrue(Launch.settle(10000, () -> shown(notification()).contains("Tap to install")));
		Notification done = notification();
		assertEquals(R.drawable.eoesdk_update_stat_sys_download_complete, done.icon);
		// The last text is a time of day, two digits, a colon and two more digits.
		assertTrue(shown(done), shown(done).matches("icon \\| 语录 2.0 \\| Download complete. Tap to install. \\| \\d\\d:\\d\\d"));
		// The content intent views the APK file with the package-archive MIME type, which is how
		// an install is requested.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk).toString(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the MD5 check let go of the file
		assertFalse(StatJobsTest.held(apk.getName()));

		// With wrong_md5 the server announces a digest that is not the file's, so the check fails
		// and the notification says the file is damaged, with the warning icon; the folder still
		// lists just the earlier APK's name.
		Stubs.admin("wrong_md5?on=1");
		notifications.cancelAll();
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Launch.settle(10000, () -> shadowOf(notifications).size() == 1 && shown(notification()).contains("damaged")));
		assertEquals(android.R.drawable.stat_sys_warning, notification().icon);
		assertEquals(List.of(apk.getName()), List.of(card.list()));

		notifications.cancelAll();
		// The negative button posts no notification, though tap still waits for exactly one toast.
		tap(DialogInterface.BUTTON_NEGATIVE);
		Launch.settle(1000);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void withoutCardTheApkGoesToInternalStorageIfRoomAndWithoutServerMd5IsKept() throws Exception {
		// downloadUpdate is called directly with a hand-made UpdateInfo, skipping the check and
		// its dialog; no md5 is set, and the finished file is still kept.
		UpdateInfo info = new UpdateInfo();
		info.uri = "http://sdk.appstore.example/apk/yulu-2.apk";
		info.title = "语录 2.0";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// 3 MB must stay free beside the APK; 768 blocks of 4 KB are 3 MB exactly
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 768, 768);
		// With exactly the 3 MB floor free, nothing lands in the files dir and no notification
		// offers an install.
		EnhancedAgent.downloadUpdate(host, info);
		Launch.settle(2000);
		assertEquals(0, apks(host.getFilesDir()).length);
		assertTrue(shadowOf(notifications).getAllNotifications().stream().noneMatch(n -> shown(n).contains("Tap")));

		// 770 blocks leave 8 KB above the 3 MB floor, room enough for this APK, so the download
		// goes to the app's files dir.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 770, 770);
		notifications.cancelAll();
		EnhancedAgent.downloadUpdate(host, info);
		assertTrue(Launch.settle(10000, () -> shadowOf(notifications).size() == 1 && shown(notification()).contains("Tap to install")));
		File apk = apks(host.getFilesDir())[0];
		assertArrayEquals(APK, read(apk));
		assertEquals(Uri.fromFile(apk).toString(), shadowOf(notification().contentIntent).getSavedIntent().getDataString());

		// offline: no download starts
		Launch.offline(host);
		notifications.cancelAll();
		EnhancedAgent.downloadUpdate(host, info);
		Launch.settle(2000);
		assertEquals("No network connection. Please check your network settings.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(notifications).size());
		// The APK from the step before is still there; going offline removes nothing.
		assertEquals(1, apks(host.getFilesDir()).length);
	}
}
