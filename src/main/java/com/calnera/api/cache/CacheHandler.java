/*
 * Forwards each message arriving on this handler's looper thread to the owning CacheManager's
 * dispatchMessage.
 */
package com.calnera.api.cache;

import android.os.Handler;
import android.os.Message;

final class CacheHandler extends Handler {
    final CacheManager manager;
    CacheHandler(CacheManager cm) {
        manager = cm;
    }

    @Override
    public void handleMessage(Message msg) {
        manager.dispatchMessage(msg);
    }
}
