/*
 * Makes the same comparison for a user without a session, identified by appInfo instead of a
 * token. Type 26 is a POST with a null session token, so the session refresh never retries it.
 */
package com.evsaro.counting.api.model;

import com.evsaro.counting.data.model.FilesInfoResponse;

/**
 * User is not logged in.
 */
public final class CheckUnregisteredConfigRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String appInfo;
    @com.google.api.client.util.Key
    public FilesInfoResponse clientFiles;

    public CheckUnregisteredConfigRequest(String appInfo, FilesInfoResponse clientFiles) {
        super("CheckUnregisteredUserConfigurationFilesInfoV2", null, 26);

        this.appInfo = appInfo;
        this.clientFiles = clientFiles;

    }
}
