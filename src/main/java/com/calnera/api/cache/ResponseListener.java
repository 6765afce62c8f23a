/*
 * Receives the outcome of a ResourceRequest with its response code, as either result data or an
 * ErrorResponse.
 */
package com.calnera.api.cache;

import com.calnera.api.response.ErrorResponse;

public interface ResponseListener {

    public void onResponse(int responseCode, ResourceRequest request, Object data);
    public void onResponse(int responseCode, ResourceRequest request, ErrorResponse error);
}
