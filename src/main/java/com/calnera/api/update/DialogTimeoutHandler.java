/*
 * Any message this handler receives, on the looper of the thread that built it, cancels the
 * owner's dialog if it is set.
 */
package com.calnera.api.update;

import android.os.Handler;
import android.os.Message;

class DialogTimeoutHandler extends Handler {

	final UpdateChecker owner;

	@Override
	public void handleMessage(Message message) {
		if (owner.dialog != null) {
			owner.dialog.cancel();
		}

	}

	DialogTimeoutHandler(UpdateChecker updatechecker) {
		super();
		owner = updatechecker;
	}

}
