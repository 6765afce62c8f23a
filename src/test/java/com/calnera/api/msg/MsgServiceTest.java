/*
 * Tests how MsgService fetches messages and what triggers it. A connectivity broadcast makes it
 * store messages and their actions in StatDatabase and post notifications under the message ids.
 * Boot and daily alarm receivers schedule it. stored flattens message rows to "id hasIntent" and
 * action rows to "id uri names|values". opened turns a notification's PendingIntent back into the
 * activity intent, unwrapping a chooser. The ver_sync value saved after a fetch keeps the next
 * fetch from storing the same messages twice.
 */
package com.calnera.api.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calnera.api.EnhancedAgent;
import com.calnera.api.StatDatabase;
import com.calnera.api.res.DeviceInfo;

import host.Launch;
import stubs.Stubs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MsgServiceTest {
	Application app;
	NotificationManager notifications;

	@Before
	public void start() throws Exception {
		Stubs.admin("reset");
		Launch.install();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The actions flag picks which table to list, and each call opens and closes its own
	 * StatDatabase.
	 */
	static List<String> stored(Context context, boolean actions) {
		StatDatabase db = new StatDatabase(context);
		db.open();
		List<String> rows = new ArrayList<String>();
		for (Object o : actions ? db.getActions() : db.getMessages()) {
			rows.add(actions ? ((MsgAction) o).id + " " + ((MsgAction) o).uri + " " + ((MsgAction) o).extraNames
					+ "|" + ((MsgAction) o).extraValues : ((MsgItem) o).id + " " + ((MsgItem) o).hasIntent);
		}
		db.close();
		return rows;
	}

	/** The activity intent a notification opens: the chooser's target, or the intent itself. */
	Intent opened(int id) {
		// The notification's contentIntent is a PendingIntent; its shadow exposes the intent it
		// was built with.
		Intent intent = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}

	@Test
	public void connectivityChangeStoresNewMessagesOnceAndNotifiesEach() throws Exception {
		EnhancedAgent.verify(app);
		StatDatabase db = new StatDatabase(app);
		db.open();
		// Message 105 is stored before the fetch and is missing from the list afterwards.
		db.insertMessage("105", "0", String.valueOf(System.currentTimeMillis() + 86400000L), "false", "withdrawn", "", "false");
		db.close();

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Launch.settle(10000, () -> shadowOf(notifications).getNotification(107) != null));
		// 106 has no intent, so it has no action row, which is why there are five messages but
		// only four actions.
		assertEquals(List.of("101 true", "102 true", "103 true", "106 false", "107 true"), stored(app, false));
		assertEquals(List.of("101 http://img.stub.example/large/1.png from#EOESDK#campaign#EOESDK#|msg101#EOESDK#welcome#EOESDK#",
				"102 http://sdk.appstore.example/apk/yulu-2.apk |", "103 http://sdk.feedback-service.example/feedback.html |",
				"107 http://api.t.sina.com.cn/emotions.json |"),
				stored(app, true));
		// After the fetch, sdk_shared holds ver_sync "2".
		assertEquals("2", app.getSharedPreferences("sdk_shared", Context.MODE_PRIVATE).getString("ver_sync", null));

		Intent first = opened(101);
		assertEquals(Intent.ACTION_VIEW, first.getAction());
		assertEquals("http://img.stub.example/large/1.png", first.getDataString());
		assertEquals("msg101", first.getStringExtra("from"));
		assertEquals("welcome", first.getStringExtra("campaign"));
		assertEquals(Intent.ACTION_VIEW, opened(107).getAction());
		assertFalse(opened(102).hasExtra("from"));
		// A message without an intent opens MsgManagerActivity instead.
		assertEquals(MsgManagerActivity.class.getName(), opened(106).getComponent().getClassName());
		assertEquals("小贴士", shadowOf(notifications).getNotification(106).extras.getString(Notification.EXTRA_TITLE));

		// the next change asks with the saved ver_sync: nothing is stored twice
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A fixed wait, since nothing new is expected; both counts must stay as before.
		Launch.settle(3000);
		assertEquals(5, stored(app, false).size());
		assertEquals(4, stored(app, true).size());
	}

	@Test
	public void bootSetsDailyAlarmThatStartsMsgServiceInAFreshProcess() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Each receiver, given a boot intent, must schedule a repeating daily
		// ELAPSED_REALTIME_WAKEUP alarm aimed at MsgService.
		for (BroadcastReceiver receiver : new BroadcastReceiver[] { new BootAlarmReceiver(), new DailyAlarmReceiver() }) {
			receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
			ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
			assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			assertEquals(MsgService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			// Cancelling clears the alarm so that the next loop pass reads the other receiver's
			// alarm, not this one.
			alarms.cancel(alarm.operation);
		}
		// the alarm goes off in a process where no activity loaded the SDK's resource ids
		DeviceInfo.stringIds.clear();
		EnhancedAgent.verified = false;
		new BootAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// send fires the PendingIntent the way the alarm would, and the service must still post
		// 107 with the cleared ids and verification.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		assertTrue(Launch.settle(10000, () -> shadowOf(notifications).getNotification(107) != null));
	}
}
