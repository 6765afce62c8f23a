// Stand-in for the outside MobclickAgent analytics service: records nothing, sends nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
