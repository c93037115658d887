package com.evsaro.counting.api.model;

public final class LoginRequest extends BaseRequestModel {
    @com.google.a.a.e.l
    public String user;
    @com.google.a.a.e.l
    public String pwd;
    @com.google.a.a.e.l
    public String appInfo;
    @com.google.a.a.e.l
    public String deviceInfo;

    public LoginRequest(String user, String pwd, String appInfo, String deviceInfo) {
        super("Login", null, 4);
        this.user = user;
        this.pwd = pwd;
        this.appInfo = appInfo;
        this.deviceInfo = deviceInfo;
    }
}
