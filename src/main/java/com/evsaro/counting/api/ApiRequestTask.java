/*
 * Runs one wrapped request on an AsyncTask worker thread and hands the outcome to the wrapper's
 * callback on the main thread. The worker prepares the model, looks up its endpoint in the shared
 * ApiClient and executes it. An IOException or OutOfMemoryError is kept in a field and delivered
 * together with a null result.
 */
package com.evsaro.counting.api;

import android.os.AsyncTask;

import com.evsaro.counting.api.model.BaseRequestModel;
import com.evsaro.counting.data.model.BaseResponse;

import java.io.IOException;

final class ApiRequestTask extends AsyncTask {
    private final RequestWrapper wrapper;
    private Throwable error = null;

    public ApiRequestTask(RequestWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * args[0] is the ApiClient that ApiService passes to the task; any further arguments are
     * ignored.
     */
    private BaseResponse executeRequest(ApiClient... args) {
        ApiClient api = args[0];
        BaseRequestModel r = wrapper.request;

        BaseResponse res = null;
        try {
            // Important: execute the prepare method before sending the request
            r.prepare();
            // An unknown typeId leaves both res and error null, and the callback still runs.
            Endpoint endpoint = api.endpoints.get(r.typeId);
            if (endpoint != null) {
                RequestSpec spec = new RequestSpec(endpoint.methodName, endpoint.httpMethod, r, endpoint.responseType);
                res = api.execute(spec);
            }
        } catch (IOException e) {
            error = e;
        } catch (OutOfMemoryError e) {
            // Catching OutOfMemoryError here means that an attachment too large to encode reaches
            // the callback as an error instead of ending the worker thread.
            error = e;
        }
        return res;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The cast holds because ApiService always starts the task with an ApiClient[] as the
        // varargs array.
        return executeRequest((ApiClient[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the main thread after doInBackground; AsyncTask's ordering makes the error set
        // on the worker visible here.
        BaseResponse baseResponse = (BaseResponse) result;
        super.onPostExecute(baseResponse);
        if (wrapper.callback != null) {
            wrapper.callback.onResult(baseResponse, error);
        }
    }
}
