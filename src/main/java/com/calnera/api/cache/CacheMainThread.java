/*
 * Background worker that drains the manager's priority request queue. Fetch entries register their
 * listener and may start a download. Other entries remove listeners. The worker exits once the
 * queue is found empty.
 */
package com.calnera.api.cache;

import android.os.Process;

/**
 * Handles all request and notify listeners
 *
 *
 */
class CacheMainThread extends Thread {

    final CacheManager manager;

    CacheMainThread(CacheManager manager) {
        super("Cache main thread");
        this.manager = manager;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            synchronized (manager.requestQueue) {
                if (manager.mainThread != this) {
                    throw new IllegalStateException("multiple MainThreads in CacheManager");
                }
                // The thread clears mainThread under the same queue lock that startMainThread
                // takes, so an entry queued just as this check runs still gets a new worker.
                if (manager.requestQueue.isEmpty()) {
                    manager.mainThread = null;
                    break;
                }
            }

            while (!manager.requestQueue.isEmpty()) {
                CacheRequest request = (CacheRequest) manager.requestQueue.poll();
                if (request.isCacheRequest) {
                    manager.addPending(request.cacheRequest);
                } else {
                    // A removal without a request drops the listener from every pending request.
                    // With a request, only that request is touched.
                    if (null == request.downloadRequest) {
                        manager.removeRequestsByListener(request.type, request.listener,
                                request.removeEmpty);
                    } else {
                        manager.removeRequest(request.type, request.downloadRequest,
                                request.listener, request.removeEmpty);
                    }
                }
            }
        }
    }
}
