package com.calnera.api.cache;

import com.calnera.api.response.ErrorResponse;

import java.util.Locale;

import org.apache.http.util.LangUtils;

/**
 * The data structure for the entry in the cache to store the request,response,
 * result,error. Two will be used to store into hash set, so hashCode() and
 * equals() is needed to take care when two objects will be compared.
 */
final class RequestKey {

    final ResourceRequest request;
    final Locale locale;
    final int type;
    final ResponseListener listener;
    Object result;
    ErrorResponse error;
    final boolean postToHandler;

    RequestKey(ResourceRequest request, Locale locale, int type, ResponseListener listener,boolean postToHandler) {
        this.request = request;
        this.locale = locale;
        this.type = type;
        this.listener = listener;
        this.postToHandler = postToHandler;
    }

    @Override
    public boolean equals(Object o) {
        try {
            RequestKey other = (RequestKey) o;
            return LangUtils.equals(request, other.request)
                    && LangUtils.equals(locale, other.locale)
                    && other.type == type
                    && other.postToHandler == this.postToHandler
                    && LangUtils.equals(listener, other.listener);
        } catch (ClassCastException e) {
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, request);
        hash = LangUtils.hashCode(hash, locale);
        hash = LangUtils.hashCode(hash, type);
        hash = LangUtils.hashCode(hash, postToHandler);
        hash = LangUtils.hashCode(hash, listener);
        return hash;
    }
}
