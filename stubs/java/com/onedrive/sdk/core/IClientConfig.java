// Stand-in for the OneDrive SDK's IClientConfig: the parts a client is built from.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.serializer.ISerializer;

public interface IClientConfig {

    IAuthenticator getAuthenticator();

    IHttpProvider getHttpProvider();

    IExecutors getExecutors();

    ILogger getLogger();

    ISerializer getSerializer();
}
