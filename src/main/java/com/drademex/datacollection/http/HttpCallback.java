/*
 * Receives a finished request from HttpTools, split on status 200.
 */
package com.drademex.datacollection.http;

import com.github.kevinsawicki.http.HttpRequest;

public interface HttpCallback {

    void onResponse(HttpRequest request);
    void onFailure(HttpRequest request);
}
