/*
 * Tests how StatDatabase's upload cursors hide rows that were already sent, when
 * SessionTracker.shouldSend says each kind of upload is due, and which day's section
 * UsageStatsReader reads. Each test inserts rows, moves the cursors with updateStatCursor or
 * updateEventCursor, and then checks the get*Records lists and hasData. The tests show that one
 * stat cursor covers both habit (session) rows and exception rows, and that hasData("file")
 * answers for them. A separate event cursor covers event rows and hasData("event"). The database
 * is opened before each test and closed after it.
 */
package com.calnera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.calnera.api.res.DeviceInfo;
import com.calnera.api.res.UsageStatsReader;
import com.calnera.api.stat.SessionTracker;
import com.calnera.api.stat.StatRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What keeps an upload from being sent again or too often: the cursors and shouldSend's periods; which day's usage is read. */
@RunWith(RobolectricTestRunner.class)
public class StatRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own StatDatabase
	 * object.
	 */
	private final StatDatabase db = new StatDatabase(app);

	@Before
	public void open() {
		db.open();
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void recordsAndHasDataAnswerOnlyRowsPastTheCursors() {
		db.insertHabit(habit("0"));
		// The exception row is inserted between the two habits, so moving the stat cursor to its
		// row id hides habit "0" and the exception but leaves habit "1".
		long crash = db.insertException(new StatRecord() {
			{
				setMessage("exception");
			}
		});
		db.insertHabit(habit("1"));
		db.insertEvent("share", "weibo", "L", null, null, "20261218");
		db.insertEvent("refresh", "top", "L", null, null, "20261218");
		db.updateStatCursor(crash);
		// This moves the event cursor to the first event row, "share", so only "refresh" is still
		// offered.
		db.updateEventCursor(((StatRecord) db.getEventRecords().get(0)).getRowId());

		StatRecord habit = (StatRecord) db.getSessionRecords("s1").get(0);
		// "1 1 0" means the one remaining habit has extra "1", key s1 has one row left, and no
		// exception row lies past the cursor.
		assertEquals("1 1 0", habit.getExtra() + " " + db.getSessionRecords("s1").size() + " "
				+ db.getExceptionRecords().size());
		StatRecord event = (StatRecord) db.getEventRecords().get(0);
		assertEquals("refresh 1", event.getEventId() + " " + db.getEventRecords().size());
		assertTrue(db.hasData("file") && db.hasData("event"));

		// Moving both cursors to the last rows still offered leaves neither kind of upload with
		// anything to send.
		db.updateStatCursor(habit.getRowId());
		db.updateEventCursor(event.getRowId());
		assertFalse(db.hasData("file") || db.hasData("event"));
	}

	@Test
	public void aCursorNeverMovesBack() {
		db.insertHabit(habit("0"));
		db.insertEvent("share", "weibo", "L", null, null, "20261218");
		db.updateStatCursor(((StatRecord) db.getSessionRecords("s1").get(0)).getRowId());
		db.updateEventCursor(((StatRecord) db.getEventRecords().get(0)).getRowId());
		// what StatManager saves after an upload that loaded nothing
		db.updateStatCursor(-1);
		// -1 is below every row id already passed, and the assertion requires the cursors to stay
		// where they were so that uploaded rows are not offered again.
		db.updateEventCursor(-1);
		assertFalse(db.hasData("file") || db.hasData("event"));
	}

	@Test
	public void firstSendOnlyWithData() {
		SessionTracker tracker = new SessionTracker();
		// The database is empty and no send times are stored, so neither kind is due; once a row
		// of each kind exists, both are due.
		assertFalse(tracker.shouldSend(app, "file") || tracker.shouldSend(app, "event"));
		db.insertHabit(habit("0"));
		db.insertEvent("share", "weibo", "L", null, null, "20261218");
		assertTrue(tracker.shouldSend(app, "file") && tracker.shouldSend(app, "event"));
	}

	@Test
	public void laterSendsWaitSixHoursForFilesAndHalfAnHourForEvents() {
		SessionTracker tracker = new SessionTracker();
		SharedPreferences prefs = SessionTracker.getPrefs(app);
		long now = System.currentTimeMillis(), minute = 60 * 1000;
		// lastSendDate is the file period's key and lastSendEventData the event period's key; 359
		// and 29 minutes fall one minute short of six hours (360) and thirty minutes.
		prefs.edit().putLong("lastSendDate", now - 359 * minute).putLong("lastSendEventData", now - 29 * minute).commit();
		assertFalse(tracker.shouldSend(app, "file") || tracker.shouldSend(app, "event"));
		// 361 and 31 minutes put both periods one minute past their limit, so both kinds are due.
		prefs.edit().putLong("lastSendDate", now - 361 * minute).putLong("lastSendEventData", now - 31 * minute).commit();
		assertTrue(tracker.shouldSend(app, "file") && tracker.shouldSend(app, "event"));
	}

	@Test
	public void usageIsTakenFromTheAskedDaysSectionOnly() throws Exception {
		// the stand-in dumpsys without today's line for the app: only yesterday's section names it
		Path data = Paths.get("stubs/data/usagestats.txt");
		byte[] kept = Files.readAllBytes(data);
		try {
			// Every line beginning "today " is removed (the (?m) flag anchors ^ at each line), and
			// the finally block writes the original bytes back for later tests.
			Files.write(data, new String(kept, "UTF-8").replaceAll("(?m)^today .*\n", "").getBytes("UTF-8"));
			// A null day gets null back, because only yesterday's section still names the app;
			// yesterday's date finds that section with a runCount of 5.
			assertNull(UsageStatsReader.readUsageStats(app, null));
			assertEquals(5, UsageStatsReader.readUsageStats(app, DeviceInfo.getYesterdayDate()).runCount);
		} finally {
			Files.write(data, kept);
		}
	}

	/**
	 * Builds a habit row under key s1 and label MainActivity; only extra differs between rows, so
	 * assertions can tell them apart.
	 */
	private static StatRecord habit(String extra) {
		StatRecord r = new StatRecord();
		r.setMessage("habit");
		r.setEventKey("s1");
		r.setEventLabel("MainActivity");
		r.setExtra(extra);
		return r;
	}
}
