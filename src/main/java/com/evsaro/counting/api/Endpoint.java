/*
 * Describes how one request type is sent: the path used for POST requests, the method code decoded
 * by ApiClient.execute (1 GET, 2 POST, 3 DELETE) and the class the reply is parsed into.
 */
package com.evsaro.counting.api;

import com.evsaro.counting.data.model.BaseResponse;

public final class Endpoint {
    final String methodName;
    final int httpMethod;
    final Class<? extends BaseResponse> responseType;

    public Endpoint(String methodName, int httpMethod, Class<? extends BaseResponse> responseType) {
        this.methodName = methodName;
        this.httpMethod = httpMethod;
        this.responseType = responseType;
    }
}
