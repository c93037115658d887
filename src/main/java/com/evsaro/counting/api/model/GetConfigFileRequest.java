package com.evsaro.counting.api.model;

import com.evsaro.counting.data.model.FileInfo;

public final class GetConfigFileRequest extends BaseRequestModel {
    @com.google.a.a.e.l
    public String sessionToken;
    @com.google.a.a.e.l
    public String deviceInfo;
    @com.google.a.a.e.l
    public String appInfo;
    @com.google.a.a.e.l
    public FileInfo file;

    public GetConfigFileRequest(String sessionToken, String deviceInfo, String appInfo, FileInfo file) {
        super("GetConfigurationFileV2", sessionToken, 27);

        this.sessionToken = sessionToken;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.file = file;
    }
}
