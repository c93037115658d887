package com.evsaro.counting.api.model;

public final class UnlockDeviceRequest extends BaseRequestModel {
    @com.google.a.a.e.l
    public String sessionToken;
    @com.google.a.a.e.l
    public String deviceInfo;
    @com.google.a.a.e.l
    public String message;

    public UnlockDeviceRequest(String sessionToken, String deviceInfo, String message) {
        super("UnlockDevice", sessionToken, 12);

        this.sessionToken = sessionToken;
        this.deviceInfo = deviceInfo;
        this.message = message;
    }
}
