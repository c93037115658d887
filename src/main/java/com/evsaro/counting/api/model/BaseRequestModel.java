/*
 * Base of all request models. Each model is itself a URL whose @Key fields become query parameters
 * when sent by GET, or the JSON body when sent by POST.
 */
package com.evsaro.counting.api.model;

import android.util.Log;

import com.evsaro.counting.api.ApiClient;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class BaseRequestModel extends com.google.api.client.http.GenericUrl {
    // Sent with every request under the name sessionToken; it is null on requests made without a
    // session.
    @com.google.api.client.util.Key
    public String sessionToken;

    // It has no @Key, so it isn't sent; it only selects the endpoint in ApiClient.
    public int typeId;

    public BaseRequestModel(String path, String sessionToken, int typeId) {
        // serviceUrl is read once here, so a model keeps the address that was current when it was
        // built.
        super(ApiClient.serviceUrl + path);
        this.sessionToken = sessionToken;

        this.typeId = typeId;
    }

    /**
     * Called right before the model is sent to server. Generate all necessary data to be sent to the server
     * here.
     */
    public void prepare() {
        // ApiRequestTask calls this on its worker thread before looking up the endpoint, so
        // overrides may do file I/O.
        Log.d("BaseRequestModel", "prepare() called with: ");

        // Base class no need to prepare anything

    }
}
