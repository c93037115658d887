// Stand-in for Google Play services' PendingResult: the stand-in's calls are done at once, so the result is ready.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Waits for the result. */
    public R await() {
        // Never waits in this stub; the library's await blocks until the result is ready.
        return result;
    }

    /** Hands the result to the callback on the main thread. */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
