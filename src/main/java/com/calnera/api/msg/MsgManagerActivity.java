/*
 * Lists the locally stored push messages. onCreate builds the layout in code, deletes expired
 * messages, fills MsgListAdapter from the database and attaches it. Clicking a message either
 * launches its stored intent through a chooser or, when it has none, shows its title and summary
 * in a dialog. The options menu adds one item that wipes all messages and actions and reloads the
 * list.
 */
package com.calnera.api.msg;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnera.api.Constants;
import com.calnera.api.StatDatabase;
import com.calnera.api.res.DeviceInfo;

import java.util.ArrayList;

public class MsgManagerActivity extends ListActivity implements
		Constants {

	protected static final int MENU_CLEAR_ID = Menu.FIRST + 1;
	private MsgListAdapter adapter;
	private StatDatabase msgDatabase;
	private ListView listView;
	private LinearLayout rootLayout;
	private TextView emptyView;

	/**
	 * msgDatabase must already be open. Ids are found using the current time in milliseconds as
	 * text, and each id's actions are removed before its message.
	 */
	public void removeExpiredMessages(){
		ArrayList ids = msgDatabase.getExpiredMessageIds(String.valueOf(System.currentTimeMillis()));
		for(int i = 0; i < ids.size(); i++){
			String overMsgId = (String) ids.get(i);
			msgDatabase.deleteActions("msgid", overMsgId);
			msgDatabase.deleteMessages("msgid", overMsgId);
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rootLayout.setLayoutParams(lp);
		
		emptyView = new TextView(this);
		int resId = DeviceInfo.getResourceId("string", "eoesdk_msg_empty");
		String emptyStr = this.getResources().getString(resId);
		emptyView.setText(emptyStr);
		// android.R.id.empty lets ListActivity show this text whenever the adapter has no rows.
		emptyView.setId(android.R.id.empty);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setLayoutParams(lp);
		
		rootLayout.addView(emptyView);
		
		
		ViewGroup.LayoutParams listLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		listView = new ListView(this);
		// ListActivity looks up its ListView by android.R.id.list, so this id is required.
		listView.setId(android.R.id.list);
		listView.setLayoutParams(listLp);
		rootLayout.addView(listView);
		
		setContentView(rootLayout);
		
		adapter = new MsgListAdapter(this);
		msgDatabase = new StatDatabase(this);
		//remove expired messages from local database
		try {
			// Pruning uses its own open and close around the call. A failure is printed and the
			// list still loads.
			msgDatabase.open();
			removeExpiredMessages();
			msgDatabase.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Actions are loaded alongside messages so a click can resolve its intent without touching
		// the database.
		adapter.reloadMessages();
		adapter.reloadActions();
		setListAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int resId = DeviceInfo.getResourceId("string", "eoesdk_msg_clear");
		String str = this.getResources().getString(resId);
		menu.add(1, MENU_CLEAR_ID, Menu.NONE, str);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		MsgItem msgItem = adapter.getMessage(position);
		// A message flagged with an intent but lacking a matching action does nothing on click.
		if (msgItem.hasIntent) {
			try {
				MsgAction action = adapter.findActionByKey(msgItem.id);
				if (action != null) {
					Intent intent = new Intent(action.intentAction, Uri.parse(action.uri));
					if (!TextUtils.isEmpty(action.mimeType)) {
						intent.setType(action.mimeType);
					}
					// Names split without a limit drop trailing empty entries, while values split
					// with -1 keep them. E.g. names "k1#EOESDK#k2#EOESDK#" and values
					// "v1#EOESDK##EOESDK#" give [k1, k2] and [v1, "", ""], so k2 gets an empty
					// string. Empty names are skipped.
					String[] names = action.extraNames.split("#EOESDK#");
					String[] values = action.extraValues.split("#EOESDK#", -1);
					for (int i = 0; i < names.length; i++) {
						if (!TextUtils.isEmpty(names[i])) {
							intent.putExtra(names[i], values[i]);
						}
					}
					int resId = DeviceInfo.getResourceId("string", "eoesdk_msg_choose");
					String choose = this.getResources().getString(resId);
					startActivity(Intent.createChooser(intent, choose));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(msgItem.title)
					.setMessage(msgItem.summary)
					.setPositiveButton(android.R.string.ok,
							new ManagerDialogListener(this)).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CLEAR_ID:
			// A fresh StatDatabase replaces the field before both tables are wiped.
			msgDatabase = new StatDatabase(this);
			msgDatabase.open();
			msgDatabase.clearMessages();
			msgDatabase.clearActions();
			msgDatabase.close();
			adapter.reloadMessages();
			// reloadMessages does not notify the list, so setting the adapter again refreshes it.
			setListAdapter(adapter);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
