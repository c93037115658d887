/*
 * Receives a request's outcome on the main thread; a null result comes with an error on I/O
 * failure, or with no error when nothing was sent or parsing failed.
 */
package com.evsaro.counting.api;

import com.evsaro.counting.data.model.BaseResponse;

public interface ResultCallback {
    void onResult(BaseResponse result, Throwable error);
}
