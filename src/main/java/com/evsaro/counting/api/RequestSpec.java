/*
 * Carries one call's endpoint data and request model into ApiClient.execute; ApiRequestTask builds
 * a new one per call from the Endpoint found by the model's typeId. The path is appended to
 * serviceUrl only for non-GET methods.
 */
package com.evsaro.counting.api;

import com.evsaro.counting.api.model.BaseRequestModel;
import com.evsaro.counting.data.model.BaseResponse;

public final class RequestSpec {
    final String path;
    final int method;
    final BaseRequestModel request;
    final Class<? extends BaseResponse> responseType;

    public RequestSpec(String path, int method, BaseRequestModel request, Class<? extends BaseResponse> responseType) {
        this.path = path;
        this.method = method;
        this.request = request;
        this.responseType = responseType;
    }
}
