package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;

/**
 * Result of an HttpRequestTask: a response with a 2xx status, or a failure message.
 */
interface HttpResponseListener {
    /**
     * Called on the main thread, only for a 2xx status.
     */
    void onResponse(String url, HttpResponse httpResponse);

    void onFailure(String url, String error);
}
