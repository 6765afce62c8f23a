/*
 * OK-button listener for plain message dialogs; the click does nothing, so the button just closes
 * the dialog.
 */
package com.calnera.api.msg;

import android.content.DialogInterface;

class ManagerDialogListener implements DialogInterface.OnClickListener {

	final MsgManagerActivity activity;

	ManagerDialogListener(MsgManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
