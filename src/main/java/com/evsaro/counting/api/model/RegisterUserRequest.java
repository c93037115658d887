package com.evsaro.counting.api.model;

/**
 * Registers a new user with complete info, company and address.
 */
public final class RegisterUserRequest extends BaseRequestModel {

    @com.google.a.a.e.l
    public String user;
    @com.google.a.a.e.l
    public String pwd;
    @com.google.a.a.e.l
    public String appInfo;
    @com.google.a.a.e.l
    public String deviceInfo;

    @com.google.a.a.e.l
    public String firstName;
    @com.google.a.a.e.l
    public String lastName;
    @com.google.a.a.e.l
    public String phone;
    @com.google.a.a.e.l
    public String companyName;
    @com.google.a.a.e.l
    public String address;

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
