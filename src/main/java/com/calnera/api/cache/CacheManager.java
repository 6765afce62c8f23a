/*
 * Coordinates resource fetches that several listeners share. Public fetch and cancel calls put
 * entries on a priority queue, and a background CacheMainThread drains it. addPending groups
 * listeners by ResourceRequest in pendingRequests and starts a DownloadRunnable only when
 * runnables has none for that request. When a download ends, notifyRequests hands its result to
 * every waiting listener and then drops both map entries. Delivery goes through a CacheHandler
 * when the fetch came from a looper thread, and directly otherwise. The manager's own lock guards
 * both maps, while the queue's lock guards mainThread.
 */
package com.calnera.api.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calnera.api.Constants;
import com.calnera.api.res.ResourceResolver;
import com.calnera.api.response.ErrorResponse;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.PriorityBlockingQueue;

/**
 *
 * NOTE:
 * Remember to cancel the fetching request on Activity.onPause() and the fetching request is enqueued.
 */
public final class CacheManager implements Constants {
    private static CacheManager instance;

    private final Context context;
    private StringResolver urlResolver = new ResourceResolver();
    /**
     * Set and cleared under the requestQueue lock. Null means no worker is running, so the next
     * queued entry starts one.
     */
    Thread mainThread = null;
    /**
     * RequestComparator orders this queue, so entries whose data format has the smaller priority
     * value are taken first.
     */
    final PriorityBlockingQueue requestQueue = new PriorityBlockingQueue<CacheRequest>(10,
            PRIORITY_COMPARATOR);

    /**
     * One handler serves every fetch. It is created by the first fetch made on a thread with a
     * looper, and posted results run on that thread.
     */
    private static CacheHandler handler = null;
    private final HashMap runnables;
    /**
     * Maps each ResourceRequest to the set of RequestKeys waiting for its result, while runnables
     * maps it to its running download.
     */
    private final HashMap pendingRequests;

    private static final int MSG_DELIVER_RESPONSE = 1;
    private static final int MSG_DELIVER_OBJECT = 2;

    /**
     * A type value that makes removeRequestsByListener match keys of every type.
     */
    private static final int ALL_TYPES = -10000;

    /**
     * Lower-case schemes that go through a download. Any other scheme is handed back at once as a
     * Uri.
     */
    private static final HashSet networkSchemes = new HashSet();
    static {
        networkSchemes.add("http");
        networkSchemes.add("ftp");
        networkSchemes.add("https");
    }

    static HashMap priorities = TaskExecutor.priorities;

    private static final Comparator PRIORITY_COMPARATOR = new RequestComparator();

