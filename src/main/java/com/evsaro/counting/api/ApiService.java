/*
 * Builds request wrappers for the web service and runs them, retrying transparently when the
 * session token has expired. execute attaches a SessionRefreshCallback to the wrapper and starts
 * an ApiRequestTask with the shared ApiClient. When a request that carried a token gets error code
 * 1, the callback logs in again with the stored email and password. It then saves the new token to
 * preferences and UserSession, writes it into the request and runs the request once more. The
 * credentials and session id come from the preferences of MainActivity.currentUser when the
 * service is created.
 */
package com.evsaro.counting.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.api.model.BaseRequestModel;
import com.evsaro.counting.api.model.GetConfigFileRequest;
import com.evsaro.counting.api.model.LoginRequest;
import com.evsaro.counting.api.model.SubmitFeedbackRequest;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.data.model.DeviceCountResponse;
import com.evsaro.counting.data.model.FileInfo;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.countinglib.Tag;

import java.io.File;
import java.util.ArrayList;

/**
 * Collection of services provided by the web service.
 */
public final class ApiService {

    public final String appInfo;
    public final String deviceInfo;

    /**
     * One client is shared by all tasks this service starts.
     */
    private ApiClient apiClient = new ApiClient();
    private String sessionId = null;

    private Activity activity;
    /**
     * Field initializers run before the constructor body, so these capture the stored credentials
     * at creation; a later change in preferences isn't seen by this instance.
     */
    String email = Preferences.getJsonString(MainActivity.currentUser, "email");
    String password = Preferences.getJsonString(MainActivity.currentUser, "password");

    public ApiService(Activity activity) {
        this.sessionId = Preferences.getJsonString(MainActivity.currentUser, "sessionId");
        // In case the user is not logged in should get:
        appInfo = AppUtils.getAppIdentity(activity);
        deviceInfo = AppUtils.getDeviceInfo(activity);
        this.activity = activity;
    }

    /**
     * Anonymous feedback (type 18, with app and device info) is built when there is no session id
     * or UserSession isn't logged in. A logged-in user sends type 17 when a text file name is
     * given and type 16 otherwise, both carrying the session id.
     */
    public final RequestWrapper createFeedbackRequest(String message, File attachment, String textFileName, ArrayList<Tag> checkBoxTags, int imageWidth, int imageHeight,boolean includeDeviceInfo) {
        SubmitFeedbackRequest r;
        if (sessionId == null || sessionId.isEmpty() || !UserSession.getInstance().loggedIn) {
            r = new SubmitFeedbackRequest(appInfo, deviceInfo, message, attachment, textFileName, checkBoxTags, imageWidth, imageHeight, includeDeviceInfo);

        } else {
            if (textFileName != null) {
                r = new SubmitFeedbackRequest(sessionId, message, attachment, textFileName, checkBoxTags, imageWidth, imageHeight, includeDeviceInfo);
            } else {
                r = new SubmitFeedbackRequest(sessionId, message, attachment,  checkBoxTags, imageWidth, imageHeight, includeDeviceInfo);
            }

        }
        return new RequestWrapper(r);
    }


    public static RequestWrapper createCacheInfoRequest(String sessionToken) {
        // Type 20 is a GET, so the path given here forms the request address.
        BaseRequestModel r = new BaseRequestModel("GetCacheInfo", sessionToken, 20);
        return new RequestWrapper(r);
    }

    public static RequestWrapper createConfigFileRequest(String sessionToken, String deviceInfo, String appInfo, FileInfo file) {
        return new RequestWrapper(new GetConfigFileRequest(sessionToken, deviceInfo, appInfo, file));
    }


    /**
     * Replaces any callback already on the wrapper. From HONEYCOMB on, the task runs on the thread
     * pool so requests can proceed in parallel; earlier versions use the default execute. The
     * returned task can be used to cancel the request.
     */
    public final AsyncTask execute(RequestWrapper request, ResultCallback callback) {
        request.callback = new SessionRefreshCallback(request, callback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new ApiRequestTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ApiClient[]{apiClient});
        }

            return new ApiRequestTask(request).execute(new ApiClient[]{apiClient});

    }

    /**
     * Login is type 4, a GET, and is built without a session token, which keeps its own reply out
     * of the refresh branch below.
     */
    public final RequestWrapper createLoginRequest(String user, String password) {
        LoginRequest r = new LoginRequest(user, password, appInfo, deviceInfo);
        return new RequestWrapper(r);
    }

    /**
     * This class makes sure that on expired session token, we request a new session
     * token and retry the original query.
     */
    private final class SessionRefreshCallback implements ResultCallback {
        RequestWrapper request;
        ResultCallback callback;

        public SessionRefreshCallback(RequestWrapper request, ResultCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        @Override
        public final void onResult(BaseResponse result, Throwable error) {
            // Error code 1 on a request that carried a token is treated as an expired session;
            // requests without a token, such as the login itself, go straight to the caller.
            if (request.request.sessionToken!=null && result != null && result.HasError && 1 == result.ErrorCode) {
                RequestWrapper loginRequest = createLoginRequest(email, password);
                // The login also goes through execute, so its reply passes a
                // SessionRefreshCallback too, which forwards it because the login has no token.
                execute(loginRequest, new ResultCallback() {
                    @Override
                    public void onResult(BaseResponse result2, Throwable error) {
                        if (result2 != null && !result2.HasError) {
                            // The cast relies on endpoint 4 mapping login replies to
                            // DeviceCountResponse, whose Value holds the new token.
                            DeviceCountResponse loginResponse = (DeviceCountResponse) result2;
                            // Save the new session token and retry the original request
                            Preferences.putJson(MainActivity.currentUser, "sessionId", loginResponse.Value);
                            UserSession.getInstance().sessionId = loginResponse.Value;
                            request.request.set("sessionToken", loginResponse.Value);
                            // Re-executing wraps the original callback again, so the retried
                            // request gets the same expiry handling.
                            execute(request, callback);
                        } else if (callback != null) {
                            // The new login failed: the caller gets the expired session's reply
                            callback.onResult(result, error);
                        }

                    }
                });

            } else {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        }
    }
}
