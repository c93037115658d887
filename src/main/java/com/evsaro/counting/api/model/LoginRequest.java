/*
 * Logs a user in with name and password plus app and device info. Type 4 is a GET, so all four
 * fields become query parameters, and the DeviceCountResponse reply carries the new session token
 * in Value.
 */
package com.evsaro.counting.api.model;

public final class LoginRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String user;
    @com.google.api.client.util.Key
    public String pwd;
    @com.google.api.client.util.Key
    public String appInfo;
    @com.google.api.client.util.Key
    public String deviceInfo;

    public LoginRequest(String user, String pwd, String appInfo, String deviceInfo) {
        super("Login", null, 4);
        this.user = user;
        this.pwd = pwd;
        this.appInfo = appInfo;
        this.deviceInfo = deviceInfo;
    }
}
