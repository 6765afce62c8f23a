/*
 * Backs the message list. It holds the stored messages and their intent actions, loaded from
 * StatDatabase by reloadMessages and reloadActions, and builds one row per message. Each row is a
 * RelativeLayout built in code with title, date and summary TextViews, found again by fixed ids
 * when a row is recycled. Actions are never displayed; they are looked up by message id when a row
 * is clicked.
 */
package com.calnera.api.msg;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnera.api.Constants;
import com.calnera.api.StatDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MsgListAdapter extends BaseAdapter implements Constants {

	/**
	 * Ids for the row's child views; they only need to be unique within one row, since lookups go
	 * through row.findViewById.
	 */
	private final int TITLE_VIEW_ID = 0x01;
	private final int TIME_VIEW_ID = 0x02;
	private final int CONTENT_VIEW_ID = 0x03;
	private Context context;
	/**
	 * Raw lists holding MsgItem and MsgAction objects; each read casts the element.
	 */
	private ArrayList messages = new ArrayList();
	private ArrayList actions = new ArrayList();
	private StatDatabase msgDatabase;

	public MsgListAdapter(Context context) {
		this.context = context;
		msgDatabase = new StatDatabase(this.context);
	}

	/**
	 * Linear scan returning the first action whose id equals key, or null when none matches; key
	 * must not be null.
	 */
	public MsgAction findActionByKey(String key) {
		MsgAction action = null;
		for (int i = 0; i < actions.size(); i++) {
			if (key.equals(((MsgAction) (actions.get(i))).id)) {
				action = ((MsgAction) (actions.get(i)));
				break;
			}
		}
		return action;
	}

	public MsgItem getMessage(int position) {
		return ((MsgItem) (messages.get(position)));
	}

	/**
	 * Opens the database, replaces the list and closes again. On SQLException the old list is kept
	 * and the error is logged. The adapter is not notified here, so callers reattach it as
	 * MsgManagerActivity does.
	 */
	public void reloadMessages() {
		try {
			msgDatabase.open();
			messages = msgDatabase.getMessages();
		} catch (SQLException e) {
			Log.e("eoeSDK", e.getLocalizedMessage());
		} finally {
			msgDatabase.close();
		}
	}

	public void reloadActions() {
		try {
			msgDatabase.open();
			actions = msgDatabase.getActions();
		} catch (SQLException e) {
			Log.e("eoeSDK", e.getLocalizedMessage());
		} finally {
			msgDatabase.close();
		}
	}

	/**
	 * Clears only the in-memory list and redraws; the database is untouched.
	 */
	public void clearMessages() {
		messages.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the message; getMessage gives the MsgItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MsgItem item = getMessage(position);
		// timeStamp holds seconds and is scaled to milliseconds, e.g. "86400" becomes 86400000; a
		// non-numeric value throws NumberFormatException.
		Date date = new Date(Long.parseLong(item.timeStamp) * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Rows are built only when there is no view to recycle. A recycled row already has the
		// three children, so only their contents are replaced below.
		if (row == null) {
			RelativeLayout relativeLayout = new RelativeLayout(context);
			RelativeLayout.LayoutParams lpTitle, lpTime;
			row = relativeLayout;

			TextView title = new TextView(context);
			title.setId(TITLE_VIEW_ID);
			title.setTextSize(15);
			lpTitle = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpTitle.setMargins(5, 5, 0, 0);
			relativeLayout.addView(title, lpTitle);

			TextView time = new TextView(context);
			time.setId(TIME_VIEW_ID);
			time.setTextSize(15);
			lpTime = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TITLE_VIEW_ID);
			lpTime.setMargins(0, 5, 10, 5);
			relativeLayout.addView(time, lpTime);

			TextView summary = new TextView(context);
			summary.setId(CONTENT_VIEW_ID);
			summary.setTextSize(15);
			// The summary sits below the title with a fixed height of 25 pixels.
			RelativeLayout.LayoutParams lpSummary = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 25);
			lpSummary.addRule(RelativeLayout.BELOW, TITLE_VIEW_ID);
			lpSummary.setMargins(5, 0, 0, 0);
			relativeLayout.addView(summary, lpSummary);
		}
		((TextView) row.findViewById(TITLE_VIEW_ID)).setText(item.title);

		TextView timeStamp = (TextView) row.findViewById(TIME_VIEW_ID);
		timeStamp.setText(sdf.format(date));
		timeStamp.setTextColor(Color.GRAY);

		TextView content = (TextView) row.findViewById(CONTENT_VIEW_ID);
		content.setText(item.summary);
		content.setSingleLine(true);
		content.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without limit; with single-line mode, a long summary stays on one
		// line.
		content.setMarqueeRepeatLimit(-1);
		return row;
	}
}
