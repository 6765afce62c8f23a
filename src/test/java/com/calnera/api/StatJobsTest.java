/*
 * Robolectric tests that run the statistics SDK through MainActivity, EoeService and EoeReceiver.
 * They check what the SDK keeps in preferences and StatDatabase and what arrives in the Stubs
 * inbox. Before each test the server is reset, the default uncaught-exception handler is replaced
 * by a recorder, and the agent's run count is zeroed. connectivityChange and Launch.settle then
 * drive the background work until a condition holds.
 */
package com.calnera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.calnera.api.res.DeviceInfo;
import com.calnera.api.stat.EoeReceiver;
import com.calnera.api.stat.EoeService;
import com.calnera.api.stat.SessionTracker;
import com.calnera.api.stat.StatRecord;
import com.ixmevex.yulu.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import host.Launch;
import stubs.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 11–15: the SDK as MainActivity and the manifest join it, against the stand-in stats server. */
@RunWith(RobolectricTestRunner.class)
public class StatJobsTest {
	private Application app;
	private SharedPreferences prefs;
	/**
	 * The handler that start replaces, put back after each test so that no test leaves its
	 * recorder installed.
	 */
	private Thread.UncaughtExceptionHandler before;
	/** What reached the handler that was in place before the SDK's, with the exception rows stored by then. */
	private final List<String> passedOn = new ArrayList<String>();
	/**
	 * Counts the calls to connectivityChange in this test; JUnit builds a new instance per test,
	 * so each test's first change goes through sendBroadcast.
	 */
	private int changes;

