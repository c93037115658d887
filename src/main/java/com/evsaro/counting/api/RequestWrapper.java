/*
 * Holds a request model together with the callback for its result; ApiService.execute sets the
 * callback, so one wrapper can be run again after its session token was replaced.
 */
package com.evsaro.counting.api;

import com.evsaro.counting.api.model.BaseRequestModel;

/**
 * Wraps a request and the callback.
 * This pairing is necessary for some requests to refresh the session token and to be able to repeat it in case of
 * session timeout.
 */
@SuppressWarnings("ConstantConditions")
public final class RequestWrapper {
    BaseRequestModel request = null;
    ResultCallback callback = null;

    public RequestWrapper(BaseRequestModel request) {
        this.request = request;
    }
}
