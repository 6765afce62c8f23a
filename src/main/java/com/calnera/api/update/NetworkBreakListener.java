/*
 * Handles the OK button of the network-error dialog; the click does nothing beyond the dialog's
 * own dismissal.
 */
package com.calnera.api.update;

import android.content.DialogInterface;

class NetworkBreakListener implements DialogInterface.OnClickListener {
	final UpdateDialogs owner;
	
	NetworkBreakListener(UpdateDialogs owner) {
		super();
		this.owner=owner;
	}
	
	@Override
   public void onClick(DialogInterface dialog, int which) {
       
   }
}
