/*
 * Sends the client's list of configuration files, with a session token, for comparison against the
 * server's files. Type 25 is a POST to CheckRegisteredUserConfigurationFilesInfoV2, so the fields
 * form a JSON body, and the reply is a FilesInfoListResponse.
 */
package com.evsaro.counting.api.model;

import com.evsaro.counting.data.model.FilesInfoResponse;

/**
 * User is logged in with it's login and password
 */
public final class CheckRegisteredConfigRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String sessionToken;

    @com.google.api.client.util.Key
    public FilesInfoResponse clientFiles;

    public CheckRegisteredConfigRequest(String sessionToken, FilesInfoResponse clientFiles) {
        super("CheckRegisteredUserConfigurationFilesInfoV2", sessionToken, 25);

        this.sessionToken = sessionToken;
        this.clientFiles = clientFiles;

    }
}
