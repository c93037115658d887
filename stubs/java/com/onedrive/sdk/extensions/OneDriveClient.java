// Stand-in for the OneDrive SDK's OneDriveClient and its Builder; signing in gives it its drive folder.
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.text.TextUtils;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.serializer.ISerializer;

import java.io.File;

public class OneDriveClient implements IOneDriveClient {

    private IAuthenticator authenticator;
    private IExecutors executors;
    private IHttpProvider httpProvider;
    private ILogger logger;
    private ISerializer serializer;
    private File root;

    /** Checks that the client has every part it needs before it signs in. */
    public void validate() {
        if (authenticator == null || executors == null || httpProvider == null || logger == null || serializer == null) {
            throw new IllegalStateException("OneDrive client is missing its authenticator, executors, http provider, logger or serializer");
        }
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(root);
    }

    public static final class Builder {
        private final OneDriveClient client = new OneDriveClient();

        public Builder authenticator(IAuthenticator authenticator) {
            client.authenticator = authenticator;
            return this;
        }

        public Builder executors(IExecutors executors) {
            client.executors = executors;
            return this;
        }

        public Builder httpProvider(IHttpProvider httpProvider) {
            client.httpProvider = httpProvider;
            return this;
        }

        public Builder logger(ILogger logger) {
            client.logger = logger;
            return this;
        }

        public Builder serializer(ISerializer serializer) {
            client.serializer = serializer;
            return this;
        }

        /**
         * Signs in on the executors' background: it succeeds when the app has a client id, and the
         * drive is files/cloud/onedrive. The callback hears of it on the main thread.
         */
        public void loginAndBuildClient(final Activity activity, final ICallback<IOneDriveClient> callback) {
            client.validate();
            client.executors.performOnBackground(new Runnable() {
                @Override
                public void run() {
                    // Only a non-empty client id is checked: the scopes are never read and no
                    // account signs in, unlike the SDK, whose builder runs the authenticator's
                    // login.
                    final boolean signedIn = client.authenticator instanceof MSAAuthenticator
                            && !TextUtils.isEmpty(((MSAAuthenticator) client.authenticator).getClientId());
                    if (signedIn) {
                        client.root = new File(activity.getFilesDir(), "cloud/onedrive");
                        client.root.mkdirs();
                        client.logger.logDebug("Signed in; drive folder " + client.root);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (signedIn) {
                                callback.success(client);
                            } else {
                                callback.failure(new ClientException("The app has no OneDrive client id", null));
                            }
                        }
                    });
                }
            });
        }
    }
}
