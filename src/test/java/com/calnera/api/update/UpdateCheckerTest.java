/*
 * Runs UpdateChecker from the app's MainActivity and follows its dialogs. A progress dialog titled
 * "Checking for updates" comes first, then an alert with the update's details, a notice that the
 * version is already the newest, or, when offline, a network message without any progress dialog.
 * check starts a check and returns the progress dialog, and answer waits for a different dialog to
 * become latest and returns that alert.
 */
package com.calnera.api.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.calnera.api.cache.CacheManager;
import com.ixmevex.yulu.MainActivity;

import host.Launch;
import stubs.Stubs;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
	MainActivity host;

	@Before
	public void start() throws Exception {
		Stubs.admin("reset");
		Launch.install();
		host = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets work started when the activity launched settle before any dialog is compared.
		Launch.settle(2000);
	}

	/** Checks for an update from the host activity and answers the dialog that shows first. */
	ProgressDialog check() {
		new UpdateChecker(host).checkUpdate();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Checking for updates", shadowOf(progress).getTitle().toString());
		return (ProgressDialog) progress;
	}

	/** Waits for the check's answer: the alert that follows the progress dialog. */
	static AlertDialog answer(Dialog progress) throws Exception {
		// The answer is recognized as the first dialog other than the progress dialog, which must
		// be closed by then.
		assertTrue(Launch.settle(10000, () -> ShadowDialog.getLatestDialog() != progress));
		assertFalse(progress.isShowing());
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		return alert;
	}

	@Test
	public void checkShowsUpdateOrAlreadyNewestOrNetworkDialog() throws Exception {
		AlertDialog update = answer(check());
		assertEquals("New version available", shadowOf(update).getTitle().toString());
		assertEquals("Date: 2011-04-05\nVersion: 2.0\nSize: 6.2KB\nNotes: 新增表情下载；刷新更快；修复若干问题。",
				shadowOf(update).getMessage().toString());
		update.dismiss();

		// once version 2 is installed, the check sends its versionCode
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).versionCode = 2;
		AlertDialog newest = answer(check());
		assertEquals("Notice", shadowOf(newest).getTitle().toString());
		assertEquals("You already have the newest version.", shadowOf(newest).getMessage().toString());
		newest.dismiss();

		// no answer within 30 s: the SDK's download threads are held at the CacheManager's lock meanwhile
		synchronized (CacheManager.getInstance(host)) {
			ProgressDialog progress = check();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
			assertTrue(progress.isShowing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertFalse(progress.isShowing());
		}
		// After the lock is released, the alert that follows is waited for and dismissed before
		// the offline case.
		answer(ShadowDialog.getLatestDialog()).dismiss();

		Launch.offline(host);
		new UpdateChecker(host).checkUpdate();
		// When offline, the alert is already the latest dialog right after checkUpdate returns,
		// with no waiting.
		AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offline.isShowing());
		assertEquals("No network connection. Please check your network settings.", shadowOf(offline).getMessage().toString());
	}
}
