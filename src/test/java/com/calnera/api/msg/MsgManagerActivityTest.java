/*
 * Tests MsgManagerActivity, the list of messages that MsgService stores. Messages come either from
 * starting MsgService and waiting for notification 107, or from rows written straight into
 * StatDatabase. A row shows title (view 1), date (2) and text (3). Tapping a row that has an
 * action opens a chooser around its intent, and a row without one shows its text in an alert. The
 * options menu's Clear empties the list and reveals the empty view, and expired messages are gone
 * by the time the inbox opens.
 */
package com.calnera.api.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnera.api.EnhancedAgent;
import com.calnera.api.StatDatabase;

import host.Launch;
import stubs.Stubs;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MsgManagerActivityTest {
	Application app;

	@Before
	public void start() throws Exception {
		Stubs.admin("reset");
		Launch.install();
		app = RuntimeEnvironment.getApplication();
		EnhancedAgent.verify(app);
	}

	/**
	 * Reads the text of the row's child view with the given id.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the row and answers the intent that the chooser it opens would start. */
	static Intent tap(MsgManagerActivity inbox, int position) {
		ListView list = inbox.getListView();
		// The row view is made fresh from the adapter, and position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The next activity started must be the chooser; its EXTRA_INTENT is what a chosen app
		// would receive.
		Intent chooser = shadowOf(inbox).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void listsStoredMessagesOpensTheirIntentOrShowsThemAndClears() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		app.startService(new Intent(app, MsgService.class));
		// Notification 107 appearing is the sign that the service has stored all its messages.
		assertTrue(Launch.settle(10000, () -> shadowOf(notifications).getNotification(107) != null));

		MsgManagerActivity inbox = Robolectric.buildActivity(MsgManagerActivity.class).setup().get();
		ListView list = inbox.getListView();
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("欢迎使用语录", text(row, 1));
		// The date column uses yyyy-MM-dd, and the first message is two days old relative to now.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 2 * 86400000L)), text(row, 2));
		assertEquals("每天一句经典语录，点开看看今天的推荐。", text(row, 3));
		assertEquals(View.GONE, inbox.findViewById(android.R.id.empty).getVisibility());

		Intent view = tap(inbox, 0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://img.stub.example/large/1.png", view.getDataString());
		assertEquals("msg101", view.getStringExtra("from"));
		assertEquals("welcome", view.getStringExtra("campaign"));

		// Position 3 is a message without an intent, so tapping it shows an alert instead of a
		// chooser.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("小贴士", shadowOf(dialog).getTitle().toString());
		assertEquals("点标题栏的刷新按钮可以获取最新语录。", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();

		// the menu key: the system makes the options menu, then a tap on Clear
		Menu menu = new RoboMenu(inbox);
		// No key is pressed under Robolectric, so the menu is built on a RoboMenu by hand and its
		// Clear item is selected directly.
		inbox.onCreateOptionsMenu(menu);
		MenuItem clear = menu.findItem(MsgManagerActivity.MENU_CLEAR_ID);
		assertEquals("Clear", clear.getTitle().toString());
		inbox.onOptionsItemSelected(clear);
		assertEquals(0, list.getAdapter().getCount());
		TextView empty = (TextView) inbox.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No messages", empty.getText().toString());
	}

	@Test
	public void expiredMessagesLeaveAndExtrasSplitEvenWhenAValueIsEmpty() throws Exception {
		long now = System.currentTimeMillis();
		StatDatabase db = new StatDatabase(app);
		db.open();
		// The third argument is in milliseconds: for 201 it is one second in the past, for 202 one
		// day ahead.
		db.insertMessage("201", String.valueOf(now / 1000 - 60), String.valueOf(now - 1000), "true", "over", "", "true");
		db.insertAction("201", "", "", Intent.ACTION_VIEW, "http://sdk.appstore.example/over.html", "", "");
		db.insertMessage("202", String.valueOf(now / 1000), String.valueOf(now + 86400000L), "false", "ref", "", "true");
		// as MsgService joins <data name="from">msg202</data><data name="ref"/>
		db.insertAction("202", "", "", Intent.ACTION_VIEW, "http://sdk.appstore.example/ref.html",
				"from#EOESDK#ref#EOESDK#", "msg202#EOESDK##EOESDK#");
		db.close();

		MsgManagerActivity inbox = Robolectric.buildActivity(MsgManagerActivity.class).setup().get();
		// Only 202 is listed, and the check after it shows that 201's action row was deleted along
		// with the message.
		assertEquals(1, inbox.getListView().getAdapter().getCount());
		db.open();
		assertEquals(1, db.getActions().size());
		db.close();
		Intent view = tap(inbox, 0);
		assertEquals("msg202", view.getStringExtra("from"));
		// The empty extra comes back as "" rather than being dropped.
		assertEquals("", view.getStringExtra("ref"));
	}
}
