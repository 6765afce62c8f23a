/*
 * Handles the OK button of the confirm dialog: it starts the update download through EnhancedAgent
 * with the owner's context and update info, then shows a fixed toast.
 */
package com.calnera.api.update;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calnera.api.EnhancedAgent;

class InstallConfirmListener implements DialogInterface.OnClickListener {
	final UpdateDialogs owner;
	
	InstallConfirmListener(UpdateDialogs owner) {
		super();
		this.owner=owner;
	}
	
	@Override
   public void onClick(DialogInterface dialog, int which) {
	   // info is whatever setInfo last stored, and null if it was never called.
	   EnhancedAgent.downloadUpdate(owner.context, owner.info);
   	
	   Toast.makeText(owner.context, "\u0237\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", 2000).show();
   }
}
