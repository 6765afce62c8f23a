/*
 * Also reacts only to boot completion: it schedules MsgService through a repeating alarm, first 10
 * seconds after boot, then once a day. Request code 0 with the same intent means a new schedule
 * replaces the old alarm.
 */
package com.calnera.api.msg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class DailyAlarmReceiver extends BroadcastReceiver {

	private final long startDelayMillis = 10000;

	private long getRepeatInterval() {
		return AlarmManager.INTERVAL_DAY;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent serviceIntent = new Intent(context, MsgService.class);
			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pending = PendingIntent.getService(context, 0,
					serviceIntent, 0);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// The wakeup variant wakes a sleeping device, and times are measured on the since-boot
			// clock.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + startDelayMillis,
					getRepeatInterval(), pending);
		}
	}
}
