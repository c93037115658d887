/*
 * Requests the content of the one configuration file described by file. Type 27 is a POST to
 * GetConfigurationFileV2, its @Key fields form the JSON body, and the reply is parsed into
 * FileInfoWithDbId; ApiService.createConfigFileRequest builds it.
 */
package com.evsaro.counting.api.model;

import com.evsaro.counting.data.model.FileInfo;

public final class GetConfigFileRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String sessionToken;
    @com.google.api.client.util.Key
    public String deviceInfo;
    @com.google.api.client.util.Key
    public String appInfo;
    @com.google.api.client.util.Key
    public FileInfo file;

    public GetConfigFileRequest(String sessionToken, String deviceInfo, String appInfo, FileInfo file) {
        super("GetConfigurationFileV2", sessionToken, 27);

        this.sessionToken = sessionToken;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.file = file;
    }
}
