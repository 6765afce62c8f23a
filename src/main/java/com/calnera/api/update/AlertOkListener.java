/*
 * Handles the OK button of the alert dialog; the click does nothing beyond the dialog's own
 * dismissal.
 */
package com.calnera.api.update;

import android.content.DialogInterface;

class AlertOkListener implements DialogInterface.OnClickListener {
	final UpdateDialogs owner;
	
	AlertOkListener(UpdateDialogs owner) {
		super();
		this.owner=owner;
	}
	
	@Override
   public void onClick(DialogInterface dialog, int which) {
       
   }
}
