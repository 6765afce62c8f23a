package com.calnera.api.cache;

/**
 * The data structure for the entry in the request queue
 */
class CacheRequest {

    /** The cacheManager which initiate this request */
    final CacheManager cacheManager;
    final boolean isCacheRequest;

    RequestKey cacheRequest;
    int type;
    ResourceRequest downloadRequest;
    ResponseListener listener;
    boolean removeEmpty;

    CacheRequest(CacheManager cm, boolean cacheRequest) {
        cacheManager = cm;
        isCacheRequest = cacheRequest;
    }

}