	@Before
	public void start() throws Exception {
		// The inbox folders 0001 and 0002 expected below assume that each test begins from this
		// reset.
		Stubs.admin("reset");
		Launch.install();
		app = RuntimeEnvironment.getApplication();
		prefs = SessionTracker.getPrefs(app);
		before = Thread.getDefaultUncaughtExceptionHandler();
		// The recorder appends the message and the number of exception rows already stored, so
		// "after 1" proves the SDK stored the row before passing the crash on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
				passedOn.add(e.getMessage() + " after " + db(d -> d.getExceptionRecords()).size()));
		// a new process: the agent's tracker has counted no run yet
		Field tracker = EnhancedAgent.class.getDeclaredField("tracker");
		tracker.setAccessible(true);
		Field runCount = SessionTracker.class.getDeclaredField("runCount");
		runCount.setAccessible(true);
		// The tracker is static (read with get(null)), so without this a run counted by an earlier
		// test would carry into this one.
		runCount.setInt(tracker.get(null), 0);
	}

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void openingAndLeavingMainStoresHabitsAndSendsDevice() throws Exception {
		// setup creates, starts and resumes the activity, and pause closes the visit, giving two
		// session rows with extras 0 and 1.
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		String session = prefs.getString("session_id", null);
		assertNotNull(session);
		List<StatRecord> rows = db(d -> d.getSessionRecords(session));
		assertEquals("MainActivity 0,MainActivity 1,", habits(rows));
		// upt is written in the background, so wait up to 10 seconds before checking that it holds
		// exactly 14 digits.
		assertTrue(Launch.settle(10000, () -> prefs.contains("upt")));
		assertTrue(prefs.getString("upt", "").matches("\\d{14}"));
		File[] device = Stubs.inbox("device");
		assertEquals(1, device.length);
		assertTrue(read(device[0]).contains("runcount=7&totalruntime=360000&upt=unknown"));

		// offline the service sends nothing and stops
		Launch.offline(app);
		// With no network, a hardware request still starts the service, which must stop itself
		// without sending.
		EoeService service = Robolectric.buildService(EoeService.class, new Intent(app, EoeService.class)
				.putExtra("hardwareOrfile", "hardWare")).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void uncaughtExceptionIsStoredThenPassedOn() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		crash("crash in a worker");
		assertEquals(List.of("crash in a worker after 1"), passedOn);
		StatRecord row = (StatRecord) db(d -> d.getExceptionRecords()).get(0);
		// The first frame is the lambda in crash, where the exception was thrown.
		assertTrue(row.getStackTrace().startsWith(StatJobsTest.class.getName() + ".lambda$"));
		assertTrue(row.getCause().startsWith("java.lang.IllegalStateException: crash in a worker\n"));
		assertEquals(Build.BOARD + " " + Build.VERSION.SDK + " " + Build.VERSION.RELEASE + " 1 "
				+ DeviceInfo.getDeviceId(app), row.getBoard() + " " + row.getSdkVersion() + " "
				+ row.getRelease() + " " + row.getVersionCode() + " " + row.getUniqueCode());

		// a crash whose device details can't be read is passed on all the same
		DeviceInfo.deviceId = null;
		// Clearing the cached id and revoking phone-state permission makes the SDK fail to read
		// device details.
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setReadPhoneStatePermission(false);
		try {
			crash("crash without phone state");
		} finally {
			shadowOf(phone).setReadPhoneStatePermission(true);
		}
		// Still "after 1": the second crash added no row, yet it reached the earlier handler.
		assertEquals(List.of("crash in a worker after 1", "crash without phone state after 1"), passedOn);
	}

	@Test
	public void connectivityChangeUploadsHabitsAndCrashesOnce() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
		crash("crash before upload");
		String session = prefs.getString("session_id", null);
		connectivityChange(10000, () -> prefs.contains("lastSendDate"));
		File first = new File("stubs/inbox/receive_file/0001");
		// Each habit row is uploaded as session id, label, extra and a number, followed by a blank
		// line.
		assertTrue(read(new File(first, "habitinfo.txt")).matches(session + "\nMainActivity\n0\n\\d+\n\n"
				+ session + "\nMainActivity\n1\n\\d+\n\n"));
		assertTrue(read(new File(first, "exceptioninfo.txt")).contains("crash before upload"));
		// After the first upload, the local text files are gone and the database holds no "file"
		// data.
		assertEquals(0, app.getDir("sdk_stat_txtfiles", Context.MODE_PRIVATE).list().length);
		assertFalse(db(d -> d.hasData("file")));

		main.resume().pause();
		// 6 × 3600 × 1000 + 1000 = 21,601,000 ms before now, so the next change finds the upload
		// due.
		long due = System.currentTimeMillis() - 6 * 3600 * 1000 - 1000;
		prefs.edit().putLong("lastSendDate", due).commit();
		connectivityChange(10000, () -> prefs.getLong("lastSendDate", 0) > due);
		File later = new File("stubs/inbox/receive_file/0002");
		// Splitting on "MainActivity" gives one more piece than there are matches, so 2 means only
		// the two rows from the second visit were sent.
		assertEquals(2, read(new File(later, "habitinfo.txt")).split("MainActivity").length - 1);
		assertFalse(new File(later, "exceptioninfo.txt").exists());
	}

	@Test
	public void savedEventsAreUploadedOnce() throws Exception {
		SessionTracker tracker = new SessionTracker();
		tracker.saveEvent(app, "share", "L", "weibo");
		connectivityChange(10000, () -> prefs.contains("lastSendEventData"));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// saveEvent(app, "share", "L", "weibo") is uploaded as L.txt, holding "share,weibo,0,"
		// plus today's yyyyMMdd and a blank line.
		assertEquals("share,weibo,0," + today + "\n\n", read(new File("stubs/inbox/rev_event/0001/L.txt")));
		assertFalse(held("sdk_event_txtfiles"));

		tracker.saveEvent(app, "refresh", "L", "top");
		// 30 × 60 × 1000 + 1000 = 1,801,000 ms ago, which makes the event upload due again.
		long due = System.currentTimeMillis() - 30 * 60 * 1000 - 1000;
		prefs.edit().putLong("lastSendEventData", due).commit();
		connectivityChange(10000, () -> prefs.getLong("lastSendEventData", 0) > due);
		assertEquals("refresh,top,0," + today + "\n\n", read(new File("stubs/inbox/rev_event/0002/L.txt")));
	}

	@Test
	public void yesterdaysUsageIsSentOnce() throws Exception {
		connectivityChange(10000, () -> prefs.contains("use_un_ling"));
		assertEquals(DeviceInfo.getYesterdayDate(), prefs.getString("use_un_ling", null));
		// The condition is never true, so this waits the full 3 seconds, giving a repeat send time
		// to appear before the count is checked.
		connectivityChange(3000, () -> false);
		File[] sent = Stubs.inbox("rev_usedata");
		assertEquals(1, sent.length);
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000));
		assertEquals("currenttime=" + yesterday + "&runcount=5&totalruntime=240000\n", read(sent[0]));
	}

	@Test
	public void aLostConnectionStartsNothing() throws Exception {
		Launch.offline(app);
		new EoeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Whether this process holds a file open whose path contains part (Linux's /proc/self/fd). */
	public static boolean held(String part) throws Exception {
		File[] fds = new File("/proc/self/fd").listFiles();
		for (File fd : fds) {
			try {
				// Each entry is a symbolic link to what the descriptor has open; a descriptor
				// closed between listing and reading throws and is skipped.
				if (Files.readSymbolicLink(fd.toPath()).toString().contains(part)) {
					return true;
				}
			} catch (Exception closedMeanwhile) {
			}
		}
		return false;
	}

	/**
	 * A connectivity change as the system delivers it: the first to the receiver that the manifest
	 * registers; later ones to a new EoeReceiver, as a device makes one for each broadcast (Robolectric
	 * keeps the registered one). Then drives the app until done, at most millis.
	 */
	private void connectivityChange(long millis, BooleanSupplier done) throws Exception {
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (changes++ == 0) {
			app.sendBroadcast(change);
		} else {
			new EoeReceiver().onReceive(app, change);
		}
		Launch.settle(millis, done);
	}

	private static void crash(String message) throws InterruptedException {
		// The exception escapes the worker to the default handler set in start, and join makes
		// sure passedOn is complete before the caller asserts.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		worker.start();
		worker.join();
	}

	private static String habits(List<StatRecord> rows) {
		StringBuilder sb = new StringBuilder();
		for (StatRecord r : rows) {
			sb.append(r.getEventLabel() + " " + r.getExtra() + ",");
		}
		return sb.toString();
	}

	private <T> T db(Function<StatDatabase, T> query) {
		// Opens a new connection for each query and closes it even when the query throws.
		StatDatabase db = new StatDatabase(app);
		db.open();
		try {
			return query.apply(db);
		} finally {
			db.close();
		}
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