    private CacheManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null,to get the CacheManager,Context is necessary");
        }
        // the application's context: a screen passed in must not be held by this singleton
        this.context = context.getApplicationContext();
        runnables = new HashMap();
        pendingRequests = new HashMap();
    }

    /**
     * Creates the single instance on first use. A context given on later calls is ignored.
     */
    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    /**
     * Calls the key's listener with the result field for MSG_DELIVER_OBJECT or the error field for
     * MSG_DELIVER_RESPONSE. postResult fills the right field before building the message.
     */
    void dispatchMessage(Message msg) {
        RequestKey request = (RequestKey) msg.obj;
        switch (msg.what) {
            case MSG_DELIVER_OBJECT:
                request.listener.onResponse(request.type, request.request, request.result);
                break;
            case MSG_DELIVER_RESPONSE:
                request.listener.onResponse(request.type, request.request, request.error);
                break;
        }
    }


    private void deliverResult(RequestKey request, Object result) {
        postResult(request, result);
    }

    /**
     * Acts only when no listener is left. The pending set is always dropped, but the download is
     * cancelled only with removeEntry. Without it the runnable stays registered, so a later fetch
     * of the same request joins that download.
     */
    private void cleanupRequest(ResourceRequest request, HashSet listeners, boolean removeEntry) {
        if (listeners == null || listeners.size() <= 0) {
            DownloadRunnable runnable = (DownloadRunnable) runnables.get(request);
            if (null != runnable && removeEntry) {
                runnable.cancel();
                runnables.remove(request);
            }
            pendingRequests.remove(request);
        }
    }

    private void cancelRequest(ResourceRequest request, boolean removeRequest) {
        if (removeRequest) {
            DownloadRunnable runnable = (DownloadRunnable) runnables.get(request);
            if (null != runnable) {
                runnable.cancel();
                runnables.remove(request);
            }
        }
        pendingRequests.remove(request);
    }


    /**
     * Runs on the worker thread and acts only while a download is registered. It removes keys
     * matching both type and listener, where ALL_TYPES gets no special meaning, then lets
     * cleanupRequest cancel the download once none remain.
     */
    final void removeRequest(int type, ResourceRequest request, ResponseListener listener,
            boolean removeEmpty) {
        if (request == null || listener == null) {
            throw new IllegalArgumentException();
        }
        synchronized (this) {
            DownloadRunnable runnable = (DownloadRunnable) runnables.get(request);
            if (runnable != null) {
                HashSet hashSet = (HashSet) pendingRequests.get(request);
                if (hashSet != null) {
                    // The keys are copied to an array so that removing them from the set does not
                    // disturb the loop.
                    RequestKey[] keys = new RequestKey[hashSet.size()];
                    hashSet.toArray(keys);
                    for (RequestKey key : keys) {
                        if (key.type == type && key.listener.equals(listener)) {
                            hashSet.remove(key);
                        }
                    }
                }
                cleanupRequest(request, hashSet, removeEmpty);
            }
        }
    }

    /**
     * Matching keys are collected per request in a first pass and removed in a second. Removing
     * them from a set while iterating the map would throw ConcurrentModificationException.
     */
    final void removeRequestsByListener(int type, ResponseListener listener, boolean removeEmpty) {
        if (listener == null) {
            return;
        }
        synchronized (this) {
            HashMap requests = new HashMap();
            Iterator iterator = pendingRequests.values().iterator();
            ResourceRequest requestKey = null;
            HashSet keySet = null;
            while (iterator.hasNext()) {
                HashSet hashSet = (HashSet) iterator.next();
                for (Object item : hashSet) {
                    RequestKey key = (RequestKey) item;
                    if ((ALL_TYPES == type || key.type == type)
                            && listener.equals(key.listener)) {
                        requestKey = key.request;
                        keySet = (HashSet) requests.get(requestKey);
                        if (null == keySet) {
                            keySet = new HashSet();
                        }
                        keySet.add(key);
                    }
                }
                // Every key in one pending set has the same request, so the matches from this set
                // are stored under that request before the next set is scanned.
                if (null != keySet) {
                    requests.put(requestKey, keySet);
                }
                keySet = null;
            }
            Iterator it = requests.keySet().iterator();
            while (it.hasNext()) {
                ResourceRequest request = (ResourceRequest) it.next();
                HashSet hashSet = (HashSet) pendingRequests.get(request);
                if (null != hashSet) {
                    for (RequestKey key : (HashSet<RequestKey>) requests.get(request)) {
                        hashSet.remove(key);
                    }
                }
                cleanupRequest(request, hashSet, removeEmpty);
            }
        }
    }

    /**
     * Wraps the key as a fetch entry for the worker thread and makes sure a worker is running.
     */
    private void enqueue(RequestKey request) {
        CacheRequest requestEntry = new CacheRequest(this, true);
        requestEntry.cacheRequest = request;
        requestQueue.add(requestEntry);
        startMainThread();
    }

    /**
     * A null or ErrorResponse result goes out as an error, which is null for a null result.
     * Anything else goes out as an object. The message is posted only when the fetch came from a
     * looper thread and the handler exists. Otherwise the listener runs on the calling thread and
     * the unqueued message is recycled here.
     */
    private void postResult(RequestKey request, Object result) {
        if (null != request.listener) {
            int msgType = MSG_DELIVER_RESPONSE;
            if (result == null || result instanceof ErrorResponse) {
                request.error = (ErrorResponse) result;
            } else {
                request.result = result;
                msgType = MSG_DELIVER_OBJECT;
            }
            Message msg = Message.obtain(handler, msgType, request);
            if (request.postToHandler && handler != null) {
                msg.sendToTarget();
            } else {
                dispatchMessage(msg);
                msg.recycle();
            }
        }
    }

    /**
     * Holding the manager lock keeps the listener set steady during delivery. The finally block
     * drops the pending set and the runnable even when nobody was waiting or a listener throws.
     */
    private void notifyRequests(ResourceRequest request, Object result) {
        synchronized (this) {
            try {
                HashSet requests = (HashSet) pendingRequests.get(request);
                if (requests == null) {
                    return;
                }
                for (RequestKey r : (HashSet<RequestKey>) requests) {
                    postResult(r, result);
                }
            } finally {
                cancelRequest(request, false);
                runnables.remove(request);
            }
        }
    }

    private void startMainThread() {
        synchronized (requestQueue) {
            if (mainThread == null) {
                mainThread = new CacheMainThread(this);
                mainThread.start();
            }
        }
    }

    StringResolver getUrlResolver() {
        return urlResolver;
    }

    /**
     *
     * @param type
     *            the download type
     * @param request
     *            the resource request
     * @param listener
     *            the listener to receive the callback
     */
    public void fetch(int type, ResourceRequest request, ResponseListener listener) {
        String url = request.url;
        // The locale is captured per call. The download uses the locale of whichever key started
        // it.
        Locale locale = context.getResources().getConfiguration().locale;
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("the Download Url is Empty.");
        }

        Uri uri = Uri.parse(url);
        String urlScheme = uri.getScheme();
        if (TextUtils.isEmpty(urlScheme)) {
            throw new IllegalArgumentException("the Download Url scheme is Empty.");
        }
        // A looper here means the result will be posted through the shared handler, whose looper
        // belongs to the first looper thread that called fetch.
        boolean postToHandler = Looper.myLooper() != null;
        if (handler == null && postToHandler) {
            handler = new CacheHandler(this);
        }
        RequestKey requestKey = new RequestKey(request, locale, type, listener,postToHandler);
        // Example: a scheme of "HTTPS" lowers to "https" and is queued, while "file" or "content"
        // is delivered at once.
        if (networkSchemes.contains(urlScheme.toLowerCase())) {
            enqueue(requestKey);
        } else {
            // Non-network URIs are handed back to the listener directly
            deliverResult(requestKey, uri);
        }

    }

    /**
     * Queues the removal of the listener from the given request; the other
     * parameters are as in fetch.
     *
     * @param removeEntry
     *            whether to cancel the download once no listener is left
     */
    public void cancelFetch(int type, ResourceRequest request, ResponseListener listener,
            boolean removeEntry) {
        CacheRequest requestEntry = new CacheRequest(this, false);
        requestEntry.type = type;
        requestEntry.downloadRequest = request;
        requestEntry.listener = listener;
        requestEntry.removeEmpty = removeEntry;
        requestQueue.add(requestEntry);
        startMainThread();
    }

    /**
     * The entry has no request, so the worker removes the listener everywhere. The comparator
     * ranks it by the priority stored for a null format.
     */
    public void cancelByListener(int type, ResponseListener listener, boolean removeEntry) {
        CacheRequest requestEntry = new CacheRequest(this, false);
        requestEntry.type = type;
        requestEntry.listener = listener;
        requestEntry.removeEmpty = removeEntry;
        requestQueue.add(requestEntry);
        startMainThread();
    }

    /**
     * Runs on the worker thread. Adding an equal key is a no-op, and a second fetch of the same
     * request joins the running download instead of starting another.
     */
    void addPending(RequestKey request) {
        ResourceRequest downloadRequest = request.request;
        synchronized (this) {
            HashSet requests = (HashSet) pendingRequests.get(downloadRequest);
            if (requests == null) {
                requests = new HashSet();
                pendingRequests.put(downloadRequest, requests);
            }
            requests.add(request);
            DownloadRunnable runnable = (DownloadRunnable) runnables.get(downloadRequest);
            if (runnable == null) {
                runnable = new DownloadRunnable(context, this, downloadRequest, request.locale);
                runnables.put(downloadRequest, runnable);
                runnable.execute();
            }
        }
    }

    public void setUrlResolver(StringResolver urlResolver) {
        this.urlResolver = urlResolver;
    }

    void notifyRequestsDirect(ResourceRequest request, Object result) {
        notifyRequests(request, result);
    }

    void notifyRequestsLocale(ResourceRequest request, Object result, Locale locale) {
        notifyRequests(request, result);
    }

    /**
     * Removes the listener from every request of any type, but downloads keep running even when no
     * listener is left.
     */
    public void cancelListener(ResponseListener listener) {
        cancelByListener(ALL_TYPES, listener, false);
    }

    /**
     * The same removal, except that with removeEntry true a request left without listeners has its
     * download cancelled.
     */
    public void cancelListenerForced(ResponseListener listener, boolean removeEntry) {
        cancelByListener(ALL_TYPES, listener, removeEntry);
    }

}
