/*
 * Robolectric tests of the launcher's timeline: the first page shown and cached, More appending
 * older pages, Refresh putting new statuses first, the offline path that pages through cache.db,
 * and recovery from refused consumer keys. Several of its static helpers are imported by RulesTest
 * and ScreensTest. The server is reset before each test. After each test the consumer keys are put
 * back, because key recovery writes them into static fields of Weibo that outlive a single test.
 */
package com.ixmevex.yulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmevex.weibo.Status;
import com.ixmevex.weibo.Weibo;
import com.ixmevex.yaochen.R;

import host.Launch;
import stubs.Stubs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5: the launcher's timeline, More, Refresh, the offline cache and key recovery. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	/** The built-in consumer keys; key recovery (initKey) overwrites these static fields. */
	static final String KEY = Weibo.CONSUMER_KEY, SECRET = Weibo.CONSUMER_SECRET;
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		Launch.install();
		Stubs.admin("reset");
	}

	@After
	public void restoreKeys() {
		// Runs even when a test fails, so later tests in the same JVM still start from the
		// built-in keys.
		Weibo.CONSUMER_KEY = KEY;
		Weibo.CONSUMER_SECRET = SECRET;
	}

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The launcher once page 1 has arrived and is cached. */
	static MainActivity loaded() throws Exception {
		MainActivity main = launch();
		// Both the list and the database must hold 20 rows, so callers can rely on the page being
		// cached as well as shown.
		assertTrue(Launch.settle(10000, () -> main.statuses.size() == 20 && cached().size() == 20));
		return main;
	}

	/** The stand-in's status ids from number newest down to number oldest. */
	static List<Long> ids(int newest, int oldest) {
		List<Long> ids = new ArrayList<Long>();
		for (int n = newest; n >= oldest; n--) {
			// Each id is 3500000000000000 plus n, so ids(50, 31) gives the 20 ids of the first
			// page, newest first.
			ids.add(3500000000000000L + n);
		}
		return ids;
	}

	static List<Long> idsOf(List<?> statusesOrRows) {
		List<Long> ids = new ArrayList<Long>();
		for (Object s : statusesOrRows) {
			// A Status gives getId; a cache row is a map that holds its id as a String, which is
			// parsed here.
			ids.add(s instanceof Status ? ((Status) s).getId() : Long.valueOf((String) ((Map<?, ?>) s).get("id")));
		}
		return ids;
	}

	/** The status ids in the app's cache.db, highest first. */
	static List<Long> cached() {
		List<Long> ids = new ArrayList<Long>();
		File file = RuntimeEnvironment.getApplication().getDatabasePath("cache.db");
		// A missing file means nothing is cached yet and gives an empty list, since a read-only
		// open would fail on it.
		if (file.exists()) {
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
					Cursor c = db.rawQuery("select id from cache_content order by id desc", null)) {
				while (c.moveToNext()) {
					ids.add(c.getLong(0));
				}
			}
		}
		return ids;
	}

	/** The live threads that run code of type's inner classes, such as the threads it starts. */
	static List<Thread> threadsIn(Class<?> type) {
		List<Thread> threads = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// A frame from a nested or anonymous class of type (its name plus "$") marks the
				// thread; frames of type itself do not count.
				if (frame.getClassName().startsWith(type.getName() + "$")) {
					threads.add(thread.getKey());
					break;
				}
			}
		}
		return threads;
	}

	/** Taps More and waits until the footer shows the button again. */
	static void more(MainActivity main) throws Exception {
		main.btn_more.performClick();
		// idle runs the main-thread work the click posted before waiting; the wait assumes the
		// button is hidden while a page loads.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Launch.settle(10000, () -> main.btn_more.getVisibility() == View.VISIBLE));
	}

	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// With no toast yet the answer is empty text, so conditions that compare against it stay
		// false instead of throwing.
		return toast == null ? "" : ((TextView) toast.getView()).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsFirstPageAndCachesIt() throws Exception {
		MainActivity main = loaded();
		assertEquals(ids(50, 31), idsOf(main.statuses));
		assertEquals(ids(50, 31), cached());
		View row = main.adapter.getView(0, null, main.listView);
		Date created = Date.from(Instant.parse("2010-11-30T09:15:29Z")); // Tue Nov 30 17:15:29 +0800 2010
		// The expected text is formatted in the JVM's default zone, so the check holds in whatever
		// zone the tests run.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created), text(row, R.id.item_time));
		Spanned content = (Spanned) ((TextView) row.findViewById(R.id.item_content)).getText();
		ImageSpan[] faces = content.getSpans(0, content.length(), ImageSpan.class);
		// The first ImageSpan must cover exactly the phrase [哈哈] in the row's text.
		assertEquals("[哈哈]", content.subSequence(content.getSpanStart(faces[0]), content.getSpanEnd(faces[0])).toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_thumbnail).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_ret_layout).getVisibility());
		assertEquals(main.statuses.get(0).getRetweeted_status().getText(), text(row, R.id.item_ret_content));
		// the loading thread ends once its page is in
		assertTrue(Launch.settle(5000, () -> threadsIn(MainActivity.class).isEmpty()));
	}

	@Test
	public void moreAppendsTheNextPageAndCachesIt() throws Exception {
		MainActivity main = loaded();
		// The second page, statuses 30 to 11, is appended below the first, in the list and in the
		// cache alike.
		main.btn_more.performClick();
		assertTrue(Launch.settle(10000, () -> main.statuses.size() == 40 && cached().size() == 40));
		assertEquals(ids(50, 11), idsOf(main.statuses));
		assertEquals(ids(50, 11), cached());
		assertEquals(40, main.adapter.getCount());

		// a page that fails is asked for again by the next tap
		Stubs.admin("refuse_builtin?on=1");
		// With the built-in key refused this tap fails. The next tap, after the key is allowed
		// again, must ask for the same page, 10 to 1, bringing the list to 50.
		more(main);
		Stubs.admin("refuse_builtin?on=0");
		more(main);
		assertTrue(Launch.settle(10000, () -> main.statuses.size() == 50));
		assertEquals(ids(50, 1), idsOf(main.statuses));
	}

	@Test
	public void reloadPutsNewStatusesFirstAndToastsHowMany() throws Exception {
		MainActivity main = loaded();
		// The server adds three statuses above the old top, ids 51 to 53.
		Stubs.admin("add_statuses?count=3");
		main.reload.performClick();
		// The expected toast is the you string, then the count 3, then the new_weibo string.
		String three = app.getString(R.string.you) + 3 + app.getString(R.string.new_weibo);
		assertTrue(Launch.settle(10000, () -> three.equals(toast()) && cached().size() == 23));
		assertEquals(ids(53, 31), idsOf(main.statuses));
		assertEquals(ids(53, 31), cached());
		// A second refresh finds nothing newer and toasts no_weibo; offline, a third refresh
		// toasts net_error.
		main.reload.performClick();
		assertTrue(Launch.settle(10000, () -> app.getString(R.string.no_weibo).equals(toast())));
		Launch.offline(RuntimeEnvironment.getApplication());
		main.reload.performClick();
		assertTrue(Launch.settle(5000, () -> app.getString(R.string.net_error).equals(toast())));
	}

	@Test
	public void offlineShowsCachedRowsNewestFirstAndMorePagesOlderOnes() throws Exception {
		MainActivity online = loaded();
		online.btn_more.performClick();
		assertTrue(Launch.settle(10000, () -> cached().size() == 40));
		Launch.offline(RuntimeEnvironment.getApplication());
		// Confirms the app itself sees no network before the taps that follow.
		assertFalse(Util.isNetworkAvailable(app));
		// the list loaded online keeps its rows when a tap finds the network gone
		more(online);
		assertEquals(40, online.adapter.getCount());
		// A fresh launch while offline reads the cache: the newest 20 (50 to 31) go into
		// cacheStatuses, and More pages on to the next 20.
		MainActivity main = launch();
		assertTrue(Launch.settle(5000, () -> main.adapter.getCount() == 20));
		assertEquals(ids(50, 31), idsOf(main.cacheStatuses));
		assertEquals(online.statuses.get(0).getText(), text(main.adapter.getView(0, null, main.listView), R.id.item_content));
		main.btn_more.performClick();
		assertTrue(Launch.settle(5000, () -> main.adapter.getCount() == 40));
		assertEquals(ids(50, 11), idsOf(main.cacheStatuses));
		// With the database deleted, an offline launch has nothing to show and puts no_data_tips
		// in failTv.
		app.deleteDatabase("cache.db");
		MainActivity empty = launch();
		assertTrue(Launch.settle(5000, () -> empty.failTv.getVisibility() == View.VISIBLE));
		assertEquals(app.getString(R.string.no_data_tips), empty.failTv.getText().toString());
	}

	@Test
	public void refusedKeysAreReplacedAndReloadBringsTheTimeline() throws Exception {
		// The server refuses the built-in consumer key, so the first load fails and the app
		// fetches new keys, storing all four in the preferences file named key.
		Stubs.admin("refuse_builtin?on=1");
		MainActivity main = launch();
		SharedPreferences keys = app.getSharedPreferences("key", 0);
		assertTrue(Launch.settle(10000, () -> main.failTv.getVisibility() == View.VISIBLE && keys.contains("token_secret")));
		assertEquals(app.getString(R.string.requestFail), main.failTv.getText().toString());
		// The stored values must equal, field for field, the set the key server answers.
		assertEquals(Map.of("app_key", "2849184197", "app_secret", "7ab44f0cff047e3af26f193b0daf415b",
				"token", "4c040875208c73dbbbabf6168e9b3939", "token_secret", "9ff3bcff2243182040e21a35f4d81590"), keys.getAll());
		// Reload signs with the new keys, which the server accepts, so the first page arrives and
		// failTv is hidden.
		main.reload.performClick();
		assertTrue(Launch.settle(10000, () -> main.statuses.size() == 20 && main.failTv.getVisibility() == View.GONE));
		assertEquals(ids(50, 31), idsOf(main.statuses));
	}
}
