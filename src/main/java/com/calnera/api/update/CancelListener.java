/*
 * Handles the Cancel button of the confirm dialog by showing a fixed toast message through the
 * owning dialogs' context.
 */
package com.calnera.api.update;

import android.content.DialogInterface;
import android.widget.Toast;

class CancelListener implements DialogInterface.OnClickListener {
	final UpdateDialogs owner;
	
	CancelListener(UpdateDialogs owner) {
		super();
		this.owner=owner;
	}
	
	@Override
   public void onClick(DialogInterface dialog, int which) {
		Toast.makeText(owner.context, "\u0221\ufffd\ufffd\ufffd\ufffd\ufffd", 2000).show();
   }
}
