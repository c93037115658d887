/*
 * Registers a new account with profile, company and address details. Type 3 is a GET to the
 * address built from the path below, so every @Key field becomes a query parameter, and the reply
 * is a DeviceCountResponse. No session token is sent, so the session refresh never retries this
 * request.
 */
package com.evsaro.counting.api.model;

/**
 * Registers a new user with complete info, company and address.
 */
public final class RegisterUserRequest extends BaseRequestModel {

    @com.google.api.client.util.Key
    public String user;
    @com.google.api.client.util.Key
    public String pwd;
    @com.google.api.client.util.Key
    public String appInfo;
    @com.google.api.client.util.Key
    public String deviceInfo;

    @com.google.api.client.util.Key
    public String firstName;
    @com.google.api.client.util.Key
    public String lastName;
    @com.google.api.client.util.Key
    public String phone;
    @com.google.api.client.util.Key
    public String companyName;
    @com.google.api.client.util.Key
    public String address;

    /**
     * The parameter order differs from the field order: appInfo and deviceInfo come last, after
     * address, so callers must pass them in that position.
     */
    public RegisterUserRequest(String user, String pwd, String firstName, String lastName, String phone, String companyName, String address, String appInfo, String deviceInfo) {
        super("RegisterNewUserWithCompleteInfoAndCompanyAndAddress", null, 3);
        this.user = user;
        this.pwd = pwd;
        this.appInfo = appInfo;

        this.deviceInfo = deviceInfo;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.companyName = companyName;
        this.address = address;

    }
}
