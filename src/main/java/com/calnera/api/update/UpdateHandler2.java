package com.calnera.api.update;

import android.os.Handler;
import android.os.Message;

class UpdateHandler2 extends Handler {

	final UpdateChecker owner;

	@Override
	public void handleMessage(Message message) {
		if (owner.dialog != null) {
			owner.dialog.cancel();
		}

	}

	UpdateHandler2(UpdateChecker updatechecker) {
		super();
		owner = updatechecker;
	}

}
