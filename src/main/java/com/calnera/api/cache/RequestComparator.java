/*
 * Orders queue entries by the priority number of their request's data format, looked up in
 * CacheManager.priorities. Smaller numbers sort first, and an entry without a request is ranked by
 * the value stored for a null format.
 */
package com.calnera.api.cache;

import java.util.Comparator;

class RequestComparator implements Comparator<CacheRequest>{

    @Override
    public int compare(CacheRequest lhs, CacheRequest rhs) {
        return compareRequests(lhs, rhs);
    }

    public int compareRequests(CacheRequest lhs, CacheRequest rhs) {
        ResourceRequest lhsRequest = lhs.isCacheRequest ? lhs.cacheRequest.request
                : lhs.downloadRequest;
        ResourceRequest rhsRequest = rhs.isCacheRequest ? rhs.cacheRequest.request
                : rhs.downloadRequest;
        DataFormat lType= lhsRequest==null?null:lhsRequest.type;
        DataFormat rType = rhsRequest == null?null:rhsRequest.type;
        return ((Integer)CacheManager.priorities.get(lType)).intValue() - ((Integer)CacheManager.priorities.get(rType)).intValue();
    }
}
