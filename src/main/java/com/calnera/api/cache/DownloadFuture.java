/*
 * FutureTask around a DownloadRunnable, so an executor can run and cancel it while the runnable
 * stays retrievable.
 */
package com.calnera.api.cache;

import java.util.concurrent.FutureTask;

class DownloadFuture extends FutureTask {
    private final DownloadRunnable request;

    DownloadFuture(DownloadRunnable runnable, Object o) {
        super(runnable, o);
        request = runnable;
    }

    DownloadRunnable getRequest() {
        return request;
    }

}
