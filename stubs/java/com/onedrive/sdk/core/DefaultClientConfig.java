// Stand-in for the OneDrive SDK's default client configuration, made for an authenticator.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.DefaultExecutors;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.DefaultHttpProvider;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.DefaultLogger;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.serializer.DefaultSerializer;
import com.onedrive.sdk.serializer.ISerializer;

public class DefaultClientConfig implements IClientConfig {

    private IAuthenticator authenticator;
    private final ISerializer serializer = new DefaultSerializer();
    /**
     * This stub's DefaultHttpProvider and DefaultSerializer are empty classes that do nothing,
     * unlike the SDK's, which send HTTP requests and serialize JSON.
     */
    private final IHttpProvider httpProvider = new DefaultHttpProvider();
    private final IExecutors executors = new DefaultExecutors();
    private final ILogger logger = new DefaultLogger();

    /** The default parts with this authenticator. */
    public static IClientConfig createWithAuthenticator(IAuthenticator authenticator) {
        DefaultClientConfig config = new DefaultClientConfig();
        config.authenticator = authenticator;
        config.logger.logDebug("Using provided authenticator");
        return config;
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public IHttpProvider getHttpProvider() {
        return httpProvider;
    }

    @Override
    public IExecutors getExecutors() {
        return executors;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public ISerializer getSerializer() {
        return serializer;
    }
}
